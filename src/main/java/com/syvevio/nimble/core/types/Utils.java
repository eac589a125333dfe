/*
 * Shared helpers. NL is the platform line separator, or CRLF if that property is unset.
 * copyAndLock returns a read-only copy: a HashMap for maps and a TreeSet for sets.
 */
package com.syvevio.nimble.core.types;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Utils {
    
    public static final String NL = System.getProperty("line.separator", "\r\n");

    public static <S,T> Map<S,T> copyAndLock(Map<S,T> map) {
        return Collections.unmodifiableMap(new HashMap<S,T>(map));
    }
    
    /**
     * The TreeSet sorts the elements and drops any that compare as equal, so elements must be
     * mutually comparable.
     */
    public static <T> Set<T> copyAndLock(Set<T> set) {
        return Collections.unmodifiableSet(new TreeSet<T>(set));
    }
}
