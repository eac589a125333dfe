/*
 * Serializes a repository, or a single part or extension, as nested XML through the fluent
 * XMLWriter. The public entry points wrap a stream or Writer, get one writer from the factory and
 * pass it to private methods. Each of those opens an element, sets its attributes, emits its
 * children and ends it. Attributes must all be set before the first child starts, because the
 * writer renders the open tag at that moment and never writes attributes added afterwards.
 */
package com.syvevio.nimble.repos.writers;

import com.syvevio.ldap.model.LDAPExpr;
import com.syvevio.nimble.core.api.Repository;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.RequirementProcessor;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.TypedProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Map;
import java.util.Set;

public class NimbleWriter {

    /**
     * Wraps the stream in an OutputStreamWriter, which encodes with the platform default charset,
     * and delegates to the Writer overload.
     */
    public void write (Repository repo, OutputStream oos) throws IOException {
        final OutputStreamWriter writer = new OutputStreamWriter (oos);
        write (repo, writer);
    }

    /**
     * Closing the XML writer ends any element still open and appends a final line separator; the
     * Writer is then flushed rather than closed, so the caller keeps ownership of it.
     */
    public void write (Repository repo, Writer writer) throws IOException {
        final XMLWriter xmlWriter = XMLWriter.factory.newWriter (writer);
        write (repo, xmlWriter);
        xmlWriter.close ();
        writer.flush ();
    }

    private void write (Repository repo, XMLWriter xw) throws IOException {
        xw.start ("repository")
            .attr ("name", repo.getName ().getName ())
            .attr ("xmlns", "http://schema.syvevio.com/nri/2");

        // The base URI is written only when it differs from ".", and it has to be added before the
        // first part starts or it would miss the repository open tag.
        if (! URI.create (".").equals (repo.getBaseURI ())) xw.attr ("uri", repo.getBaseURI ());

        for (Part part : repo.getParts ()) writePart (part, xw);
        for (Extension ext : repo.getExtensions ()) writeExtension (ext, xw);

        for (Map.Entry<QVName, QRName> ep : repo.getExtensionPolicies ().entrySet ())
            writeExtPolicy (ep.getKey (), ep.getValue (), xw);

        xw.end ();
    }

    public void writeExtPolicy (QVName extQVN, QRName targetQRN, XMLWriter xw) throws IOException {
        xw.start ("ext-policy")
            .attr ("ext", extQVN.toShortString ())
            .attr ("part", targetQRN.toShortString ())
            .end ();
    }

    /**
     * Writes one standalone part element; no close is called here, so the output ends without a
     * trailing line separator and the wrapping writer is only flushed.
     */
    public void writePart (Part part, OutputStream oos) throws IOException {
        final OutputStreamWriter writer = new OutputStreamWriter (oos);
        final XMLWriter xmlWriter = XMLWriter.factory.newWriter (writer);
        writePart (part, xmlWriter);
        writer.flush ();
    }

    private void writePart (Part part, XMLWriter xw) throws IOException {
        xw.start ("part")

            .attr ("name", part.getQVName ().toShortString ());

        // Each flag is written in one state only: singleton and extensible only when false,
        // versionSingleton only when true, so a present flag always carries that value.
        if (! part.isSingleton ())
            xw.attr ("singleton", Boolean.toString (part.isSingleton ()));

        if (part.isVersionSingleton ())
            xw.attr ("versionSingleton", Boolean.toString (part.isVersionSingleton ()));

        if (! part.isExtensible ())
            xw.attr ("extensible", Boolean.toString (part.isExtensible ()));

        // Attributes come before the artifact children, since starting the first child renders the
        // part open tag.
        writeAttrs (part.getAttributes (), xw);

        for (Map.Entry<String, URI> arts : part.getArtifacts ().entrySet ()) {
            xw.start ("artifact")
                .attr ("name", arts.getKey ())
                .attr ("uri", arts.getValue ())
            .end ();
        }

        // The processor callback cannot declare IOException, so a write failure is wrapped in a
        // RuntimeException and unwrapped after iterate returns; a RuntimeException whose cause is
        // not an IOException propagates unchanged.
        RequirementProcessor rp = new RequirementProcessor() {
            public boolean processRequirement (Part p, Requirement req) {
                try {
                    writeRequirement (req, xw);
                } catch (IOException ioe) {
                    throw new RuntimeException (ioe);
                }
                return true;
            }
        };

        try {
            part.iterate (rp);
        } catch (RuntimeException re) {
            if (re.getCause () instanceof IOException) throw (IOException) re.getCause ();
            else throw re;
        }

        CapabilityProcessor cp = new CapabilityProcessor() {
            public boolean processCapability (Part p, Capability cap) {
                try {
                    writeCapability (cap, xw);
                } catch (IOException ioe) {
                    throw new RuntimeException (ioe);
                }
                return true;
            }
        };

        try {
            part.iterate (cp);
        } catch (RuntimeException re) {
            if (re.getCause () instanceof IOException) throw (IOException) re.getCause ();
            else throw re;
        }

        xw.end ();
    }

    private void writeExtension (Extension ext, XMLWriter xw) throws IOException {
        xw.start ("ext")
            .attr ("name", ext.getQVName ().toShortString ());

        xw.attr ("target", ext.getTargetQRName ().toShortString ());

        writeAttrs (ext.getAttributes(), xw);

        for (Requirement req : ext.getRequirements ()) writeRequirement (req, xw);

        for (Capability cap : ext.getCapabilities ()) writeCapability (cap, xw);

        xw.end ();
    }

    public void writeExtension (Extension ext, OutputStream oos) throws IOException {
        final OutputStreamWriter writer = new OutputStreamWriter (oos);
        final XMLWriter xmlWriter = XMLWriter.factory.newWriter (writer);
        writeExtension (ext, xmlWriter);
        writer.flush ();
    }

    /**
     * Joins each entry's TypedProperty text with commas into one attrs attribute, and writes
     * nothing for an empty map; for two entries the builder holds "a,b," and the substring cuts it
     * to "a,b". The capacity guesses 16 characters per entry.
     */
    private void writeAttrs (Map<String, ?> attrs, XMLWriter xw) {
        if (attrs.size () == 0) return;

        StringBuilder bldr = new StringBuilder (attrs.size () * 16);
        for (Map.Entry<String, ?> attr: attrs.entrySet ()) {
            TypedProperty tp = new TypedProperty (attr.getKey (), attr.getValue ());
            bldr.append (tp);
            bldr.append (",");
        }

        if (0 != bldr.length ()) {
            xw.attr ("attrs", bldr.substring (0, bldr.length () - 1));
        }
    }

    /**
     * Relies on the set's toString wrapping its elements in brackets, as the standard collections
     * do, so {x, y} renders "[x, y]" and trim yields "x, y"; an empty set writes no mandatory
     * attribute.
     */
    private void writeMandatoryAttrs (Set<String> attrs, XMLWriter xw) {
        if ( ! attrs.isEmpty ()) {
            String attrStr = trim (attrs.toString ());
            xw.attr ("mandatory", attrStr);
        }
    }

    private String trim (String rawStr) {
        return rawStr.substring (1, rawStr.length () - 1);
    }

    private void writeCapability (Capability cap, XMLWriter xw) throws IOException {
        xw.start ("cap")
            .attr ("name", cap.getQVName ().toShortString ());

        writeAttrs (cap.getAttributes ().getAttrs (), xw);
        writeMandatoryAttrs (cap.getAttributes ().getMandatoryAttrNames (), xw);

        xw.end ();
    }

    private void writeRequirement (Requirement req, XMLWriter xw) throws IOException {
        xw.start ("req")
            .attr ("name", req.getQRName ().toShortString ());

        // The filter map becomes the attrs attribute only when it is non-empty, and the ldap
        // attribute is omitted when the expression equals LDAPExpr.ACCEPT_ALL.
        if (! req.getFilter ().getFilter ().isEmpty ())
            writeAttrs (req.getFilter ().getFilter (), xw);

        if (!req.getFilter ().getLdap ().equals (LDAPExpr.ACCEPT_ALL))
            xw.attr ("ldap", req.getFilter ().getLdap ());

        if (req.isOptional ())
            xw.attr ("optional", "true");

        xw.end ();
    }
}
