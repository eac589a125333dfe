/*
 * Shared string names for OBR categories, attributes, value types and metadata elements;
 * ManifestEndpointBagProcessor matches PACKAGE and BUNDLE to rename categories and reads HOST and
 * VERSION from fragment capabilities.
 */
package com.syvevio.nimble.osgi.parsing;

public interface OBRConstants {
    //Categories
    public static final String PACKAGE = "package";
    public static final String BUNDLE = "bundle";
    /**
     * Has the same value as the literal category that ManifestEndpointBagProcessor checks when
     * detecting fragments.
     */
    public static final String FRAGMENT = "fragment";
    public static final String SERVICE = "service";
    public static final String SCR = "service.component.runtime";
    public static final String IPOJO_HANDLER = "ipojo.handler";

    //Package specifics
    public static final String VERSION = "version";
    
    //Bundle specifics
    public static final String HOST = "host";
    public static final String EXECUTION_ENVIRONMENT = "ee";
    public static final String EXTEND = "extend";
    public static final String BSN = "symbolicname";

    //Generic Specifics
    public static final String FILTER = "filter";
    //Requirement Specifics
    public static final String OPTIONAL = "optional";
    
    public static final String STRING_TYPE = "string";
    /**
     * Shares its value with VERSION, so the two can't be told apart by string alone.
     */
    public static final String VERSION_TYPE = "version";
    public static final String SET_TYPE = "set";
    public static final String URI_TYPE = "uri";
    public static final String LONG_TYPE = "long";
    public static final String DOUBLE_TYPE = "double";
    
    public static final String REPOSITORY = "repository";

    //metadata
    public static final String RESOURCE = "resource";
    public static final String CAPABILITY = "capability";
    public static final String REQUIRE = "require";
    public static final String PROPERTY = "p";

    //general attributes
    public static final String NAME = "name";
    public static final String NAMESPACE = "namespace";
    public static final String CATEGORY = "category";
    public static final String URI = "uri";
}
