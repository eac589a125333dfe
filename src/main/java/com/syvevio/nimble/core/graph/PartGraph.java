/*
 * Declares a graph of parts joined by requirement-to-capability links, with per-part sponsors, a
 * parent graph and navigation in both directions, on top of PartIndex lookups. EMPTY_GRAPH is one
 * shared immutable instance. Adding links or parts throws UnsupportedOperationException, removals
 * and sponsor changes do nothing, and queries answer empty, false or null.
 */
package com.syvevio.nimble.core.graph;

import com.syvevio.nimble.core.index.PartIndex;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PartGraph extends PartIndex {

	/**
	 * It holds no state, so every user sees the same empty answers.
	 */
	PartGraph EMPTY_GRAPH= new EmptyPartGraph();

	Link addLink(Part reqpart, Requirement r, Part cpart, Capability cap);
	
	void addLinks(List<Link> links);
	
	void sponsorPart(Part part, String sponsorID);
	
	void unsponsorPart(Part part, String sponsorID);
	
	boolean isSponsored(Part part);
	
	Set<String> getSponsors(Part part);
	
	boolean removeLink(Link link);
	
	Set<Part> getParts(boolean inherit);
	
	List<Link> getLinks(boolean inherit);
	
	/**
	 * GraphWalkingHarness calls isNull on the returned pair's capability, so an unresolved
	 * requirement comes back as a pair, not as null.
	 */
	Pair<Part,Capability> navigate(Pair<Part,Requirement> req);
	
	Set<Pair<Part,Requirement>> reverseNavigate(Pair<Part,Capability> cap);

	boolean containsPart(Part part);

	boolean containsOtherInstance(Part part);
	
	Set<Part> getClients(Part part);
	
	Set<Part> getClients(PartID pid);
	
	Set<Part> closeDependecyGraph(Part part);
	
	Set<Part> closeDependecyGraph(PartID id);
	
	Part getPart(PartID pid);

	PartID getPartID(int partNo);

	void removeLinks(Part part);

	/**
	 * GraphWalkingHarness checks containment in the parent to decide whether a part may be
	 * entered.
	 */
	PartGraph getParent();
	
	static class EmptyPartGraph implements PartGraph {

		@Override
		public Link addLink(Part reqpart, Requirement r, Part cpart,
				Capability cap) {
			throw new UnsupportedOperationException("attempt to add link to immutable empty graph");
		}

		@Override
		public void addLinks(List<Link> links) {
			throw new UnsupportedOperationException("attempt to add links to immutable empty graph");
		}

		@Override
		public Pair<Part, Capability> navigate(Pair<Part, Requirement> req) {
			
			// An unresolved answer: no part, paired with Capability.NULL_CAPABILITY rather than
			// null, so callers can still call methods on the capability.
			return Pair.pair(null, Capability.NULL_CAPABILITY);
		}

		@Override
		public boolean removeLink(Link link) {
			return false;
		}

		@Override
		public Set<com.syvevio.nimble.core.types.Part> getParts(
				boolean inherit) {
			return Collections.emptySet();
		}

		@Override
		public List<Link> getLinks(boolean includeparent) {
			return Collections.emptyList();
		}


	
		@Override
		public PartGraph getParent() {
			// The empty graph is its own parent and contains no parts, so the parent chain ends
			// here and no part counts as inherited.
			return this;
		}

		@Override
		public Set<Pair<Part, Requirement>> reverseNavigate(
				Pair<Part, Capability> cap) {
			return Collections.emptySet();
		}

		
		@Override
		public void removeLinks(Part part) {
		}
		
		@Override
		public List<Pair<Part, Capability>> findMatchingCapabilities(
				Requirement req, Map<String, Object> partAttrs) {
			return Collections.emptyList();
		}
		

		@Override
		public boolean containsPart(Part part) {
			return false;
		}

		public void addPart(Part part) {
			// Rejected like addLink, keeping the shared instance empty.
			throw new UnsupportedOperationException("attempt to add part to immutable empty graph");
		}

		@Override
		public Set<Part> closeDependecyGraph(Part part) {
			return Collections.emptySet();
		}

		@Override
		public Set<Part> closeDependecyGraph(PartID id) {
			return Collections.emptySet();
		}

		@Override
		public boolean isSponsored(Part part) {
			return false;
		}

		@Override
		public void sponsorPart(Part part, String sponsorID) {
		}

		@Override
		public void unsponsorPart(Part part, String sponsorID) {
		}

		@Override
		public Set<String> getSponsors(Part part) {
			return Collections.emptySet();
		}
		
		@Override
		public Set<Part> getClients(PartID pid) {
			return Collections.emptySet();
		}

		@Override
		public Set<Part> getClients(Part part) {
			return Collections.emptySet();
		}
		
		public List<Part> findMatchingRules(Requirement req) {
			return Collections.emptyList();
		}

		@Override
		public Part getPart(PartID pid) {
			return null;
		}

		@Override
		public PartID getPartID(int partNo) {
			return null;
		}

		@Override
		public boolean containsOtherInstance(Part part) {
			return false;
		}
		
		
	}
}
