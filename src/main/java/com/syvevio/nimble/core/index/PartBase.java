package com.syvevio.nimble.core.index;

import com.syvevio.nimble.core.api.Repository;
import com.syvevio.nimble.core.api.RepositoryStore;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CompoundPart;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An implementation of a part index that uses the built in
 * hierarchical repository structure.
 *
 */
public class PartBase implements PartIndex {

	private Repository defaultRepository;
	/**
	 * Constructing a PartBase starts the view's GC thread.
	 */
	private CompoundRepositoryView compoundRepo = new CompoundRepositoryView();

	public PartBase() {
		QVName repoName = new QVName("nimble.repository", "policy", Version.DEFAULT_VERSION);
		defaultRepository = new RepositoryImpl(repoName, URI.create("urn:partbase"));
		// The non-null sponsor keeps the default repository out of GC.
		compoundRepo.addRepository(defaultRepository, "partbase");
	}

	public Repository getDefaultRepository() {
		return defaultRepository;
	}


	public RepositoryStore getRepositoryStore() {
		return compoundRepo;
	}

	public CompoundRepositoryView getRepositoryView() {
		return compoundRepo;
	}

	/**
	 * Finds all parts that match the given requirement
	 * @param req logical description of that which is required
	 * @return list of pairs, capabilities associated with a part that satisfies the requirement 
	 */
	@Override
	public List<Pair<Part, Capability>> findMatchingCapabilities(Requirement req, Map<String, Object> extraAttrs) {
		List<Pair<Part, Capability>> matchingCaps = new ArrayList<>();
		List<Pair<Part, Capability>> extMatches = new ArrayList<>();

		// create all parts whose capabilities directly match
		for (Pair<Part, Capability> pc : compoundRepo.getPartCapsMatching(req)) {
			Part repoPart = pc.getF();
			Part graphPart;
			// A null instance name fails this test and takes the base-part lookup.
			if ("".equals(repoPart.getInstanceName())) {
				// a part without an instance name is used as its own base part
				graphPart = new CompoundPart(repoPart, extraAttrs);
			} else {
				Part baseRepoPart = compoundRepo.getPart(new PartID(repoPart.getQVName()));
				// A missing base part skips this match with a message instead of failing the
				// query.
				if (baseRepoPart == null) {
					System.err.println("unable to resolve base part for " + repoPart);
					continue;
				}
				graphPart = new CompoundPart(baseRepoPart, repoPart, extraAttrs);
			}

			List<Extension> builtInExtensions = getBuiltInExtensions(graphPart);
			// Null means one of the part's built-in extension names is in no repository, and the
			// match is skipped.
			if (builtInExtensions == null) {
				System.err.println("unable to resolve built in extension for " + graphPart);
				continue;
			}
			graphPart.addExtensions(builtInExtensions);

			// Enabled extensions are looked up by the repository part's name, not the compound
			// part's.
			List<Extension> policyExtensions = getEnabledExtensions(repoPart.getQVName());
			graphPart.addExtensions(policyExtensions);


			matchingCaps.add(Pair.pair(graphPart, pc.getS()));
		}

		// add all matching parts that match due to matching extensions.
		for (Pair<Extension, Capability> ec : compoundRepo.getExtCapsMatching(req)) {
			Extension extension = ec.getF();
			// Only the exact string true marks a self capability.
			boolean isSelfCap = "true".equals(ec.getS().getAttributes().getAttrs().get("selfcap"));

			List<Part> parts = compoundRepo.getPartsNamed(extension.getTargetQRName().getQName());
			for (Part repoPart : parts) {
				List<Extension> extensions = getEnabledExtensions(repoPart.getQVName());

				// Non-self matches require the extension to be enabled for this part by policy.
				if (!isSelfCap && !extensions.contains(extension)) {
					continue; // ignore
				}
				// need to create a new part from the repo part, carrying its
				// enabled extensions and, if it's self cap, this extension too
				Part graphPart = new CompoundPart(repoPart, extraAttrs);

				// The list is fresh from getEnabledExtensions, so adding here affects only this
				// part.
				if (isSelfCap) {
					extensions.add(extension);
				}

				graphPart.addExtensions(extensions);

				Pair<Part, Capability> gp = Pair.pair(graphPart, ec.getS());
				// Skips pairs equal to a direct match or an earlier extension match; direct
				// matches stay first in the result.
				if (!matchingCaps.contains(gp) && !extMatches.contains(gp)) {
					extMatches.add(gp);
				}
			}
		}

		matchingCaps.addAll(extMatches);

		return matchingCaps;
	}

	/**
	 * Returns null if any named extension is missing, and an empty list if the part names none.
	 */
	private List<Extension> getBuiltInExtensions(Part repoPart) {
		List<Extension> exts = new ArrayList<>();
		for (QVName extName : repoPart.getExtNames()) {
			Extension ext = compoundRepo.getExtensionNamed(extName);
			if (ext == null) {
				return null;
			}
			exts.add(ext);
		}
		return exts;
	}

	public List<Extension> getEnabledExtensions(QVName partQVName) {
		List<Extension> exts = new ArrayList<>();
		for (Extension ext : compoundRepo.getExtensions(partQVName)) {
			boolean enabled = compoundRepo.isEnabled(ext, partQVName);
			if (enabled) {
				exts.add(ext);
			}
		}
		return exts;
	}

}
