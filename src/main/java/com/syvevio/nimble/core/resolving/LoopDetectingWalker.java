/*
 * Groups the parts of a graph walk so that parts on a common cycle share one group, then works out
 * which groups each group requires and which groups are its clients. The walk callbacks keep a
 * path stack of the parts in progress, and each started part gets a one-part group. Reaching a
 * processed part merges the groups from that part's position up to the top of the path into a new
 * group. finishedWalk reorders group members. setGraph must be called before
 * calculateRequiredGroups or calculateClientGroups, which read the graph and the part-to-group
 * map.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.graph.GraphWalker;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.RequirementProcessor;
import com.syvevio.types.criteria.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LoopDetectingWalker implements GraphWalker {
	
	/**
	 * Orders parts by the sequence in which add was called, latest first, since compare returns
	 * indexOf(rhs) - indexOf(lhs): with A, B, C added, a sort gives C, B, A. A part never added
	 * has index -1 and sorts after every added part.
	 */
	static class OrderedPartsComparator implements Comparator<Part> {
		private final List<Part> orderedParts = new ArrayList<Part>();

		@Override
		public int compare(Part lhs, Part rhs) {
			return -(orderedParts.indexOf(lhs) - orderedParts.indexOf(rhs));
		}
		
		public void add(Part p) {
			orderedParts.add(p);
		}
	}
	
	/**
	 * Orders groups by ascending id, so the TreeSets built on it treat two groups with the same id
	 * as one; that is how EXTERNAL_GROUP, with id -1, is found and removed from them.
	 */
	static final Comparator<Group> ID_COMPARATOR = new Comparator<Group>() {
		@Override
		public int compare(Group lhs, Group rhs) {
			return lhs.id() - rhs.id();
		}			
	};
	
	/**
	 * Shared by every externally sponsored part; its id of -1 cannot meet a counter id, because
	 * those start at 1.
	 */
	protected static final Group EXTERNAL_GROUP = new ExternalGroup();
	
	private int groupCounter = 0;
	private final OrderedPartsComparator orderedPartsComparator = new OrderedPartsComparator();
	/**
	 * Parts started but not yet finished, bottom first; reachedProcessedPart scans it to find the
	 * cycle.
	 */
	private final List<Part> path = new ArrayList<Part>();
	/**
	 * TreeMap with no comparator, so parts are kept in their natural ordering; migrate repoints
	 * entries at the merged group.
	 */
	private final Map<Part, Group> partToGroup = new TreeMap<Part, Group>();
	private final Set<Group> groups = new TreeSet<Group>(ID_COMPARATOR);
	private PartGraph partGraph;
	
	@Override
	public void setGraph(PartGraph partGraph) {
		this.partGraph = partGraph;
	}
	
	@Override
	public void startProcessingPart(Part part) {
		orderedPartsComparator.add(part);
		path.add(part);
		Group group = new StandardGroup(++groupCounter, part);
		partToGroup.put(part, group);
		groups.add(group);
	}
	
	@Override
	public void finishProcessingPart(Part part) {
		// List.remove(Object) drops the first equal entry; the part keeps its partToGroup entry,
		// so a later reach from elsewhere still finds its group.
		path.remove(part);
	}
	
	@Override
	public void reachedProcessedPart(Part part) {
		// -1 when the reached part has already finished and left the path.
		final int index = path.indexOf(part);
		final Group loopGroup = partToGroup.get(part);
		boolean migrating = false;
		TreeSet<Group> migrants = new TreeSet<Group>(ID_COMPARATOR);
		// An index at the top of the path means the part reached itself, which needs no merge.
		// Otherwise the path entries from the first one in the reached part's group up to the top
		// form the cycle, if any path entry is in that group.
		if (index != path.size() - 1) {
			//We are a loop
			for (int j = 0; j < path.size(); j++) {
				Part currentPart = path.get(j);
				Group currentGroup = partToGroup.get(currentPart);
				// migrating latches true at the first path entry in the reached part's group, so
				// that entry and every entry above it is collected. Example: path A, B, C in
				// groups 1, 2, 3 and C reaches B gives index 1, loopGroup 2 and migrants {2, 3},
				// and B and C move into new group 4 while groups 2 and 3 are dropped.
				migrating = migrating || loopGroup.equals(currentGroup);
				if(migrating) {
					migrants.add(currentGroup);
				}				
			}
			// A finished part outside the path's groups closes no cycle, so no group is made.
			if (migrants.isEmpty()) {
				return;
			}
			Group newGroup = new StandardGroup(++groupCounter);
			groups.add(newGroup);
			for(Group migrant : migrants) {
				migrate(migrant, newGroup);
			}
		}
	}
	
	@Override
	public void finishedWalk() {
		for(Group g : groups) {
			if(g instanceof StandardGroup) {
				StandardGroup sg = (StandardGroup)g;
				// Sorts in place, latest-started first; getParts re-sorts the same list by part
				// number, so this order holds only until getParts is next called.
				Collections.sort(sg.parts, orderedPartsComparator);	
			}			
		}
	}

	
	/**
	 * addPart skips parts already present, so folding several groups into one makes no duplicates;
	 * the old group leaves the live set.
	 */
	private void migrate(Group oldGroup, Group newGroup) {
		for(Part part : oldGroup.getParts()) {
			newGroup.addPart(part);
			partToGroup.put(part, newGroup);
		}
		groups.remove(oldGroup);
	}
	
	/**
	 * Returns the live set itself, so callers see later merges.
	 */
	protected Set<Group> getGroups() {
		return groups;
	}
	
	/**
	 * Inner class, so each group reads the enclosing walker's partGraph and partToGroup; equality
	 * and hashing use only the id.
	 */
	class StandardGroup implements Group {
		private ArrayList<Part> parts = new ArrayList<Part>();
		private TreeSet<Group> requiredGroups = new TreeSet<Group>(ID_COMPARATOR);
		private TreeSet<Group> clientGroups = new TreeSet<Group>(ID_COMPARATOR);
		private int id = Integer.MIN_VALUE;
		
		
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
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
			StandardGroup other = (StandardGroup) obj;
			if (id != other.id)
				return false;
			return true;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			for(Part part : parts) {
				sb.append(part).append(", ");
			}
			return sb.toString();
		}
		public StandardGroup(int id) {
			this.id = id;
		}
		public StandardGroup(int id, Part part) {
			this(id);
			addPart(part);
		}

		
		@Override
		public void addPart(Part part) {
			final boolean contains = parts.contains(part);
			if (!contains) {
				parts.add(part);
			}
		}

		@Override
		public Set<Group> getRequiredGroups() {
			return requiredGroups;
		}
		
		@Override
		public Set<Group> getClientGroups() {
			return clientGroups;
		}
		
		@Override
		public List<Part> getParts() {
			Collections.sort(parts, new Comparator<Part>() {
				@Override
				public int compare(Part o1, Part o2) {
					return o2.getID().getPartNo() - o1.getID().getPartNo();
				}
			});
			return parts;
		}
		
		@Override
		public boolean removeRequiredGroup(Group g) {
			return requiredGroups.remove(g);
		}
		
		@Override
		public boolean removeClientGroup(Group g) {
			return clientGroups.remove(g);
		}
				
		@Override
		public void calculateRequiredGroups() {
			requiredGroups.clear();
			RequirementProcessor rp = new RequirementProcessor() {				
				@Override
				public boolean processRequirement(Part p, Requirement req) {
					Pair<Part, Capability> cap = partGraph.navigate(Pair.pair(p, req));
					if (!cap.getS().isNull()) {
						Group reqGrp = getGroupForPart(cap.getF());
						if (!requiredGroups.contains(reqGrp)) {
							requiredGroups.add(reqGrp);
						}
					}
					return true;
				}
			};
			for (Part p : parts) {
				p.iterate(rp);
			}			
			requiredGroups.remove(this);
			requiredGroups.remove(EXTERNAL_GROUP);
		}

		@Override
		public void calculateClientGroups() {
			CapabilityProcessor cp = new CapabilityProcessor() {
				@Override
				public boolean processCapability(Part part, Capability cap) {
					Set<Pair<Part, Requirement>> reqs = partGraph.reverseNavigate(Pair.pair(part, cap));
					for (Pair<Part, Requirement> req : reqs) {
						Group grp = getGroupForPart(req.getF());
						clientGroups.add(grp);
					}
					return true;
				}
			};
			clientGroups.clear();
			for (Part p : parts) {
				if (partGraph.isSponsored(p)) {
					clientGroups.add(EXTERNAL_GROUP);
				}
				p.iterate(cp);
			}			
			clientGroups.remove(this);
		}
		
		private Group getGroupForPart(Part part) {
			//Externally sponsored parts all map to the shared external group
			//rather than to a group of their own.
			Group g;
			if(partGraph.isSponsored(part)) {
				g = EXTERNAL_GROUP;
			} else {
				g = partToGroup.get(part);
			}
			if(g==null) {
				//Likely an externally sponsored part
				g = EXTERNAL_GROUP;
			}
			return g;
		}	
		
		@Override
		public int id() {
			return id;
		}
	}

	
	/**
	 * External Group - hides the 'special' behaviour of externally
	 * sponsored parts. Such parts are in their own group
	 * and this group is the same for all such sponsored
	 * parts. This class implements an empty group to
	 * use as a representation of this group.
	 */
	private static class ExternalGroup implements Group {
		@Override
		public boolean equals(Object that) {
			// Every ExternalGroup equals every other, in line with the fixed hash code.
			return (that instanceof ExternalGroup);
		}

		@Override
		public int hashCode() {
			return Integer.MIN_VALUE;
		}
	
		@Override
		public void addPart(Part part) {
			
		}

		@Override
		public void calculateRequiredGroups() {
			
		}

		@Override
		public void calculateClientGroups() {
			
		}

		@Override
		public List<Part> getParts() {
			// Keeps no parts: getParts and both group-set getters return null.
			return null;
		}

		@Override
		public Set<Group> getRequiredGroups() {
			return null;
		}
		
		@Override
		public Set<Group> getClientGroups() {
			return null;
		}

		@Override
		public boolean removeRequiredGroup(Group g) {
			return false;
		}

		@Override
		public boolean removeClientGroup(Group g) {
			return false;
		}
		
		@Override
		public String toString() {
			return "EXTERNAL_GROUP";
		}
		
		@Override
		public int id() {
			return -1;
		}
	}
}
