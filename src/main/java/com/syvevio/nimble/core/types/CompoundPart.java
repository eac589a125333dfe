/*
 * Assembles one part instance from a SimplePart, an ordered list of extensions and per-instance
 * attributes, and answers queries over that combined view. Every constructor funnels into init,
 * which copies or starts the extension lists, creates a self capability and, when needed, a
 * synthetic builder requirement, then yields the PartID. Requirement indexing, counting and
 * iteration all walk one order: builder requirement, simple part, then each extension in list
 * order. Attributes merge with per-instance values on top and later extensions over earlier ones,
 * while capability lookup tries the self capability, then extensions, then the simple part.
 */
package com.syvevio.nimble.core.types;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.syvevio.nimble.core.index.SimpleExtension;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.modelmaker.ValidationException;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.TypedProperty;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CompoundPart implements Part, Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * When built from another CompoundPart this is the prototype's own SimplePart object, so every
    * instance of one prototype reads the same name, version, flags and artifacts.
    */
   private SimplePart simplePart;

   /**
    * Order matters, because requirement indexes and attribute precedence both follow it: the
    * prototype's extensions first, then the instance extension if any, then anything passed to
    * addExtension.
    */
   private List<Extension> extensions;

   /**
    * Only names are kept here; nothing in this class turns them into entries of the extensions
    * list.
    */
   private List<QVName> extNames;

   /**
    * Built once in init from this part's QVName; capability iteration offers it first, and it
    * answers any getCapability query that matches the QVName.
    */
   private Capability selfCap;

   /**
    * Null when init found a builder-category requirement already at index 0; otherwise it sits at
    * index 0 and shifts every other requirement index up by one.
    */
   private Requirement builderReq;
   /**
    * Per-instance attributes that outrank every extension and the simple part; init turns a null
    * argument into an empty map, so this is never null afterwards.
    */
   private Map<String, Object> attrs;
   private ListMultimap<Requirement, Capability> requirementToUsingCapabilities = ArrayListMultimap.create();
   private ListMultimap<Capability, Requirement> capabilityToUsedRequirements = ArrayListMultimap.create();

   /**
    * An empty instanceName puts requirements, capabilities, attributes and artifacts straight into
    * the SimplePart. Any other value, null included, leaves the SimplePart empty and wraps the
    * requirements, capabilities and attributes in a SimpleExtension whose two ranges are both this
    * QVName's range; that extension becomes the instance extension. PartID later rejects a null
    * instance name with a NullPointerException.
    */
   public CompoundPart(

         QVName qvName,
         String instanceName,

         List<Requirement> _requirements, List<Capability> _capabilities, Map<String, Object> attributes,
         Map<String, URI> artifactNameToURI, boolean versionSingleton, boolean singleton, boolean extensible,

         List<QVName> _extNames

   ) {

      PartID pid;
      
      if ("".equals(instanceName)) {
         SimplePart sp = new SimplePart(qvName, _requirements, _capabilities, attributes, artifactNameToURI, versionSingleton, singleton, extensible);
         // The SimplePart itself is the prototype here, so init starts from empty extension lists
         // and adds only _extNames.
         pid = init(sp, instanceName, _extNames, null, null);
      } else {
         // a named instance keeps its requirements, capabilities and attributes in an instance extension
         SimplePart sp = new SimplePart(qvName, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap(), versionSingleton,
               singleton, extensible);
         SimpleExtension se = new SimpleExtension(qvName, qvName.asRange(), qvName.asRange(), _requirements, _capabilities, attributes);
         pid = init(sp, instanceName, _extNames, null, se);
      }
      this.partID = pid;
   }

   /**
    * Produce an instance of prototype with the instance name, extension names
    * and instance extension of namedPart
    */
   public CompoundPart(Part prototype, Part namedPart, Map<String, Object> attrs) {
      // The instance extension taken from namedPart goes after the prototype's extensions, so
      // namedPart's instance requirements and attributes carry over; namedPart's own per-instance
      // attrs do not, only the attrs passed here are used.
      this(prototype, namedPart.getInstanceName(), namedPart.getExtNames(), attrs, namedPart.getInstanceExtension());
   }

   /**
    * Create an unnamed instance of prototype with the given extension names
    */
   public CompoundPart(Part prototype, List<QVName> extNames, Map<String, Object> attrs) {
      this(prototype, "", extNames, attrs, null);
   }

   /**
    * Create an unnamed instance of prototype with no additional extension names
    */
   public CompoundPart(Part prototype, Map<String, Object> attrs) {
      // init skips a null extension-name list, so only the prototype's names remain.
      this(prototype, "", null, attrs, null);
   }

   /**
    * Create an instance of prototype with the given instance name, extension
    * names and instance extension
    */
   public CompoundPart(Part prototype, String instanceName, List<QVName> extNames, Map<String, Object> attrs,
         Extension instanceExt) {
      this.partID = init(prototype, instanceName, extNames, attrs, instanceExt);
   }

   
   /**
    * Must complete before any getter is used, since getQVName and the requirement methods read the
    * simplePart and extensions set here. The prototype must be a CompoundPart or a SimplePart; any
    * other Part fails the cast. The lists are copied so adding to this instance leaves the
    * prototype's lists unchanged, though the extension objects in them are shared.
    */
   private PartID init(Part prototype, String instanceName, List<QVName> _extNames, Map<String, Object> attrs, Extension instanceExt) {

      this.attrs = (attrs == null) ? Collections.emptyMap() : attrs;

      if (prototype instanceof CompoundPart) {
         CompoundPart compoundProto = (CompoundPart) prototype;

         this.simplePart = compoundProto.simplePart;
         this.extNames = new ArrayList<>(compoundProto.extNames);
         this.extensions = new ArrayList<>(compoundProto.extensions);
      } else {
         this.simplePart = (SimplePart) prototype;
         this.extNames = new ArrayList<>();
         this.extensions = new ArrayList<>();
      }
      
      // Appended after the prototype's extensions, so its attributes win over theirs and its
      // requirements take the last indexes.
      if (instanceExt != null) {
         this.extensions.add(instanceExt);
         this.instanceExt = instanceExt;
      }
      if (_extNames != null) {
         this.extNames.addAll(_extNames);
      }

      // Must follow the simplePart assignment, because selfCap reads getQVName.
      selfCap = selfCap(instanceName);

      // add a builder requirement unless the first requirement already is one
      if (
      (getRequirementCount() == 0) ||
            (!CoreConstants.BUILDER_CATEGORY.equals(getRequirement(0).getCategory()))
      ) {
         // Runs while builderReq is still null, so the count and index 0 above see only the simple
         // part and extensions. Example: a simple part with no requirements and no extensions
         // gives count 0, so a builder requirement is created and later reported at index 0.
         builderReq = builderReq(prototype);
      }
      
      
      // Reuses the prototype's QVName with this instance name; the PartID constructor also draws a
      // fresh part number.
      return new PartID(prototype.getID(), instanceName);
   }

   /**
    * Builds a builder-category requirement naming the prototype's category, with the prototype's
    * QVName as its site.
    */
   private static Requirement builderReq(Part proto) {
      RequirementHelper rh = new RequirementHelper(CoreConstants.BUILDER_CATEGORY, proto.getCategory());
      rh.site(proto.getQVName());
      return rh.digest();
   }

   /**
    * Sets selfcap=true and, for a non-empty name, an iname attribute, so self capabilities of
    * differently named instances of one QVName differ in that attribute.
    */
   private Capability selfCap(String instanceName) {
      CapabilityHelper helper = new CapabilityHelper(getQVName());
      if (instanceName != null && !"".equals(instanceName)) {
         helper.attr("iname", instanceName);
      }
      helper.attr("selfcap", "true");
      helper.site(new NamedSite(getQVName()));
      try {
         return helper.digest();
      } catch (ValidationException e) {
         // This should never happen, since the QVN should always be valid
         throw new RuntimeException("invalid self cap for " + partID + ": this should not happen - please report it", e);
      }
   }

   
   
   private final PartID partID;
   
   private Extension instanceExt;
   
   @Override
   public PartID getID() {
      return partID;
   }

   @Override
   public QVName getQVName() {
      return simplePart.getQVName();
   }

   @Override
   public String getCategory() {
      return simplePart.getCategory();
   }

   @Override
   public String getName() {
      return simplePart.getName();
   }

   @Override
   public String getInstanceName() {
      return partID.getInstanceName();
   }
   
   @Override
   public List<QVName> getExtNames() {
      // Returns the live list, so a caller's changes alter this part's extension names.
      return extNames;
   }

   @Override
   public void addExtension(Extension ext) {
      // Appended last, so this extension's attributes override earlier ones and its requirements
      // take the highest indexes.
      extensions.add(ext);
   }

   @Override
   public void addExtensions(List<Extension> exts) {
      extensions.addAll(exts);
   }

   @Override
   public Map<String, Object> getAttributes() {
      // Built fresh on each call; the putAll order sets precedence because later puts win.
      // Example: key k set to 1 in the simple part, 2 in an extension and 3 in attrs yields 3, and
      // without the attrs entry yields 2. Keys come back sorted by the TreeMap.
      Map<String, Object> combinedAttrs = new TreeMap<>();
      combinedAttrs.putAll(simplePart.getAttributes());
      for (Extension ext : extensions) {
         combinedAttrs.putAll(ext.getAttributes());
      }
      combinedAttrs.putAll(attrs);
      return combinedAttrs;
   }

   /**
    * Same precedence as getAttributes: the instance attrs first, then the extensions newest first,
    * then the SimplePart.
    */
   @Override
   public Object getAttribute(String name) {
      // A key mapped to null counts as absent here and falls through to the next source.
      Object val = attrs.get(name);
      if (val != null) {
         return val;
      }
      // Walks backwards so the newest extension is checked first, matching getAttributes where
      // later extensions overwrite earlier ones.
      for (int i = extensions.size() - 1; i >= 0; i--) {
         val = extensions.get(i).getAttribute(name);
         if (val != null) {
            return val;
         }
      }
      val = simplePart.getAttribute(name);
      return val;
   }

   @Override
   public List<Requirement> getUsedRequirements(Capability cap) {
      // ListMultimap.get returns an empty list, not null, for a capability with no entry.
      return capabilityToUsedRequirements.get(cap);
   }

   @Override
   public List<Capability> getUsingCapabilites(Requirement req) {
      return requirementToUsingCapabilities.get(req);
   }

   @Override
   public URI getURIForArtifact(String name) {
      return simplePart.getURIForArtifact(name);
   }

   @Override
   public Map<String, URI> getArtifacts() {
      return simplePart.getArtifacts();
   }

   @Override
   public Set<String> getArtifactNames() {
      return simplePart.getArtifactNames();
   }

   @Override
   public Version getVersion() {
      return simplePart.getVersion();
   }

   /**
    * Hash based on PartID only (not array of name/value pairs and their values
    */
   @Override
   public int hashCode() {
      int prime = 31;
      int result = 1;
      // Uses only partID, matching equals; PartID hashes its string form, so parts with the same
      // QVName and instance name hash alike whatever their part numbers.
      result = prime * result + ((partID == null) ? 0 : partID.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requires the exact same class, so a CompoundPart never equals another Part implementation
      // even with an equal PartID.
      if (getClass() != obj.getClass())
         return false;
      Part other = (Part) obj;
      if (partID == null) {
         if (other.getID() != null)
            return false;
      } else if (!partID.equals(other.getID()))
         return false;
      return true;
   }

   @Override
   public int compareTo(Part that) {
      // Orders by QVName, then by instance name, as PartID.compareTo does.
      return this.getID().compareTo(that.getID());
   }

   @Override
   public Capability getCapability(String category, String name, VersionRange range) {
      return getCapability(new QRName(category, name, range));
   }
   
   @Override
   public Requirement getBuilderRequirement() {
      // builderReq is null only when init found a builder-category requirement at index 0, so that
      // requirement is returned instead.
      if (builderReq != null) {
         return builderReq;
      }
      
      return getRequirement(0);
   }
   
   @Override
   public Requirement getRequirement(int index) {
      // Example: with a builder requirement, two simple-part requirements and one extension
      // holding three, index 0 is the builder requirement; index 3 becomes 2 after the shift,
      // passes the simple part (ctr=2) and returns the extension's element 0; index 6 becomes 5,
      // exceeds every source and the exception reports 5.
      int ctr = 0;
      if (builderReq != null) {
         if (index == 0) {
            return builderReq;
         } else {
            index--;
         }
      } 
      if (index < simplePart.getRequirements().size()) {
         return simplePart.getRequirements().get(index);
      } else {
         ctr += simplePart.getRequirements().size();
         for (Extension ext : extensions) {
            if (index < (ctr + ext.getRequirements().size())) {
               return ext.getRequirements().get(index - ctr);
            } else {
               ctr += ext.getRequirements().size();
            }
         }
      }
      throw new ArrayIndexOutOfBoundsException(index);
   }
   
   @Override
   public int getRequirementCount() {
      // Must agree with getRequirement and iterate: one for a builder requirement plus every
      // simple-part and extension requirement.
      int count = (builderReq == null ? 0 : 1);
      
      count += simplePart.getRequirements().size();
      for (Extension ext : extensions) {
         count += ext.getRequirements().size();
      }
      return count;
   }
   
   @Override
   public int getCapabilityCount() {
      // Leaves out the self capability and subtracts one for any named instance. Example: an
      // unnamed instance with two simple-part capabilities and one extension capability gives 3; a
      // named one with the same capabilities gives 2.
      int count = 0;      
      count += simplePart.getCapabilities().size();
      for (Extension ext : extensions) {
         count += ext.getCapabilities().size();
      }
      if (!"".equals(getInstanceName())) {
         count -= 1;
      }
      return count;
   }
   
   @Override
   public Capability getCapability(QRName capQName) {
      
      // Checked first, so a query matching this part's QVName gets the self capability even when
      // an extension or the simple part holds a capability under that name.
      if (capQName.matches(getQVName()))
         return selfCap;
      
      // Extensions are tried oldest first here, the reverse of getAttribute's order, and the first
      // non-null hit wins.
      for (Extension ext : extensions) {
         Capability cap = ext.getCapability(capQName);
         if (cap != null) {
            return cap;
         }
      }
      
      return simplePart.getCapability(capQName);

   }
   
   @Override
   public boolean isVersionSingleton() {
      return simplePart.isVersionSingleton();
   }

   @Override
   public boolean isExtensible() {
      return simplePart.isExtensible();
   }

   @Override
   public boolean isShared() {
      return simplePart.isShared();
   }

   @Override
   public boolean isSingleton() {
      return simplePart.isSingleton();
   }

   @Override
   public String toDetailString() {

      // Requirements and capabilities are printed through iterate, so the self capability appears
      // and capabilities named like this part are omitted; extensions are listed by name only.
      final StringBuilder builder = new StringBuilder();
      final String pad = "  ";

      builder.append("Part: " + getID());
      builder.append(Utils.NL).append(pad).append("Singleton: " + isSingleton());
      builder.append(Utils.NL).append(pad).append("VersionSingleton: " + isVersionSingleton());
      builder.append(Utils.NL).append(pad).append("Extensible: " + isExtensible());
      builder.append(Utils.NL).append(pad).append("attrs: " + getAttrStr());
      builder.append(Utils.NL).append(pad).append("artifacts: " + getArtifacts());
      builder.append(Utils.NL);

      RequirementProcessor rp = new RequirementProcessor() {
         @Override
         public boolean processRequirement(Part part, Requirement req) {
            builder.append("REQ: ").append(req).append(Utils.NL);
            return true;
         }
      };
      iterate(rp);

      CapabilityProcessor cp = new CapabilityProcessor() {
         @Override
         public boolean processCapability(Part part, Capability cap) {
            builder.append("CAP: ").append(cap).append(Utils.NL);
            return true;
         }
      };
      iterate(cp);

      for (QVName extName : extNames) {
         builder.append("EXT: ").append(extName).append(Utils.NL);
      }

      return builder.toString();
   }

   /**
    * Formats the merged attributes, so values follow getAttributes' precedence.
    */
   public String getAttrStr() {
      return TypedProperty.toString(getAttributes());
   }

   /**
    * 
    * NOT null safe
    */
   @Override
   public String toLongString() {

      // trim at the end drops the last line separator.
      final StringBuilder sb = new StringBuilder(128);

      sb.append("Part: ").append(partID).append(Utils.NL);

      RequirementProcessor rp = new RequirementProcessor() {
         @Override
         public boolean processRequirement(Part part, Requirement req) {
            sb.append("REQ: ").append(req.toString("")).append(Utils.NL);
            return true;
         }
      };
      iterate(rp);

      CapabilityProcessor cp = new CapabilityProcessor() {
         @Override
         public boolean processCapability(Part part, Capability cap) {
            sb.append("CAP: ").append(cap.toString("")).append(Utils.NL);
            return true;
         }
      };
      iterate(cp);

      return sb.toString().trim();
   }

   /*
    * Iteration
    */

   /**
    * 
    * iterate requirements over this compound part
    * N.B. this does not <i>learn</i> any matches.
    */
   @Override
   public void iterate(RequirementProcessor rp) {

      // A processor returning false ends the whole walk, not just the current source; this order
      // is the same one getRequirement indexes.
      if (builderReq != null && !rp.processRequirement(this, builderReq)) {
         return;
      }

      if (!processRequirements(rp, simplePart.getRequirements())) {
         return;
      }

      for (Extension e : extensions) {
         if (!processRequirements(rp, e.getRequirements())) {
            return;
         }
      }

   }

   private boolean processRequirements(RequirementProcessor rp, Iterable<Requirement> reqs) {
      for (Requirement r : reqs) {
         if (!rp.processRequirement(this, r)) {
            return false;
         }
      }
      return true;
   }

   /**
    * iterate capabilities on this part.
    * N.B. this does not <i>learn</i> about matches 
    */
   @Override
   public void iterate(CapabilityProcessor cp) {

      // The self capability is offered first on every call, before any stop can occur.
      if (!cp.processCapability(this, selfCap)) {
         return;
      }

      if (!processCapabilities(cp, simplePart.getCapabilities())) {
         return;
      }

      for (Extension e : extensions) {
         if (!processCapabilities(cp, e.getCapabilities())) {
            return;
         }
      }
   }

   private boolean processCapabilities(CapabilityProcessor cp, Iterable<Capability> caps) {
      for (Capability c : caps) {
         // capabilities named like this part are covered by the self capability
         if (c.getQVName().equals(getQVName()) ||
               cp.processCapability(this, c)) {
            // Skipped same-named capabilities never stop the walk; only a false from the processor
            // does.
            continue;
         } else {
            return false;
         }
      }
      return true;
   }

   @Override
   public String toString() {
      // QVName, plus '#' and the instance name when that name is non-empty.
      return partID.toString();
   }

   @Override
   public String toShortString() {
      return partID.toShortString();
   }

   @Override
   public Extension getInstanceExtension() {
      // Null whenever init received no instance extension, as for the unnamed-instance
      // constructors.
      return instanceExt;
   }
}
