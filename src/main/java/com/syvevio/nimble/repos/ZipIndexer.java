package com.syvevio.nimble.repos;

import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.nimble.osgi.parsing.ManifestParser;
import com.syvevio.nimble.osgi.parsing.ParseException;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;
import com.syvevio.nimble.osgi.parsing.ZipEntrySpotter;
import com.syvevio.nimble.util.CaseInsensitiveMap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Indexes a ZIP stream and returns a list of repository entries. The transformers passed on
 * construction get notified for entries of interest.
 *
 * A bundle.manifest entry is created when the ZIP contains a manifest.
 */
public class ZipIndexer {

    /**
     * Every transformer sees each non-manifest entry in preProcess and then the manifest headers,
     * in list order.
     */
    private List<? extends SpotterTransformer> spotterTransformers;

    public ZipIndexer(List<? extends SpotterTransformer> spotterTransformers) {
        this.spotterTransformers = spotterTransformers;
    }

    /**
     *
     * Expects an InputStream which contains a ZIP stream. The files and directories are passed
     * to every transformer that is interested in them.
     *
     * If the ZIP stream does not contain a MANIFEST file then an empty list is returned,
     * otherwise we get the bundle.manifests model from the ZIP index.
     *
     * @param openStream
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public List<RepositoryEntry> index(InputStream openStream) throws IOException, ParseException {

        // Neither this wrapper nor the caller's stream is closed by this method.
        ZipInputStream zin = new ZipInputStream(openStream);
        ZipEntry ze = null;
        Manifest mf = null;
        for(SpotterTransformer st : spotterTransformers) st.reset();

        try{
            while( (ze = zin.getNextEntry()) != null) {
                // The name must match exactly, case included. If several entries match, the last
                // one read wins.
                if("META-INF/MANIFEST.MF".equals(ze.getName())) {
                    // The manifest is read here and handled after all entries are scanned.
                    mf = new Manifest(zin);
                    continue;
                }

                List<ZipEntrySpotter> interestedSpotters = new ArrayList<>();

                // we first call preprocess to make sure that we're interested in this entry
                for(ZipEntrySpotter spotter : spotterTransformers) {
                    boolean interested = spotter.preProcess(ze);
                    if(interested) {
                        interestedSpotters.add(spotter);
                    }
                }

                if(!interestedSpotters.isEmpty()) {
                    // if we're still interested, buffer it and process with all that are
                    // interested. The stream is reset after each process call so that
                    // every spotter reads the entry from its start.

                    BufferedInputStream bin = buffer(zin);
                    for(ZipEntrySpotter spotter : interestedSpotters) {
                        spotter.process(ze, bin);
                        // Rewinds to the mark set in buffer() so the next spotter reads the entry
                        // from its first byte.
                        bin.reset();
                    }
                }
            }

            if(mf != null) {
                Map<String, String> attrs = mainAttrsToMap(mf);

                // The transformers first get the manifest headers; the repository entries
                // are built afterwards.
                for(SpotterTransformer st : spotterTransformers) {
                    st.process(attrs);
                }

                ManifestParser mfp = new ManifestParser(spotterTransformers);
                // Added after the transformers ran, so none of them sees this key. The map must
                // therefore be mutable.
                attrs.put("nimble.type","bundle.manifest");

                return mfp.readMap(attrs);
            } else {
                return Collections.emptyList();
            }
        } catch(IOException e) { throw e; }
          catch(ParseException e) { throw e; }
          catch(Exception e) { e.printStackTrace(); throw new ParseException(e.getMessage()); }

    }

    /**
     * Only main attributes are copied; per-entry manifest sections are dropped.
     */
    private Map<String, String> mainAttrsToMap(Manifest manifest) {
        Map<String,String> normalizedAttrs = new HashMap<>();
        Attributes attrs = manifest.getMainAttributes();
        for(Object kobj : attrs.keySet()) {
            Attributes.Name key = (Attributes.Name) kobj;
            String value = attrs.getValue(key);
            normalizedAttrs.put(key.toString(), value);
        }
        return new CaseInsensitiveMap<>(normalizedAttrs);
    }

    private BufferedInputStream buffer(InputStream in) {
        // close() does nothing so a spotter closing its stream cannot close the ZipInputStream,
        // which still has entries to read.
        BufferedInputStream bin = new BufferedInputStream(in) {
            public void close() { } // no-op
        };
        // A mark limit of Integer.MAX_VALUE keeps reset() valid however much a spotter reads, at
        // the cost of buffering up to the whole entry.
        bin.mark(Integer.MAX_VALUE);
        return bin;
    }

}
