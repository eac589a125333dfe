/*
 * Turns a bundle's Provide-Capability and Require-Capability manifest headers into generic
 * capabilities and requirements on the transformer's extras. process looks up each header and
 * hands it to one of two parsers, which split it with bnd's Parameters into one clause per
 * namespace; Provide-Capability clauses are handled before Require-Capability ones. Every
 * capability goes to the osgi.active.bundle category, while a requirement goes to
 * osgi.active.bundle or osgi.resolved.bundle depending on its effective directive.
 */
package com.syvevio.nimble.repos.spotters;

import aQute.bnd.header.Attrs;
import aQute.bnd.header.Parameters;

import com.syvevio.ldap.parser.LDAPParseException;
import com.syvevio.ldap.parser.LDAPParser;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;
import com.syvevio.types.criteria.FormatException;

import java.util.Map;

public class GenericCapsReqsSpotterTransformer extends SpotterTransformer {

    @Override
    public void process(final Map<String, String> headers) throws Exception {
        String provideHeader = headers.get("Provide-Capability");
        if (provideHeader != null)
            processProvideCapability(provideHeader);

        String requireHeader = headers.get("Require-Capability");
        if (requireHeader != null)
            processRequireCapability(requireHeader);
    }

    private void processProvideCapability(String header) throws FormatException {
        Parameters params = new Parameters(header);
        for (Map.Entry<String, Attrs> entry : params.entrySet()) {
            // Parameters marks a repeated key with trailing tildes; stripping them lets a
            // namespace listed twice produce two capabilities under the same name.
            String namespace = removeDuplicateMarker(entry.getKey());

            CapabilityHelper capHelper = new CapabilityHelper("osgi.generic", namespace);

            Attrs attrs = entry.getValue();
            for (String key : attrs.keySet()) {
                String uniqueKey = removeDuplicateMarker(key);

                // Keys ending in a colon are directives, not attributes, so they are left off the
                // capability.
                if (uniqueKey.endsWith(":"))
                    continue;
                // getTyped returns the attribute in its declared type, so only plain strings are
                // XML-escaped.
                Object value = attrs.getTyped(key);
                if (value instanceof String)
                    value = escapeEntities((String)value);
                capHelper.attr(uniqueKey, value);
            }

            // An osgi.command capability is rebuilt in the osgi.command category, named by its own
            // osgi.command attribute and carrying the same attributes.
            if ("osgi.command".equals(capHelper.getName())) {
                String commandName = (String)capHelper.getAttr("osgi.command");
                CapabilityHelper commandCapHelper = new CapabilityHelper("osgi.command", commandName);
                commandCapHelper.attrs(capHelper.getAttrs());
                capHelper = commandCapHelper;
            }

            getExtrasForCategory("osgi.active.bundle").cap(capHelper);
        }
    }


    private void processRequireCapability(String header) throws FormatException {
        Parameters params = new Parameters(header);
        for (Map.Entry<String, Attrs> entry : params.entrySet()) {
            String namespace = removeDuplicateMarker(entry.getKey());
            EndpointBag<?> bag;

            Attrs attrs = entry.getValue();
            RequirementHelper reqHelper = new RequirementHelper("osgi.generic", namespace);

            boolean effectiveActive = false;

            // A later directive of the same name overrides an earlier one; e.g.
            // resolution:=optional followed by resolution:=mandatory leaves the requirement
            // mandatory.
            for (Map.Entry<String,String> attribEntry : attrs.entrySet()) {

                String key = removeDuplicateMarker(attribEntry.getKey());
                String valueStr = attribEntry.getValue();

                // only directives are handled; plain attributes are ignored
                if (key.endsWith(":")) {
                    // Drops the trailing colon so that "filter:" compares as "filter".
                    key = key.substring(0, key.length() - 1);
                    if ("filter".equals(key)) {
                        try {
                            reqHelper.ldap(LDAPParser.parseExpression(valueStr));
                        } catch (LDAPParseException e) {
                            throw new FormatException("Failed to parse filter: " + valueStr, e);
                        }
                    } else if ("resolution".equals(key)) {
                        // Only the exact value optional makes the requirement optional; any other
                        // value, including a different letter case, makes it mandatory.
                        reqHelper.setOptional("optional".equals(valueStr));
                    } else if ("effective".equals(key)) {
                        // Only effective:=active, in any letter case, moves the requirement to
                        // osgi.active.bundle; without it, the requirement goes to
                        // osgi.resolved.bundle.
                        effectiveActive = "active".equalsIgnoreCase(valueStr);
                    }
                }
            }
            if (effectiveActive) {
                bag = getExtrasForCategory("osgi.active.bundle");
            } else {
                bag = getExtrasForCategory("osgi.resolved.bundle");
            }
            bag.req(reqHelper);
        }
    }



    /**
     * Walks back from the end past every '~' and keeps the rest; e.g. "osgi.ee~~" gives "osgi.ee"
     * and "~~" gives an empty string.
     */
    private static String removeDuplicateMarker(String key) {
        int i;
        for (i = key.length() - 1; i >= 0 && key.charAt(i) == '~'; i--)
            ;
        return key.substring(0, i + 1);
    }

    /**
     * Escape things that need to be escaped in XML
     */
    private static String escapeEntities(String input) {
        // Each character is escaped on its own, so text that is already escaped is escaped again,
        // e.g. "&lt;" becomes "&amp;lt;".
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            appendEscaped(builder, ch);
        }

        return builder.toString();
    }

    private static void appendEscaped(StringBuilder bldr, char ch) {
        // Covers the five XML predefined entities and copies every other char unchanged; e.g. a<b
        // becomes a&lt;b.
        switch (ch) {
            case '<':
                bldr.append("&lt;");
                break;
            case '>':
                bldr.append("&gt;");
                break;
            case '&':
                bldr.append("&amp;");
                break;
            case '\'':
                bldr.append("&apos;");
                break;
            case '"':
                bldr.append("&quot;");
                break;
            default:
                bldr.append(ch);
        }
    }


}
