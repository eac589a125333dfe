package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Discovers Blueprint bundles by looking at the presence of blueprint manifest headers or directory
 */
public class BlueprintExtenderSpotterTransformer extends SpotterTransformer {

    private static final String BP_CONTEXT_DIR = "OSGI-INF/blueprint/";
    private static final String BP_MANIFEST_ATTRIBUTE = "Bundle-Blueprint";
    private static final String BP_RUNTIME = "blueprint.extender";

    @Override
    public void process(Map<String, String> attrs) {
        final String bpc = attrs.get(BP_MANIFEST_ATTRIBUTE);
        // Only the header's presence counts. A bundle with both the header and the directory adds
        // the requirement twice.
        if(bpc != null) {
            addBlueprintRequirement();
        }
    }

    @Override
    public boolean preProcess(ZipEntry ze) {
        final String entryName = ze.getName();
        // Only an explicit directory entry with exactly this name, trailing slash included,
        // matches; files inside it do not.
        if(entryName.equals(BP_CONTEXT_DIR)) {
            addBlueprintRequirement();
        }
        // only the entry name matters; the entry content is never needed.
        return false;
    }

    private void addBlueprintRequirement() {
        RequirementHelper reqHelper = new RequirementHelper("osgi.service", BP_RUNTIME);
        getExtrasForCategory("osgi.active.bundle").req(reqHelper);
    }
}
