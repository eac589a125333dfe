/*
 * Adds an osgi.service requirement on jta.provider to the osgi.active.bundle category when the
 * bundle's Import-Package header mentions javax.transaction.
 */
package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.Map;

/**
 * Discovers JTA requirements by looking for javax.transaction packages in the package import statement
 * of a bundle.
 */
public class JTASpotterTransformer extends SpotterTransformer {

    private static final String IMPORT_MANIFEST_ATTRIBUTE = "Import-Package";
    private static final String JTA_RUNTIME = "jta.provider";

    @Override
    public void process(Map<String, String> attrs) {
        final String ipac = attrs.get(IMPORT_MANIFEST_ATTRIBUTE);
        // This is a plain substring test, so any header text containing javax.transaction matches,
        // such as an import of javax.transaction.xa.
        if(ipac != null && ipac.contains("javax.transaction")) {
            addJTARequirement();
        }
    }

    private void addJTARequirement() {
        RequirementHelper reqHelper = new RequirementHelper("osgi.service", JTA_RUNTIME);
        getExtrasForCategory("osgi.active.bundle").req(reqHelper);
    }
}
