/*
 * Contract for a part: identity, flags, extensions, merged attributes, indexed requirements,
 * capabilities, artifacts and processor-driven iteration. In CompoundPart, getRequirement accepts
 * indexes from 0 to getRequirementCount minus one, in the order iterate visits requirements, and a
 * processor returning false stops the iteration.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Part extends Comparable<Part>, RepositoryEntry, Site {

   public static final boolean SINGLETON_DEFAULT = true;
   public static final boolean VERSION_SINGLETON_DEFAULT = false;
   public static final boolean EXTENSIBLE_DEFAULT = true;

   public abstract PartID getID();

   @Override
   public abstract QVName getQVName();

   public abstract String getCategory();

   public abstract String getName();

   public abstract Version getVersion();

   
   
   public abstract String getInstanceName();

   boolean isVersionSingleton();

   boolean isShared();

   boolean isSingleton();
   
   boolean isExtensible();

   
   
   List<QVName> getExtNames();

   void addExtension(Extension ext);

   void addExtensions(List<Extension> exts);

   Map<String, Object> getAttributes();

   Object getAttribute(String name);

   
   
   
   /**
    * In CompoundPart this is the synthesized builder requirement, or requirement 0 when none was
    * needed.
    */
   Requirement getBuilderRequirement();
   
   Requirement getRequirement(int index);
   
   int getRequirementCount();
   
   int getCapabilityCount();
   
   Capability getCapability(QRName capQName);
   
   Capability getCapability(String category, String name, VersionRange range);
   

   
   
   List<Requirement> getUsedRequirements(Capability cap);

   List<Capability> getUsingCapabilites(Requirement req);

   Map<String, URI> getArtifacts();

   URI getURIForArtifact(String name);

   Set<String> getArtifactNames();

   
   
   
   public void iterate(RequirementProcessor rp);
   
   public void iterate(CapabilityProcessor cp);

   
   
   
   @Override
   public int hashCode();

   public int compareTo(Part that);
   
   @Override
   public boolean equals(Object obj);

   public String toShortString();

   public String toLongString();

   public String toDetailString();
   
   
   
   
   /**
    * In CompoundPart, the extension holding a named instance's own requirements, capabilities and
    * attributes, or null.
    */
   Extension getInstanceExtension();
   
}
