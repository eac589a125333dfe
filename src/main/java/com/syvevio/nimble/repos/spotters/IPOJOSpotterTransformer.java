package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discovers IPOJO bundles by looking at the presence of IPOJO manifest headers
 */
public class IPOJOSpotterTransformer extends SpotterTransformer {

    public static final String EXTENDER_CATEGORY = "osgi.extender";

    private static final String IPOJO_MANIFEST_ATTRIBUTE = "iPOJO-Components";
    private static final String IPOJO_BSN = "org.apache.felix.ipojo";

    /**
     * Captures the quoted text after $extension=, e.g. $extension = "foo" gives foo. Empty quotes
     * give an empty name.
     */
    private static final Pattern IPOJO_EXTENDER_PATTERN = Pattern.compile("\\$extension\\s*=\\s*\\\"([^\\\"]*)\\\"");

    private List<String> knownExtenders;


    /**
     * Creates a spotter that advertises the extender capabilities found in
     * iPOJO metadata and requires an extender for each known extender
     * header present in a bundle.
     *
     * @param knownExtenders manifest headers of known extenders; the iPOJO header is always added
     */
    public IPOJOSpotterTransformer(Collection<String> knownExtenders) {
        // The caller's collection is copied, so a null argument throws. Duplicates are kept, so
        // passing the iPOJO header lists it twice.
        this.knownExtenders = new ArrayList<>(knownExtenders);
        this.knownExtenders.add(IPOJO_MANIFEST_ATTRIBUTE);
    }


    public IPOJOSpotterTransformer() {
        this(Collections.emptyList());
    }

    @Override
    public void process(Map<String, String> attrs) {
        final String iPOJOComponent = attrs.get(IPOJO_MANIFEST_ATTRIBUTE);
        if(iPOJOComponent != null) {
            advertiseExtenders(iPOJOComponent);
        }

        // the iPOJO bundle itself provides the basic iPOJO extender
        if(IPOJO_BSN.equals(attrs.get("Bundle-SymbolicName")))
            advertiseExtender(IPOJO_MANIFEST_ATTRIBUTE);

        // The iPOJO header is always in this list, so a bundle with iPOJO metadata both advertises
        // and requires extenders.
        for (String extenderHeader : knownExtenders) {
            if(attrs.containsKey(extenderHeader)) {
                RequirementHelper rh = new RequirementHelper(EXTENDER_CATEGORY, extenderHeader);
                getExtrasForCategory("osgi.active.bundle").req(rh);
            }
        }
    }

    private void advertiseExtenders(final String component) {
        Matcher m = IPOJO_EXTENDER_PATTERN.matcher(component);
        while(m.find()) {
            if(m.groupCount() == 1) {
                String extenderAttr = m.group(1);
                advertiseExtender(extenderAttr);
            }
        }
    }

    private void advertiseExtender(String name) {
        CapabilityHelper ch = new CapabilityHelper(EXTENDER_CATEGORY, name);
        getExtrasForCategory("osgi.active.bundle").cap(ch);
    }

}
