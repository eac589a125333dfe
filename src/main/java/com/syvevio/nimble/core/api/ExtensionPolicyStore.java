package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.types.Extension;
import com.syvevio.types.criteria.QVName;

/**
 * Store of the policies that enable extensions for parts.
 */
public interface ExtensionPolicyStore {

    /**
     * @return true if the extension is enabled for the part with the given name
     */
    boolean isEnabled(Extension extension, QVName partName);
}
