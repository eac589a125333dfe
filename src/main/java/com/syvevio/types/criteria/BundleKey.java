/*
 * Identifies an OSGi bundle by symbolic name and version as a QVName with no category, and
 * converts between the OSGi framework's Version and the Version type used here by copying major,
 * minor, micro and qualifier.
 */
package com.syvevio.types.criteria;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class BundleKey extends QVName
{
    private static final long serialVersionUID = 1L;

    public BundleKey(String bundleSymbolicName, Version version)
    {
        super(bundleSymbolicName, version);
    }
    
    public BundleKey(String bundleSymbolicName, org.osgi.framework.Version version)
    {
        // Same conversion as toKey, with the result interned before it is passed to QVName.
        super(bundleSymbolicName, new Version(version.getMajor(), version.getMinor(), version.getMicro(), version.getQualifier()).intern());
    }

    public String getBundleSymbolicName() 
    {
    	return getName();
    }
    
    public org.osgi.framework.Version getOSGiVersion() 
    {
    	return toOSGiVersion(getVersion());
    }
    
    public static org.osgi.framework.Version toOSGiVersion(Version v)
    {
    	return new org.osgi.framework.Version(v.getMajor(), v.getMinor(), v.getMicro(), v.getQualifier());
    }
    
    public static BundleKey toKey(Bundle b)
    {
    	// Reads the Bundle-Version manifest header; parseVersion throws IllegalArgumentException
    	// if its text is not a valid OSGi version.
    	String verStr = b.getHeaders().get(Constants.BUNDLE_VERSION);
    	org.osgi.framework.Version osgiVer = org.osgi.framework.Version.parseVersion(verStr);
    	Version ver = new Version(osgiVer.getMajor(), osgiVer.getMinor(), osgiVer.getMicro(), osgiVer.getQualifier()).intern();
    	return new BundleKey(b.getSymbolicName(), ver);
    }

}
