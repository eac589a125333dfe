/*
 * Keeps a map from target name patterns to extra EndpointBags. In transform it merges the
 * requirements and capabilities of each matching extra into the bag being transformed. Extras are
 * created on demand through getExtrasFor or getExtrasForCategory and are dropped by reset. When
 * built with a URI, transform also records that URI as the artifact of resolved or fragment bundle
 * bags. Zip entries are declined, and the manifest's main attributes are read into a map that is
 * passed to process(Map), whose body is empty.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.nimble.util.CaseInsensitiveMap;
import com.syvevio.types.criteria.QRName;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class SpotterTransformer implements EndpointBagTransformer,
        ZipEntrySpotter, ManifestEntrySpotter {

    /**
     * One extras bag per target, filled by callers through getExtrasFor.
     */
    private Map<QRName, EndpointBag<?>> targetToExtras = new HashMap<>();
    private URI uri;

    public SpotterTransformer() {
        this(null);
    }

    public SpotterTransformer(URI uri) {
        this.uri = uri;
    }

    @Override
    public boolean preProcess(ZipEntry ze) {
        return false;
    }

    @Override
    public void process(ZipEntry ze, InputStream zin) {

    }

    @Override
    public void process(Manifest manifest) throws Exception {
        process(mainAttrsToMap(manifest));
    }

    public void process(Map<String, String> attrs) throws Exception {
    }

    @Override
    public void transform(EndpointBag<?> bag) {
        // Every entry whose target matches the bag's QVName contributes, so one bag can receive
        // extras from several targets.
        for (Map.Entry<QRName, EndpointBag<?>> targetToExtra : targetToExtras.entrySet()) {
            QRName target = targetToExtra.getKey();

            if (target.matches(bag.getQVName())) {
                EndpointBag<?> extras = targetToExtra.getValue();
                bag.reqs(extras.getRequirements());
                bag.caps(extras.getCapabilities());
            }
        }

        if (uri != null) {
            if ("osgi.resolved.bundle".equals(bag.getCategory()) ||
                    "osgi.fragment.bundle".equals(bag.getCategory())) {
                // The artifact key joins name and version with ':'.
                bag.artifact(bag.getName() + ":" + bag.getVersion(), uri);
            }
        }
    }

    @Override
    public Set<RepositoryEntry> getExtraEntries(Map<String, Object> meta) {
        return Collections.emptySet();
    }

    @Override
    public void reset() {
        targetToExtras.clear();
    }


    /**
     * Copies each main attribute under its header name as a string and wraps the result in a
     * CaseInsensitiveMap.
     */
    private Map<String, String> mainAttrsToMap(Manifest manifest) {
        Map<String, String> normalizedAttrs = new HashMap<>();

        Attributes attrs = manifest.getMainAttributes();
        for (Object kobj : attrs.keySet()) {
            Attributes.Name key = (Attributes.Name) kobj;
            String value = attrs.getValue(key);

            normalizedAttrs.put(key.toString(), value);
        }

        return new CaseInsensitiveMap<>(normalizedAttrs);
    }

    /**
     * Creates and stores an all-purpose bag the first time a target is requested, so later calls
     * with an equal target return the same bag.
     */
    public EndpointBag<?> getExtrasFor(QRName target) {
        EndpointBag<?> extras = targetToExtras.get(target);
        if (extras == null) {
            extras = EndpointBag.newAllPurposeBag();
            targetToExtras.put(target, extras);
        }
        return extras;
    }

    public EndpointBag<?> getExtrasForCategory(String name) {
        return getExtrasFor(QRName.fromCategory(name));
    }


}
