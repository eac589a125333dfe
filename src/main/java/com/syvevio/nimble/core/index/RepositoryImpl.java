/*
 * Keeps an in-memory index of parts and extensions, looked up by ID, by name, by capability
 * name-version and by target matcher, plus extension-enabling policies and delegated option and
 * narrowing policy stores. addEntry sends each entry to addPart, addExtension or
 * addExtensionPolicy, which fill the maps under a single lock, and the lookup methods read them
 * under that same lock. Extension policies map an extension's name-version to a target matcher;
 * isEnabled consults them, and clearing a policy also drops an extension whose "synthetic"
 * attribute is Boolean.TRUE. Equality and hashing rest only on the repository name.
 */
package com.syvevio.nimble.core.index;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;
import com.syvevio.nimble.core.api.Repository;
import com.syvevio.nimble.core.policy.NarrowingPolicyStoreImpl;
import com.syvevio.nimble.core.policy.OptionPolicy;
import com.syvevio.nimble.core.policy.OptionPolicyStoreImpl;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.ExtensionPolicy;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;

import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class RepositoryImpl implements Repository {
	private final QVName name;
	/**
	 * Monitor for the index maps and the extension policy map; the option and narrowing stores are
	 * reached through their own objects.
	 */
	private final Object lock = new Object();
	private OptionPolicyStoreImpl optionStore = new OptionPolicyStoreImpl();
	private NarrowingPolicyStoreImpl narrowingStore = new NarrowingPolicyStoreImpl();
	
	/**
	 * Keyed by the extension's target matcher and kept in insertion order, so getExtensions
	 * returns extensions in the order they were added.
	 */
	private final ListMultimap<QRName, Extension> partNameToExtensions = LinkedListMultimap.create();
	private final ListMultimap<QName, Part> nameToParts = LinkedListMultimap.create();
	private final Map<PartID, Part> idToPart = new TreeMap<PartID, Part>();
	private final Map<QVName, Extension> nameVersionToExtension = new TreeMap<QVName, Extension>();
	/**
	 * TreeMultimap keeps keys and values sorted and set-like, so a part is held once under each
	 * capability name-version it offers.
	 */
	private final SetMultimap<QVName, Part> capabilityToParts = TreeMultimap.create();
	private final SetMultimap<QVName, Extension> capabilityToExtensions = TreeMultimap.create();
	private final SetMultimap<QName, Capability> nameToCapabilities = TreeMultimap.create();
	/**
	 * Presence of an extension's name-version here is what isEnabled checks; one target per
	 * extension.
	 */
	private final Map<QVName, QRName> extToTarget = new HashMap<QVName, QRName>();
	private URI baseURI;
	
	public RepositoryImpl(final String name, final URI baseURI){
		// The category is fixed to "nimble.repository" with the default version, so only the plain
		// name varies between such repositories.
		this.name = new QVName("nimble.repository", name, Version.DEFAULT_VERSION);
		this.baseURI = baseURI;
	}

	public RepositoryImpl(final QVName name, final URI baseURI){
		// Any other category is replaced while name and version are kept, so two names differing
		// only in category give equal repositories.
		if ("nimble.repository".equals(name.getCategory())){
			this.name = name;
		}
		else {
			this.name = new QVName("nimble.repository", name.getName(), name.getVersion());			
		}
		this.baseURI = baseURI;
	}

	@Override
	public QVName getName() {
		return this.name;
	}

	@Override
	public URI getBaseURI(){return baseURI;}

	@Override
	public boolean isEmpty() {
		// Empty only when there are no parts, extensions, extension policies, option policies or
		// narrowing policies.
		if (idToPart.isEmpty() && 
				nameVersionToExtension.isEmpty() &&
				optionStore.isEmpty() &&
				narrowingStore.isEmpty() &&
				extToTarget.isEmpty()){
			return true;
		}
		return false;
	}

	@Override
	public List<Part> getParts() {
		synchronized(lock){
			List<Part> parts = new ArrayList<Part>(idToPart.values());
			// Sorted by the parts' own ordering rather than by PartID, which is the order idToPart
			// keeps.
			Collections.sort(parts);
			return parts;
		}
	}
	
	@Override
	public List<Extension> getExtensions() {
		synchronized(lock){
			List<Extension> exts = new ArrayList<Extension>(nameVersionToExtension.values());
			Collections.sort(exts);
			return exts;
		}
	}

	@Override
	public List<Capability> getCapabilities(QName Name) {
		synchronized(lock){
			return new ArrayList<Capability>(nameToCapabilities.get(Name));
		}
	}

	@Override
	public void addEntries(Collection<RepositoryEntry> entries) {
		// Each entry takes the lock separately, so another thread can see a batch half added; an
		// entry that throws leaves the earlier ones in place.
		for (RepositoryEntry entry : entries){
			addEntry(entry);
		}		
	}

	@Override
	public void addEntry(RepositoryEntry entry) {
		if (entry instanceof Part){
			addPart((Part) entry);
		}
		else if (entry instanceof Extension){
			addExtension((Extension) entry);
		}
		else if (entry instanceof ExtensionPolicy){
			ExtensionPolicy policy = (ExtensionPolicy) entry;
			addExtensionPolicy(policy.getTargetQRN(), policy.getExtQVN());
		}
		else {
			// A null entry or any type other than the three handled ones lands here.
			throw new RuntimeException("Unhandled IndexEntry type: " + (entry == null ? null : entry.getClass().getName()));
		}
	}

	@Override
	public void addPart(final Part part){
		synchronized(lock){
			// A second part with the same ID replaces the first in idToPart.
			idToPart.put(part.getID(), part);
			// LinkedListMultimap allows duplicate values, so remove-then-put moves an equal part
			// to the end instead of listing it twice; adding P twice leaves [P].
			nameToParts.remove(part.getQVName().getQName(), part);
			nameToParts.put(part.getQVName().getQName(), part);
			
			CapabilityProcessor cp = new CapabilityProcessor(){
				@Override
				public boolean processCapability(Part part, Capability cap) {
					// An equal value already in a TreeMultimap would not be replaced by put, so
					// removing first makes the newest instance the one stored.
					capabilityToParts.remove(cap.getQVName(), part);
					capabilityToParts.put(cap.getQVName(), part);
					nameToCapabilities.remove(cap.getQName(), cap);
					nameToCapabilities.put(cap.getQName(), cap);
					return true;
				}
			};
			
			part.iterate(cp);
		}
	}
	
	@Override
	public Part getPart(PartID pid) {
		synchronized(lock){
			return idToPart.get(pid);
		}
	}
	
	@Override
	public void addExtension(Extension extension){
		synchronized(lock){
			// An extension equal to one already indexed is ignored outright, so the first instance
			// and its capabilities stay in place.
			if (partNameToExtensions.containsValue(extension)){
				return;
			}
			partNameToExtensions.remove(extension.getTargetQRName(), extension);
			partNameToExtensions.put(extension.getTargetQRName(), extension);
			nameVersionToExtension.put(extension.getQVName(), extension);

			for (Capability cap : extension.getCapabilities()){
				capabilityToExtensions.remove(cap.getQVName(), extension);
				capabilityToExtensions.put(cap.getQVName(), extension);
				nameToCapabilities.remove(cap.getQName(), cap);
				nameToCapabilities.put(cap.getQName(), cap);
			}
		}
	}
	
	/**
	 * Runs only from the policy-clearing methods, which already hold the lock.
	 */
	private void removeExtension(Extension ext) {
		partNameToExtensions.remove(ext.getTargetQRName(), ext);
		nameVersionToExtension.remove(ext.getQVName());
		for (Capability cap : ext.getCapabilities()){
			capabilityToExtensions.remove(cap.getQVName(), ext);
			nameToCapabilities.remove(cap.getQName(), cap);
		}
	}

	@Override
	public void addExtensionPolicy(QRName target, QVName extNameVersion){
		synchronized(lock){
			// A second policy for the same extension replaces its target.
			extToTarget.put(extNameVersion, target);
		}
		
	}
	
	@Override
	public void clearExtensionPolicies() {
		synchronized(lock){
			// Loops over a copy of the keys because entries are removed inside the loop, which
			// would break iteration over the HashMap's own key set.
			for (QVName item : new HashSet<QVName>(extToTarget.keySet())){
				extToTarget.remove(item);
				
				Extension rext = nameVersionToExtension.get(item);
				// Only a Boolean.TRUE attribute counts, so a string "true" does not; other
				// extensions stay indexed and merely lose their policy.
				if (rext != null && Boolean.TRUE.equals(rext.getAttributes().get("synthetic"))){
					removeExtension(rext);
				}
			}
		}
	}
	
	@Override
	public void clearExtensionPolicies(QRName matcher) {
		synchronized(lock){
			// Keys are gathered first and removed in a second pass so the entry set is not changed
			// while it is being iterated.
			HashSet<QVName> togo = new HashSet<QVName>();
			
			for (Map.Entry<QVName, QRName> extPolicy : extToTarget.entrySet()){
				// Only the target's QName is tested, so the version part of the target matcher
				// plays no role in choosing what to clear.
				if (matcher.matches(extPolicy.getValue().getQName())){
					togo.add(extPolicy.getKey());
				}
			}
			for (QVName item : togo){
				extToTarget.remove(item);
				Extension rext = nameVersionToExtension.get(item);
				if (rext != null && Boolean.TRUE.equals(rext.getAttributes().get("synthetic"))){
					removeExtension(rext);
				}
			}
		}
	}


	@Override
	public void listPolicies(PrintStream out) {
		// A copy, so the printing below runs without holding the lock.
		Map<QVName, QRName> policies = getExtensionPolicies();
		if (policies.isEmpty() && optionStore.isEmpty() && narrowingStore.isEmpty()){
			return;
		}
		out.println("REPO: " + name.getName());
		if (!policies.isEmpty()){
			out.println("EXTENSIONS");
			for (Map.Entry<QVName, QRName> policy : policies.entrySet()){
				// Printed as target -> extension.
				out.println(policy.getValue().toShortString() + " -> " + policy.getKey().toShortString());
			}
		}
		
		if (!optionStore.isEmpty()){
			out.println("OPTIONS:");
			optionStore.list(out);
		}
		if (!narrowingStore.isEmpty()){
			out.println("NARROWING:");
			narrowingStore.list(out);
		}
	}


	public void clearOptionPolicies() {
		optionStore.clear();
	}


	public void clearRequirementNarrowingPolicies() {
		narrowingStore.clear();
	}
	
	@Override
	public List<Part> getPartsWithCapability(QVName capNameVersion) {
		synchronized(lock){
			return new ArrayList<Part>(capabilityToParts.get(capNameVersion));
		}
		
	}
	
	@Override
	public List<Extension> getExtensionsWithCapability(QVName capNameVersion){
		synchronized(lock){
			return new ArrayList<Extension>(capabilityToExtensions.get(capNameVersion));
		}
	}

	@Override
	public List<Part> getPartsNamed(QName Name) {
		synchronized(lock){
			return new ArrayList<Part>(nameToParts.get(Name));
		}
	}
	
	@Override
	public Extension getExtensionNamed(QVName extNameVersion) {
		synchronized(lock){
			return nameVersionToExtension.get(extNameVersion);
		}
	}

	@Override
	public List<Extension> getExtensions(QVName partName) {
		synchronized(lock){
			List<Extension> exts = new ArrayList<Extension>();
			// Every target matcher is tested against the part name, and the extensions of all
			// matching keys are joined in key insertion order.
			for (QRName matcher : partNameToExtensions.keySet()){
				if (matcher.matches(partName)){
					exts.addAll(partNameToExtensions.get(matcher));
				}
			}
			return exts;
		}
	}
	
	@Override
	public List<Pair<Part,Capability>> getPartCapsMatching(Requirement req){
		synchronized(lock){
			List<Pair<Part,Capability>> partCaps = new ArrayList<Pair<Part,Capability>>();
			// values() yields a part once for each capability it is indexed under, so each part
			// is visited once through a set.
			for (Part p : new TreeSet<Part>(capabilityToParts.values())){
				p.iterate(new CapabilityProcessor(){
					@Override
					public boolean processCapability(Part part, Capability cap) {
						// Every capability of each part is tested, not only the one it was indexed
						// under, so a part can contribute several pairs.
						if (req.matches(cap)){
							partCaps.add(Pair.pair(part, cap));
						}
						return true;
					}
				});
			}
			return partCaps;
		}
	}

	@Override
	public List<Pair<Extension,Capability>> getExtCapsMatching(Requirement req){
		synchronized(lock){
			List<Pair<Extension,Capability>> extCaps= new ArrayList<Pair<Extension,Capability>>();
			// values() repeats an extension once for each indexed capability, so the contains
			// check keeps each matching pair once; an extension with three capabilities is visited
			// three times.
			for (Extension p : capabilityToExtensions.values()){
				for (Capability cap : p.getCapabilities()){
					cap.getName().equals("org.apache.tomcat");
					if (req.matches(cap)){
						Pair<Extension,Capability> pa = Pair.pair(p, cap);
						if (!extCaps.contains(pa))
							extCaps.add(pa);
					}
				}
			}
			return extCaps;
		}
	}

	@Override
	public boolean isEnabled(Extension extension, QVName qvName) {
		QRName matcher;
		synchronized(lock){
			// Only the map read is locked; the match runs outside it. With no policy for the
			// extension the answer is false.
			matcher = extToTarget.get(extension.getQVName());
		}
		return matcher == null ? false : matcher.matches(qvName);
	}

	@Override
	public Map<QVName, QRName> getExtensionPolicies() {
		synchronized(lock){
			// Returned as a copy so callers can iterate it without the lock.
			return new HashMap<QVName, QRName>(extToTarget);
		}
	}
	
	@Override
	public void addOptionPolicy(QRName partMatcher, QRName reqRange, OptionPolicy policy){
		optionStore.addPolicy(partMatcher, reqRange, policy);
	}

	@Override
	public OptionPolicy getOptionPolicy(Pair<Part, Requirement> pr) {
		return optionStore.getOptionPolicy(pr);
	}

	@Override
	public Requirement narrow(Requirement req) {
		return narrowingStore.narrow(req);
	}

	@Override
	public void addNarrowingPolicy(QRName reqMatcher, VersionRange range) {
		narrowingStore.addNarrowingPolicy(reqMatcher, range);
	}

	@Override
	public void clearPolicies() {
		// Extension policies go first, which also removes synthetic extensions; the option and
		// narrowing stores are then emptied.
		clearExtensionPolicies();
		optionStore.clear();
		narrowingStore.clear();
	}

	@Override
	public Object clone() {
		synchronized(lock){
			// The name already has the repository category, so the constructor keeps it; parts and
			// extensions are re-added by reference, so the clone shares those objects.
			RepositoryImpl clone = new RepositoryImpl(name,baseURI);
			for (Part part : idToPart.values()){
				clone.addPart(part);
			}
			for (Extension ext : nameVersionToExtension.values()){
				clone.addExtension(ext);
			}
			clone.extToTarget.putAll(extToTarget);
			clone.optionStore.addAll(optionStore);
			clone.narrowingStore.addAll(narrowingStore);
			return clone;
		}
	}

	@Override
	public List<Part> findMatchingParts(Requirement req){
		synchronized(lock){
			TreeSet<Part> matches = new TreeSet<Part>();
			
			// Capability keys are first filtered by the requirement's name range, then the part's
			// own capability for that name-version is checked in full; the TreeSet removes parts
			// found through several capabilities and sorts the result.
			for (QVName capName : capabilityToParts.keySet()){
				if (req.getQRName().matches(capName)){
					for (Part part : capabilityToParts.get(capName)){
						Capability cap = part.getCapability(capName.asRange());
						if (req.matches(cap)){
							matches.add(part);
						}
					}
				}
			}
			return new ArrayList<Part>(matches);
		}
	}

	@Override
	public List<Extension> findMatchingExtension(Requirement req){
		synchronized(lock){
			TreeSet<Extension> matches = new TreeSet<Extension>();
			
			// Same two-step match as findMatchingParts, applied to the extension index.
			for (QVName capName : capabilityToExtensions.keySet()){
				if (req.getQRName().matches(capName)){
					for (Extension ext : capabilityToExtensions.get(capName)){
						Capability cap = ext.getCapability(capName.asRange());
						if (req.matches(cap)){
							matches.add(ext);
						}
					}
				}
			}
			return new ArrayList<Extension>(matches);
		}
	}

	
	@Override
	public void shutdown() {
		// NADA
	}
	
	@Override
	public int hashCode() {
		// Only the name is hashed, matching equals; the base URI and contents are ignored.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		RepositoryImpl other = (RepositoryImpl) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}	
	
	@Override
	public String toString() {
		return name.toShortString();
	}
	
}
