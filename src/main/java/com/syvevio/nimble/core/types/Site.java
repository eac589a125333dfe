/*
 * Anything with a versioned name that a requirement can be attached to. NULL_SITE is a single
 * shared instance whose name is built from the strings NULL and SITE at the default version.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.io.Serializable;

public interface Site extends Serializable {
    public QVName getQVName();
    
    public static final Site NULL_SITE = new Site() {
        private static final long serialVersionUID = 1L;
        private QVName name = new QVName("NULL","SITE",Version.DEFAULT_VERSION);
        public QVName getQVName() {
            return name;
        }
    };
}
