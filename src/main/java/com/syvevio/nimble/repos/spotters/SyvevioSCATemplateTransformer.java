package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Spot SCA templates in the META-INF/syvevio directory and add capabilities as
 * sca.template to the bsn.
 */
public class SyvevioSCATemplateTransformer extends SpotterTransformer {
    // we only want files under the SCA directory
    private static final Pattern TEMPLATE_PATTERN =
            Pattern.compile("^META-INF/syvevio/.+[^/]$");
    // accumulates all the templates found, keyed by template name
    private Map<String, CapabilityHelper> templates =
            new HashMap<String, CapabilityHelper>();

    /**
     * One factory is shared by all instances, and each entry gets its own parser.
     */
    private static SAXParserFactory factory = createFactory();

    // external entities and DTDs are never resolved from bundle content
    private static SAXParserFactory createFactory() {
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
        if (ze.isDirectory()) {
            return false;
        }

        String name = ze.getName();
        // Takes any non-jar file below META-INF/syvevio, e.g. "META-INF/syvevio/a.composite" but
        // not "META-INF/syvevio/lib/x.jar". The pattern needs at least one character after the
        // folder and no trailing slash.
        boolean interested =
                !name.endsWith(".jar") && TEMPLATE_PATTERN.matcher(name)
                        .matches();
        return interested;
    }

    @Override
    public void process(ZipEntry ze, InputStream zin) {
        try {

            SAXParser parser = factory.newSAXParser();
            // The handler always throws on the first element, so only the root tag of each file is
            // read.
            parser.parse(zin, new SCAHandler());
        } catch (IOException e) {
            // ignored, just want to exit the spotting
        } catch (SAXException e) {
            // again, if we've signalled 'exit' then that's fine.
            if (!"EXIT".equals(e.getMessage()))
                ;

        } catch (ParserConfigurationException e) {
            throw new RuntimeException("problems setting up the sax parser", e);
        }

    }

    @Override
    public void process(Map<String, String> attrs) throws Exception {
        // Every template from every entry gets the bundle's version. Without Bundle-Version the
        // default version is used.
        for (CapabilityHelper templateHelper : templates.values()) {
            String verStr = attrs.get("Bundle-Version");
            Version version = Version.DEFAULT_VERSION;
            if (verStr != null) {
                version = Version.parseVersion(verStr);
            }
            templateHelper.ver(version);
            getExtrasFor(QRName.fromCategory("osgi.active.bundle")).cap(templateHelper);
        }
    }

    @Override
    public void reset() {
        super.reset();
        templates.clear();
    }

    // SAX handler do an exit if we reach a terminal point.
    class SCAHandler extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // TODO composite might not be first element, hence no name attribute
            if ("composite".equals(qName)) {
                // A root composite without a name attribute adds nothing.
                String templateName = attributes.getValue("name");
                if (templateName != null)
                    addSCATemplate(templateName);
            }
            // we never have interest in anything past the first tag in the file
            throw new SAXException("EXIT");
        }

        /**
         * The map lives on the transformer, so names must be unique across all files of one
         * bundle. A duplicate ends the parse of that file without adding a template.
         */
        private void addSCATemplate(String templateName) throws SAXException {
            // template names must be unique
            if (templates.containsKey(templateName)) {
                System.err
                        .println("duplicate template name: " + templateName);
                throw new SAXException("duplicate template name");
            }

            CapabilityHelper templateHelper =
                    new CapabilityHelper("sca.template", templateName);
            templates.put(templateName, templateHelper);
        }
    }

}
