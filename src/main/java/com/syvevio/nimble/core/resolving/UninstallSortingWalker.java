/*
 * Orders groups for removal so that each group is listed only after every group that uses it. Each
 * round emits the groups that have no remaining clients and strips them from the others' client
 * sets. Groups whose clients include a pinned group, starting with EXTERNAL_GROUP, are pinned in
 * turn and never emitted.
 */
package com.syvevio.nimble.core.resolving;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class UninstallSortingWalker extends LoopDetectingWalker {

	public List<PartLoop> sort() {
		List<PartLoop> sorted = new ArrayList<PartLoop>();
		
		Set<Group> groups = new TreeSet<Group>(ID_COMPARATOR);
		groups.addAll(getGroups());
		
		Set<Group> pinned = new TreeSet<Group>(ID_COMPARATOR);
		pinned.add(EXTERNAL_GROUP);

		for(Group g : groups) {
			g.calculateClientGroups();
		}
		
		while(!groups.isEmpty()) {
			Set<Group> rootGroups = new TreeSet<Group>(ID_COMPARATOR);
			Set<Group> newPinned = new TreeSet<Group>(ID_COMPARATOR);
			
			for(Group g : groups) {
				if(g.getClientGroups().isEmpty()) {
					rootGroups.add(g);
					sorted.add(g);
				} else if (!Collections.disjoint(pinned, g.getClientGroups())) {
					newPinned.add(g);
				}
			}
			
			// Pinned groups leave the working set but stay in other groups' client sets, so their
			// pinning spreads to the groups they use in later rounds.
			groups.removeAll(newPinned);
			pinned.addAll(newPinned);
			groups.removeAll(rootGroups);
			
			for(Group g : groups) {
				for(Group root : rootGroups) {
					g.removeClientGroup(root);
				}
			}
			
		}
		return sorted;
	}

}
