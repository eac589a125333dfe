/*
 * Contract for an extension that contributes attributes, requirements, capabilities and artifacts
 * to a part; CompoundPart merges its attributes and requirements into its own and asks it for
 * capabilities before its simple part.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.net.URI;
import java.util.List;
import java.util.Map;

public interface Extension extends RepositoryEntry, Comparable<Extension>, Site {

   @Override
   QVName getQVName();

   String getCategory();

   String getName();

   Version getVersion();

   QRName getTargetQRName();

   Map<String, Object> getAttributes();

   Object getAttribute(String name);

   List<Capability> getCapabilities();

   Capability getCapability(QRName name);

   List<Requirement> getRequirements();

   Map<String, URI> getArtifactNameToURI();
}
