/*
 * Keeps a dependency graph of parts as links from a part's requirement to the part and capability
 * that satisfies it, layered over a parent graph that lookups also consult. Adding a link records
 * it in a stack and in forward and reverse maps, and raises a per-part reference count; sponsors
 * raise the same count, so a part stays while any link or sponsor holds it. A part's first
 * reference indexes it by ID and indexes each of its capabilities by qualified name, and a count
 * falling to zero removes both. findMatchingCapabilities searches that name index after the
 * parent's, and the client and closure walks start from a locally indexed part. Every public
 * method synchronizes on one shared monitor object.
 */
package com.syvevio.nimble.core.graph;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.RequirementProcessor;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SimpleGraph implements PartGraph {

	/**
	 * Orders capability matches by capability version, highest first, and falls back to discovery
	 * order so equal versions keep the order in which they were found.
	 */
	static class NumberedMatch implements Comparable<NumberedMatch> {
		private static final long serialVersionUID = 1L;
		private int ctr;
		private Pair<Part, Capability> pc;

		public NumberedMatch(int ctr, Pair<Part, Capability> pc) {
			this.ctr = ctr;
			this.pc = pc;
		}

		public int getCtr() {
			return ctr;
		}

		public Pair<Part, Capability> getPc() {
			return pc;
		}

		@Override
		public int compareTo(NumberedMatch o) {
			int capCmp = pc.getS().getVersion().compareTo(o.pc.getS().getVersion());
			if (capCmp != 0) {
				// Negated so that higher versions sort first.
				return -capCmp;
			}
			// Example: version 2 found at counter 1, version 1 at counter 0, version 2 at counter
			// 2 sort as counter 1, counter 2, counter 0.
			return ctr - o.ctr;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ctr;
			result = prime * result + ((pc == null) ? 0 : pc.hashCode());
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
			NumberedMatch other = (NumberedMatch) obj;
			if (ctr != other.ctr)
				return false;
			if (pc == null) {
				if (other.pc != null)
					return false;
			} else if (!pc.equals(other.pc))
				return false;
			return true;
		}
	}

	/** The reference count for this Part */
	private Map<Part, Integer>																partRefs			= new TreeMap<Part, Integer>();

	/** Stack of links ensuring a consistent removal order */
	protected final List<Link>																linkStack			= new ArrayList<Link>();
	/** Map of name to capabilities */
	private final LinkedListMultimap<QName, Pair<Part, Capability>>							nameToCapabilities	= LinkedListMultimap
			.create();
	/** Get part from part ID */
	private final Map<PartID, Part> idToPart = new TreeMap<>();
	/** Get sponsors from part ID */
	private final ListMultimap<PartID, String> partToSponsors = LinkedListMultimap.create();
	/** Map of requirement to capability, for fast navigation */
	protected final Map<Pair<Part, Requirement>, Pair<Part, Capability>>					reqToCap			= new HashMap<Pair<Part, Requirement>, Pair<Part, Capability>>();
	/** Reverse map of capability to requirement, for fast traversal */
	protected final SetMultimap<Pair<Part, Capability>, Pair<Part, Requirement>>			capToReqs			= HashMultimap
			.create();

	/**
	 * Never null after construction; a null parent is replaced by EMPTY_GRAPH.
	 */
	private final PartGraph parentGraph;

	/**
	 * The parent graph object when there is a real parent, otherwise this graph, so a child and
	 * its parent synchronize on the same monitor.
	 */
	private Object lock;
	
	public SimpleGraph(PartGraph parentGraph) {
		if ((parentGraph == null) || (parentGraph == EMPTY_GRAPH)) {
			lock = this;
			this.parentGraph = EMPTY_GRAPH;
		} else {
			this.parentGraph = parentGraph;
			lock = parentGraph;
		}
		
	}

	@Override
	public Part getPart(PartID pid) {
		synchronized (lock) {
			// The constructor never leaves parentGraph null, so the parent is always asked first
			// and its part wins over a local one with the same ID.
			if (hasParent()) {
				Part p = parentGraph.getPart(pid);
				if (p != null) {
					return p;
				}
			}

			return idToPart.get(pid);
		}
	}

	private boolean hasParent() {
		if (parentGraph != null)
			return true;
		return false;
	}

	@Override
	public PartID getPartID(int partNo) {
		synchronized (lock) {
			if (hasParent()) {
				PartID pid = parentGraph.getPartID(partNo);
				if (pid != null) {
					return pid;
				}
			}

			// Linear scan of local IDs in the TreeMap's sorted order, returning the first with the
			// given number.
			for (PartID pid : idToPart.keySet()) {
				if (pid.getPartNo() == partNo) {
					return pid;
				}
			}

			return null;
		}
	}

	@Override
	public void addLinks(List<Link> links) {
		synchronized (lock) {
			// The TreeSet puts the links in their natural order and drops duplicates under that
			// ordering before they are added.
			for (Link link : new TreeSet<Link>(links)) {
				addLink(link);
			}
		}
	}

	@Override
	public Link addLink(Part reqPart, Requirement requirement, Part capPart, Capability capability) {
		synchronized (lock) {
			Link link = new Link(reqPart, requirement, capPart, capability);
			addLink(link);
			return link;
		}
	}

	@Override
	public void sponsorPart(Part part, String sponsorID) {
		synchronized (lock) {
			// Only a sponsor not yet recorded raises the count, so repeating the same sponsor ID
			// holds the part just once.
			if (addSponsor(part, sponsorID))
				incPartCount(part);
		}
	}
	
	@Override
	public void unsponsorPart(Part part, String sponsorID) {
		synchronized (lock) {
			// The count is lowered only when the sponsor was actually registered.
			if (removeSponsor(part, sponsorID))
				decPartCount(part);
		}
	}
	
	@Override
	public boolean isSponsored(Part part) {
		synchronized (lock) {
			return !getSponsors(part).isEmpty();
		}
	}
	
	@Override
	public Set<String> getSponsors(Part part) {
		synchronized (lock) {
			// Sorted union of local sponsors and those the parent chain reports.
			TreeSet<String> sponsors = new TreeSet<String>(partToSponsors.get(part.getID()));
			sponsors.addAll(parentGraph.getSponsors(part));
			return sponsors;
		}
	}
	
	/**
	 * Add a link to the Graph
	 */
	private void addLink(Link link) {
		synchronized (lock) {
			// Links already present here or in any ancestor are skipped, so their parts are never
			// counted twice.
			if (getLinks(true).contains(link))
				return;

			Pair<Part, Requirement> req = link.getRequirement();
			Pair<Part, Capability> cap = link.getCapability();
			linkStack.add(link);
			// One capability per requirement; a later link for the same requirement replaces the
			// earlier map entry.
			reqToCap.put(req, cap);
			capToReqs.put(cap, req);

			// The null part is artificial, so don't count it!
			if (!link.isCapabilityNull())
				incPartCount(link.getCapability().getF());
			
			// The requirement's part is always counted, even when the capability is the null one.
			incPartCount(link.getRequirement().getF());
		}
	}

	@Override
	public boolean removeLink(Link link) {
		// Check we can safely remove
		synchronized (lock) {
			Pair<Part, Capability> pc = link.getCapability();
			Pair<Part, Requirement> pr = link.getRequirement();

			// Only links held in this graph's own stack can be removed; parent links return false.
			if (pc == null)
				return false;

			if (!linkStack.contains(link))
				return false;

			linkStack.remove(link);
			reqToCap.remove(pr);
			capToReqs.remove(pc, pr);

			// decrement the ref count of the Part providing the Capability
			if (!link.isCapabilityNull())
				decPartCount(pc.getF());

			// decrement the ref count of the Part providing the Requirement
			decPartCount(pr.getF());
			
			// The decrements mirror the increments made in addLink.
			return true;
		}
	}

	/**
	 * Adds a sponsor as to why this part needs to be in this graph
	 * 
	 * @param part
	 * @param sponsorID
	 * @return true if the sponsor was not already registered for the part
	 */
	private boolean addSponsor(Part part, String sponsorID) {
		synchronized (lock) {
			PartID pid = part.getID();
			List<String> sids = partToSponsors.get(pid);
			// Returns true only for a sponsor ID new to this part, which the caller uses to decide
			// whether to count it.
			boolean newSponsor = !sids.contains(sponsorID);
			if (newSponsor) {
				partToSponsors.put(pid, sponsorID);
			}
			return newSponsor;
		}
	}
	
	private boolean removeSponsor(Part part, String sponsorID) {
		synchronized (lock) {
			PartID pid = part.getID();
			// True only if the sponsor was present and was removed.
			return partToSponsors.get(pid).remove(sponsorID);
		}
	}

	private int incPartCount(Part part) {
		synchronized (lock) {
			// partRefs is a TreeMap, so parts must be comparable with one another.
			Integer count = partRefs.get(part);

			int newCount;
			if (count == null) {
				// First reference
				newCount = 1;
				// A first reference makes the part findable by ID and by its capabilities' names.
				indexPart(part);
			} else {
				newCount = count + 1;
			}
			partRefs.put(part, newCount);
			return newCount;
		}
	}

	private int decPartCount(Part part) {
		synchronized (lock) {
			// Precondition: the part must currently have a count. The entry is put back only when
			// nonzero, so a count of 1 becomes 0, the entry stays removed and the part is
			// unindexed.
			Integer count = partRefs.remove(part);
			int newCount = count - 1;
			if (newCount != 0) {
				partRefs.put(part, newCount);
			} else {
				unindexPart(part);
			}

			return newCount;
		}
	}

	private void indexPart(Part part) {

		CapabilityProcessor cp = new CapabilityProcessor() {
			@Override
			public boolean processCapability(Part part, Capability cap) {
				// Several capabilities sharing a name are kept in insertion order.
				nameToCapabilities.put(cap.getQName(), Pair.pair(part, cap));
				return true;
			}
		};
		idToPart.put(part.getID(), part);

		synchronized (lock) {
			part.iterate(cp);
		}
	}

	private void unindexPart(final Part part) {
		CapabilityProcessor cp = new CapabilityProcessor() {
			@Override
			public boolean processCapability(Part part, Capability cap) {
				// Uses the part passed by iterate, not the outer parameter, which it shadows.
				nameToCapabilities.remove(cap.getQName(), Pair.pair(part, cap));
				return true;
			}
		};
		
		synchronized (lock) {
			part.iterate(cp);
		}

		idToPart.remove(part.getID());
	}

	@Override
	public Set<Part> getParts(boolean includeParents) {
		synchronized (lock) {
			// A sorted copy, so callers cannot change the reference counts through it.
			TreeSet<Part> parts = new TreeSet<Part>(partRefs.keySet());
			synchronized (lock) {
				if (includeParents) {
					parts.addAll(parentGraph.getParts(true));
				}
			}

			return Collections.unmodifiableSet(parts);
		}
	}

	@Override
	public Set<Part> getClients(Part part) {
		synchronized (lock) {
			return getClients(part.getID());
		}
	}

	@Override
	public Set<Part> getClients(PartID id) {
		synchronized (lock) {
			// The start part is looked up only among locally indexed parts; any other ID gives an
			// empty set.
			Part startPart = idToPart.get(id);
			
			if (startPart == null) {
				return Collections.emptySet();
			}
			
			GraphClosingWalker gcw = new GraphClosingWalker();
			// Differs from closeDependecyGraph only in the last flag passed to the harness.
			GraphWalkingHarness harness = new GraphWalkingHarness(gcw, startPart, this, true, false);
			harness.walk();
	
			return gcw.getParts();
		}
	}

	@Override
	public List<Link> getLinks(boolean includeParent) {
		
		synchronized (lock) {
			List<Link> links;
			if (includeParent) {
				// Parent links, recursively, come before this graph's links, which stay in
				// insertion order.
				links = new ArrayList<Link>(getParent().getLinks(true));
				links.addAll(linkStack);
			} else {
				links = new ArrayList<Link>(linkStack);
			}
	
			return links;
		}
	}

	@Override
	public Pair<Part, Capability> navigate(Pair<Part, Requirement> req) {
		synchronized (lock) {
			// A local mapping overrides the parent's for the same requirement.
			Pair<Part, Capability> cap = reqToCap.get(req);
			if (cap == null)
				cap = parentGraph.navigate(req);
			return cap;
		}
	}

	@Override
	public Set<Pair<Part, Requirement>> reverseNavigate(Pair<Part, Capability> cap) {
		synchronized (lock) {
			// Union of requirements bound here and in the parent chain.
			Set<Pair<Part, Requirement>> selfReqs = capToReqs.get(cap);
			Set<Pair<Part, Requirement>> parentReqs = parentGraph.reverseNavigate(cap);
			Set<Pair<Part, Requirement>> reqs = new HashSet<Pair<Part, Requirement>>(selfReqs);
			reqs.addAll(parentReqs);
			return reqs;
		}
	}

	@Override
	public PartGraph getParent() {
		return parentGraph;
	}

	@Override
	public boolean containsPart(Part part) {
		synchronized (lock) {
			return partRefs.keySet().contains(part) || parentGraph.containsPart(part);
		}
	}

	@Override
	public boolean containsOtherInstance(Part part) {
		synchronized (lock) {
			for (Part gp : partRefs.keySet()) {
				// Another instance means the same QVName but a part that is not equal to the given
				// one.
				if (gp.getQVName()
						.equals(part.getQVName()) && !gp.equals(part)) {
					return true;
				}
			}

			return parentGraph.containsOtherInstance(part);
		}
	}

	@Override
	public void removeLinks(Part part) {
		synchronized (lock) {
			// Links are collected first and removed afterwards, so the maps are not altered while
			// the part is being iterated; the TreeSet also drops duplicates.
			final TreeSet<Link> linksToRemove = new TreeSet<Link>();
			CapabilityProcessor cp = new CapabilityProcessor() {
				@Override
				public boolean processCapability(Part part, Capability cap) {
					Pair<Part, Capability> pcPair = Pair.pair(part, cap);
					// Includes requirements bound in parent graphs; removeLink returns false for
					// links not in this graph's stack.
					Set<Pair<Part, Requirement>> reqs = reverseNavigate(pcPair);

					for (Pair<Part, Requirement> req : reqs) {
						linksToRemove.add(new Link(req, pcPair));
					}
					return true;
				}
			};
			part.iterate(cp);

			RequirementProcessor rp = new RequirementProcessor() {
				@Override
				public boolean processRequirement(Part part, Requirement req) {
					Pair<Part, Requirement> prPair = Pair.pair(part, req);
					Pair<Part, Capability> cap = navigate(prPair);

					linksToRemove.add(new Link(prPair, cap));
					return true;
				}
			};
			part.iterate(rp);

			for (Link link : linksToRemove) {
				removeLink(link);
			}
		}
	}

	private void addMatch(List<Pair<Part, Capability>> matches, Pair<Part, Capability> pc) {
		// Linear duplicate check, keeping the first occurrence's position.
		if (!matches.contains(pc))
			matches.add(pc);
	}

	@Override
	public List<Pair<Part, Capability>> findMatchingCapabilities(Requirement req, Map<String, Object> partAttrs) {
		List<Pair<Part, Capability>> matches = new ArrayList<Pair<Part, Capability>>();

		QName reqQName = req.getQName();

		synchronized (lock) {
			// Parent matches are gathered first, so they come ahead of local ones among equal
			// versions.
			for (Pair<Part, Capability> cap : parentGraph.findMatchingCapabilities(req, null)) {
				addMatch(matches, cap);
			}

			// Only capabilities indexed under the requirement's exact name are tested against it.
			for (Pair<Part, Capability> cap : nameToCapabilities.get(reqQName)) {
				if (req.matches(cap.getS())) {
					addMatch(matches, cap);
				}
			}
		}

		// Numbering each match before sorting keeps discovery order among equal versions, such as
		// a parent match ahead of a local one.
		if (!matches.isEmpty()) {
			List<NumberedMatch> nmatches = new ArrayList<NumberedMatch>(matches.size());
			int ctr = 0;
			for (Pair<Part, Capability> match : matches) {
				nmatches.add(new NumberedMatch(ctr, match));
				ctr ++;
			}

			Collections.sort(nmatches);

			List<Pair<Part, Capability>> smatches = new ArrayList<>(matches.size());
			for (NumberedMatch nm : nmatches) {
				smatches.add(nm.pc);
			}

			matches = smatches;
		}

		return matches;
	}

	@Override
	public Set<Part> closeDependecyGraph(Part part) {
		return closeDependecyGraph(part.getID());
	}

	@Override
	public Set<Part> closeDependecyGraph(PartID id) {
		synchronized (lock) {
			// As in getClients, only a locally indexed part can start the walk.
			Part startPart = idToPart.get(id);
			
			if (startPart == null) {
				return Collections.emptySet();
			}
			
			GraphClosingWalker gcw = new GraphClosingWalker();
			GraphWalkingHarness harness = new GraphWalkingHarness(gcw, startPart, this, true, true);
			harness.walk();
	
			return gcw.getParts();
		}
	}
}
