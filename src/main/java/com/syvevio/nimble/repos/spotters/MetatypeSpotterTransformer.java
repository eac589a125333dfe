/*
 * Collects OSGi metatype descriptors from a bundle and turns each Designate into repository
 * entries. preProcess picks XML files that sit directly in OSGI-INF/metatype. process parses each
 * one with a fresh MetatypeHandler, which gathers each OCD's attribute definitions that have
 * defaults and, when a Designate closes, appends a PIDBuilder to the shared pidBuilders list.
 * getExtraEntries then digests every collected PIDBuilder with the bundle metadata, and reset
 * empties the list between bundles. OCD ids are only known within one file, so an Object's ocdref
 * must name an OCD that appears earlier in the same file.
 */
package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.ExtensionHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.modelmaker.ValidationException;
import com.syvevio.nimble.core.types.ExtensionPolicy;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.TypedProperty;
import com.syvevio.types.criteria.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles metatype, ie OSGI-INF/metatype/blah.xml
 * We are interested in this form:
 * <p>
 * <OCD description="a  PID-scoped configuration" name="PID of bar scope" id="com.acme.pid.scope.bar">
 * <AD description="parcel property in bar config" name="parcelProp" type="String" required="true"
 * id="parcelProp" /> ...
 * </OCD> <Designate pid="com.acme.pid.scope.bar">
 * <Object ocdref="com.acme.pid.scope.bar" /> </Designate>
 */
public class MetatypeSpotterTransformer extends SpotterTransformer {


    /**
     * One static factory is shared by every instance. A new parser is created from it for each
     * entry.
     */
    private static SAXParserFactory factory = createFactory();
    /**
     * Fills up across all metatype files of one bundle until reset. Builders are appended in
     * Designate order and never merged.
     */
    private List<PIDBuilder> pidBuilders = new ArrayList<PIDBuilder>();

    // external entities and DTDs are never resolved from bundle content
    private static SAXParserFactory createFactory() {
        // All three features sit in one try block, so if one setFeature fails, the ones after it
        // are not attempted and the factory is returned as far as it got.
        SAXParserFactory f = SAXParserFactory.newInstance();
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser does not support these features
        }
        return f;
    }

    @Override
    public boolean preProcess(ZipEntry ze) {
        // Directories are never parsed.
        if (ze.isDirectory()) {
            return false;
        }

        // The folder prefix test is case-sensitive, while the extension test lowercases the name
        // first, so "foo.XML" is accepted.
        boolean inMetatypeDir = ze.getName().startsWith(
                "OSGI-INF/metatype");
        boolean isXMLFile = ze.getName().toLowerCase().endsWith(".xml");
        if (inMetatypeDir && isXMLFile) {
            // For example, "OSGI-INF/metatype/foo.xml" splits into 3 parts and is taken, while
            // "OSGI-INF/metatype/sub/foo.xml" gives 4 parts and is skipped.
            String[] path = ze.getName().split("/");
            // only files directly inside the metatype folder
            boolean interested = path.length == 3;
            return interested;
        }
        return false;
    }

    @Override
    public void process(ZipEntry ze, InputStream zin) {
        try {

            // Each file gets its own parser and handler, so OCD ids and a half-built Designate
            // never carry over from one file to the next.
            SAXParser parser = factory.newSAXParser();
            parser.parse(zin, new MetatypeHandler());
        } catch (SAXException e) {
            // A malformed file, or a SAXException thrown by the handler, is printed and the file
            // is skipped. Designates that closed before the failure are already in pidBuilders and
            // stay there.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is fatal, unlike a bad file.
            throw new RuntimeException("problems setting up the sax parser", e);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The entry goes to the base class after parsing, with the same stream the parser has just
        // read from.
        super.process(ze, zin);
    }

    /**
     * Manifest attributes contribute nothing here; all output of this transformer comes from
     * getExtraEntries.
     */
    @Override
    public void process(Map<String, String> attrs) throws Exception {
        // leave to the SAX parsing
    }

    @Override
    public void reset() {
        super.reset();
        // Without this, builders from the previous bundle would be digested again for the next
        // one.
        pidBuilders.clear();
    }

    @Override
    public Set<RepositoryEntry> getExtraEntries(Map<String, Object> meta) {
        Set<RepositoryEntry> extraEntries = new HashSet<RepositoryEntry>();
        // A ValidationException from any builder aborts the whole call wrapped in a
        // RuntimeException, and entries from earlier builders are discarded with it.
        for (PIDBuilder pb : pidBuilders) {
            try {
                extraEntries.addAll(pb.digest(meta));
            } catch (ValidationException e) {
                throw new RuntimeException("invalid config: " + pb.toString(), e);
            }
        }

        return extraEntries;
    }

    // parses the metatype document
    public class MetatypeHandler extends DefaultHandler {
        // ids to the builder
        Map<String, OCDBuilder> idToBuilder = new TreeMap<String, OCDBuilder>();

        /**
         * Non-null only between an OCD start tag and its end tag. An AD seen while it is null is
         * rejected.
         */
        OCDBuilder activeBuilder = null;
        /**
         * Set from a Designate start tag until its end tag, when it is handed to pidBuilders.
         */
        PIDBuilder pidBuilder = null;

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            if ("OCD".equals(qName)) {
                // TreeMap uses natural ordering here, so an OCD without an id makes put throw
                // NullPointerException. A later OCD with the same id replaces the earlier one for
                // lookups.
                String id = attributes.getValue("id");
                activeBuilder = new OCDBuilder(id);
                idToBuilder.put(id, activeBuilder);
            } else if ("AD".equals(qName)) {
                if (activeBuilder == null) {
                    throw new SAXException("AD elements must be children of OCD elements");
                }
                String id = attributes.getValue("id");
                String type = attributes.getValue("type");
                String defaultVal = attributes.getValue("default");
                // ADs without a default are dropped, so they never become attributes of the
                // digested Part.
                if (defaultVal != null) {
                    // only do this if you have a default value.
                    activeBuilder.addAD(id, type, defaultVal);
                }
            } else if ("Designate".equals(qName)) {
                String pid = attributes.getValue("pid");
                String fpid = attributes.getValue("factoryPid");

                // Only whether factoryPid is present matters later; it switches the Part kind in
                // digest.
                pidBuilder = new PIDBuilder(pid, fpid);
            } else if ("Object".equals(qName)) {
                String ocdRef = attributes.getValue("ocdref");
                if (ocdRef == null) {
                    throw new SAXException("missing ocdref");
                }
                // The lookup only sees OCDs parsed earlier in this file, so an OCD placed after
                // its Designate is reported as unknown.
                OCDBuilder ocd = idToBuilder.get(ocdRef);
                if (ocd == null) {
                    throw new SAXException("unknown ocdref: " + ocdRef);
                }
                // Copies the OCD's properties into the Designate; several Object elements add up
                // in order. This depends on Object sitting inside a Designate, because pidBuilder
                // is null elsewhere.
                pidBuilder.ads.addAll(ocd.getAds());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);

            if ("Designate".equals(qName)) {
                // A Designate becomes visible only when it closes, so one cut off by a parse error
                // contributes nothing.
                pidBuilders.add(pidBuilder);
                pidBuilder = null;
            } else if ("OCD".equals(qName)) {
                activeBuilder = null;
            }

        }
    }

    /**
     * Holds the defaulted properties of one OCD. getAds returns the live list, which the handler
     * copies element by element into a PIDBuilder.
     */
    static class OCDBuilder {
        String id;
        List<TypedProperty> ads = new ArrayList<TypedProperty>();

        public OCDBuilder(String id) {
            this.id = id;
        }

        public void addAD(String id, String type, String defaultVal) {
            ads.add(new TypedProperty(id, type, defaultVal));
        }

        public String getId() {
            return id;
        }

        public List<TypedProperty> getAds() {
            return ads;
        }
    }

    /**
     * create a list of repo entries describing the configuration here.
     */
    static class PIDBuilder {
        String pid;
        String fpid;
        /**
         * Properties gathered from every OCD this Designate referenced, in reference order.
         */
        List<TypedProperty> ads = new ArrayList<TypedProperty>();

        public PIDBuilder(String pid, String fpid) {
            this.pid = pid;
            this.fpid = fpid;
        }

        /**
         * Reads the String "bsn" and Version "bv" from meta and casts them, so other types fail
         * with ClassCastException. It returns three entries in order: the Part, its extension and
         * the policy. For example, pid com.acme.pid.scope.bar with no factoryPid and AD parcelProp
         * defaulting to x gives Part ms/com.acme.pid.scope.bar with attribute parcelProp=x; then
         * extension ms.extension/com.acme.pid.scope.bar targeting that Part and requiring the
         * bundle; then a policy linking the two.
         */
        public List<RepositoryEntry> digest(Map<String, Object> meta) throws ValidationException {
            List<RepositoryEntry> entries = new ArrayList<RepositoryEntry>();
            String bsn = (String) meta.get("bsn");
            Version bv = (Version) meta.get("bv");

            PartHelper ph;
            if (fpid == null) {
                // singleton for a PID
                ph = new PartHelper("ms", pid);
            } else {
                // factory for a PID
                ph = new PartHelper("msf", pid);
                // Factory configurations can have many instances, so the Part is marked
                // non-singleton.
                ph.setSingleton(false);
            }
            ph.req(new RequirementHelper("builder", "ms"));
            for (TypedProperty ad : ads) {
                ph.attr(ad.getName(), ad.getValue());
            }

            Part part = ph.digest();
            entries.add(part);

            // now add the extension bit
            QVName extQVN = new QVName("ms.extension", pid);
            ExtensionHelper eh = new ExtensionHelper(extQVN);

            // The extension requires the active bundle by its symbolic name within the range
            // derived from its version.
            QRName targetBundle =
                    new QRName("osgi.active.bundle", bsn,
                            bv.asRange());
            eh.req(new RequirementHelper("builder", "primordial.builder"));
            eh.setTarget(part.getQVName().asRange());
            eh.req(new RequirementHelper(targetBundle));

            entries.add(eh.digest());

            // The policy ties the Part's version range to the extension name created above.
            ExtensionPolicy ep =
                    new ExtensionPolicy(part.getQVName().asRange(), extQVN);
            entries.add(ep);
            return entries;
        }

    }
}
