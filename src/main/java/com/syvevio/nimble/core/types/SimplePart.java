/*
 * Implements Part from fixed inputs supplied once at construction: a versioned name, requirements,
 * capabilities, attributes and artifact URIs. The constructor copies the lists, drops duplicate
 * capabilities, indexes capabilities in a map sorted by versioned name, and wraps attributes and
 * artifacts in read-only views. Lookups scan that index. The iterate methods hand each requirement
 * or capability to a processor until the processor returns false, and toDetailString builds its
 * report through these callbacks. Adding an extension throws, and extension queries return an
 * empty list or null. Equality, hashing and ordering depend only on the part ID.
 */
package com.syvevio.nimble.core.types;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.TypedProperty;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class SimplePart implements Part, Serializable {

    private static final long serialVersionUID = 1L;

    private PartID partID;
    private List<Requirement> requirements;
    private List<Capability> capabilities;
    /**
     * Sorted by versioned name and read-only after construction; getCapability scans it in this
     * order.
     */
    private Map<QVName,Capability> nameToCapability;
    /**
     * getUsingCapabilites and getUsedRequirements read these multimaps directly, and an
     * ArrayListMultimap returns an empty list, not null, for a key it does not hold.
     */
    private ListMultimap<Requirement,Capability> requirementToUsingCapabilities = ArrayListMultimap.create();
    private ListMultimap<Capability,Requirement> capabilityToUsedRequirements = ArrayListMultimap.create();
    private Map<String,Object> attributes;
    private Map<String,URI> artifactNameToURI;
    private Set<String> artifactNames;
    private boolean versionSingleton;
    private final boolean singleton;
    private final boolean extensible;
    
    
    public SimplePart(QVName qvName,
                      List<Requirement> _requirements,
                      List<Capability> _capabilities, 
                      Map<String,Object> attributes,
                      Map<String,URI> artifactNameToURI,
                      boolean versionSingleton,
                      boolean singleton,
                      boolean extensible) {
        this.partID = new PartID(qvName);
        // The copy keeps the caller's order, which matters because getBuilderRequirement treats
        // index 0 as special.
        this.requirements = new ArrayList<Requirement>(_requirements);
        this.capabilities = new ArrayList<Capability>();
        // Removes duplicates by Capability.equals, keeping the first occurrence and the original
        // order. Each contains call is a linear scan.
        for (Capability cap : _capabilities) {
            if(!capabilities.contains(cap))
                capabilities.add(cap);
        }
        // If two unequal capabilities share a versioned name, the later one replaces the earlier
        // one in this index, but both stay in the capabilities list.
        TreeMap<QVName,Capability> nameToCapability = new TreeMap<QVName,Capability>();
        for (Capability cap : this.capabilities) {
            nameToCapability.put(cap.getQVName(), cap);
        }
        this.nameToCapability = Collections.unmodifiableMap(nameToCapability); 
        // These calls wrap the caller's maps without copying them, so later changes to the
        // caller's maps show through, and a null map throws a NullPointerException. artifactNames,
        // in contrast, is a separate copy of the keys.
        this.attributes =  Collections.unmodifiableMap(attributes); 
        this.artifactNameToURI = Collections.unmodifiableMap(artifactNameToURI); 
        this.artifactNames = Collections.unmodifiableSet(new HashSet<String>(artifactNameToURI.keySet())); 
        this.versionSingleton = versionSingleton;
        this.singleton = singleton;
        this.extensible = extensible;
    }
    
    @Override
    public PartID getID() {
        return partID;
    }
    
    @Override
    public QVName getQVName() {
        return partID.getQVName();
    }

    @Override
    public String getName() {
        return partID.getName();
    }

    @Override
    public Version getVersion() {
        return partID.getVersion();
    }

    @Override
    public String getCategory() {
        return partID.getCategory();
    }

    @Override
    public String getInstanceName() {
        return "";
    }

    public List<Capability> getCapabilities() {
        return capabilities;
    }

    @Override
    public boolean isSingleton() {
        return singleton;
    }
    
    @Override
    public boolean isVersionSingleton() {
        return versionSingleton;
    }

    @Override
    public boolean isShared() {
        return false;
    }

    @Override
    public List<QVName> getExtNames() {
        return Collections.emptyList();
    }

    @Override
    public void addExtension(Extension ext) {
        throw new IllegalStateException("simple parts can't be extended");
    }

    @Override
    public void addExtensions(List<Extension> exts) {
        throw new IllegalStateException("simple parts can't be extended");
    }

    /**
     * Uses partID alone, matching equals, so every other field is ignored.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((partID == null) ? 0 : partID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The class check above has passed, and only the part ID is compared.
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
        return this.getID().compareTo(that.getID());
    }


    @Override
    public Map<String, Object> getAttributes() {
        return attributes ;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    

    public boolean isExtensible() {
        return extensible;
    }
    
    public List<Requirement> getRequirements() {
        return requirements;
    }
    
    @Override
    public Set<String> getArtifactNames() {
        return artifactNames;
    }
    
    @Override
    public Map<String, URI> getArtifacts() {
        return artifactNameToURI;
    }
    
    @Override
    public URI getURIForArtifact(String name) {
        return artifactNameToURI.get(name);
    }
    
    @Override
    public Capability getCapability(QRName capName) {
        // a name matching the part itself yields no capability
        if(capName.matches(getQVName())) {
            return null;
        }
        // Returns the first capability, in versioned-name order, whose name satisfies capName, or
        // null if none does.
        for(Map.Entry<QVName,Capability> entry : nameToCapability.entrySet()) {
            if(capName.matches(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    @Override
    public Capability getCapability(String category, String name, VersionRange range) {
        return getCapability(new QRName(category,name,range));
    }
    
    @Override
    public Requirement getBuilderRequirement() {
        // Throws IndexOutOfBoundsException when the part has no requirements.
        return requirements.get(0);
    }
    
    @Override
    public int getRequirementCount() {
        return requirements.size();
    }
    
    @Override
    public int getCapabilityCount() {
        return capabilities.size();
    }
    
    @Override
    public String toShortString() {
        return getID().toShortString();
    }
    
    @Override
    public List<Requirement> getUsedRequirements(Capability cap) {
        return capabilityToUsedRequirements.get(cap);
    }

    @Override
    public List<Capability> getUsingCapabilites(Requirement req) {
        return requirementToUsingCapabilities.get(req);
    }

    /**
     * Visits requirements in list order and stops at the first one for which the processor returns
     * false.
     */
    @Override 
    public void iterate(RequirementProcessor rp) {
        for(Requirement r : requirements) {
            if(!rp.processRequirement(this, r)) {
                break;
            }
        }
    }
    
    @Override
    public void iterate(CapabilityProcessor cp) {
        for (Capability c : capabilities) {
            // A capability named the same as the part itself is skipped, in the same way that
            // getCapability refuses the part's own name.
            if (!c.getQVName().equals(getQVName())) {
                if (!cp.processCapability(this, c)) {
                    break;
                }
            }
        }
    }
    
    @Override
    public String toLongString() {
        return getID().toString();
    }
    
    /**
     * Produces a header line with the part's name, then indented lines for the singleton flags,
     * extensibility, attributes and artifacts. After that comes one REQ line per requirement and
     * one CAP line per capability other than the part's own. EXT lines would follow, but
     * getExtNames is always empty here.
     */
    @Override
    public String toDetailString() {
        final String pad = "  ";
        final StringBuilder builder = new StringBuilder();
        builder.append("Rule: " + getQVName());
        builder.append(Utils.NL).append(pad).append("Singleton: " + isSingleton());
        builder.append(Utils.NL).append(pad).append("VersionSingleton: " + isVersionSingleton());
        builder.append(Utils.NL).append(pad).append("Extensible: " + isExtensible());
        builder.append(Utils.NL).append(pad).append("attrs: " + getAttrStr());
        builder.append(Utils.NL).append(pad).append("artifacts: " + getArtifacts());
        builder.append(Utils.NL);
        RequirementProcessor rp = new RequirementProcessor() {
            @Override
            public boolean processRequirement(Part part, Requirement req) {
                builder.append("REQ: " + req + req.getFilter() + Utils.NL);
                return true;
            }
        };
        iterate(rp);
        CapabilityProcessor cp = new CapabilityProcessor() {
            @Override
            public boolean processCapability(Part part, Capability cap) {
                builder.append("CAP: "   + cap + cap.getAttributes().getAttrs() + Utils.NL);
                return true;
            }
        };
        iterate(cp);
        for (QVName extName : getExtNames()) {
            builder.append("EXT: " + extName.toShortString() + Utils.NL);
        }
        return builder.toString();
    }
    
    public String getAttrStr() {
        return TypedProperty.toString(attributes);
    }

    public Requirement getRequirement(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getRequirementCount() minus
        // 1.
        return requirements.get(index);
    }
    
    @Override
    public Extension getInstanceExtension() {
        return null; // SimpleParts can't be extended
    }

}
