package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.Map;

/**
 * Discovers DS bundles by looking at the presence of DS manifest headers
 */
public class DSSpotterTransformer extends SpotterTransformer {

    private static final String DS_MANIFEST_ATTRIBUTE = "Service-Component";
    private static final String DS_RUNTIME = "component";

    /**
     * Called with the manifest main headers. Any value of the header, even an empty one, adds the
     * requirement.
     */
    @Override
    public void process(Map<String, String> attrs) {
        final String dsc = attrs.get(DS_MANIFEST_ATTRIBUTE);
        // only the presence of the header matters, not its value.
        if(dsc != null) {
            RequirementHelper reqHelper = new RequirementHelper("osgi.service", DS_RUNTIME);
            getExtrasForCategory("osgi.active.bundle").req(reqHelper);
        }
    }

}
