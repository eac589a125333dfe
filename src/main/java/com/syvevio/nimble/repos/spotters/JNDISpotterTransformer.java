/*
 * Adds an osgi.service requirement on jndi.provider to the osgi.active.bundle category when the
 * bundle's Import-Package header mentions javax.naming.
 */
package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.Map;

/**
 * Discovers JNDI requirements by looking for javax.naming packages in the package import statement
 * of a bundle.
 */
public class JNDISpotterTransformer extends SpotterTransformer {

    private static final String IMPORT_MANIFEST_ATTRIBUTE = "Import-Package";
    private static final String JNDI_RUNTIME = "jndi.provider";

    @Override
    public void process(Map<String, String> attrs) {
        final String ipac = attrs.get(IMPORT_MANIFEST_ATTRIBUTE);
        // This is a plain substring test, so any header text containing javax.naming matches, such
        // as an import of javax.naming.spi.
        if(ipac != null && ipac.contains("javax.naming")) {
            addJNDIRequirement();
        }
    }

    private void addJNDIRequirement() {
        RequirementHelper reqHelper = new RequirementHelper("osgi.service", JNDI_RUNTIME);
        getExtrasForCategory("osgi.active.bundle").req(reqHelper);
    }
}
