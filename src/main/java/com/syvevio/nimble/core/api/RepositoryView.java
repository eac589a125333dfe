package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * Extends PolicyStore, so every view also answers the extension, option and narrowing policy
 * queries.
 */
public interface RepositoryView extends PolicyStore {

    boolean isEmpty();

	List<Part> getParts();

	List<Extension> getExtensions();

	List<Capability> getCapabilities(QName capQName);

	List<Part> findMatchingParts(Requirement requirement);

	List<Extension> findMatchingExtension(Requirement requirement);
	
	List<Part> getPartsWithCapability(QVName capQVName);

	/**
	 * Returns each part paired with the capability that matched, so callers can see which
	 * capability satisfied the requirement.
	 */
	List<Pair<Part, Capability>> getPartCapsMatching(Requirement requirement);

	List<Pair<Extension, Capability>> getExtCapsMatching(Requirement requirement);

	List<Extension> getExtensionsWithCapability(QVName capQVName);

	List<Part> getPartsNamed(QName partName);

	Map<QVName, QRName> getExtensionPolicies();

	void listPolicies(PrintStream out);

	Extension getExtensionNamed(QVName extQVName);
	
	List<Extension> getExtensions(QVName partName) ;

	/**
	 * Return the QualifiedVersionedName for this repository. This must be unique.  
	 * If two sites have repositories of the same name (but reference different URIs) 
	 * the one with the higher version should take preference in during resolution.
	 * @return the QualifiedVersionedName for this repository.
	 */
	QVName getName();
	
	Part getPart(PartID pid);
}
