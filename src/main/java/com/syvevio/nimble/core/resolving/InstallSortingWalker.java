/*
 * Orders groups so that each comes after the groups it requires. It first computes each group's
 * required set, then repeatedly takes every group whose set is empty, appending them in
 * ID_COMPARATOR order. It then strips those groups from the remaining groups' sets.
 */
package com.syvevio.nimble.core.resolving;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InstallSortingWalker extends LoopDetectingWalker {

	public List<PartLoop> sort() {

		List<PartLoop> sorted = new ArrayList<PartLoop>();

		Set<Group> groups = new TreeSet<Group>(ID_COMPARATOR);
		groups.addAll(getGroups());

		for(Group g : groups)
			g.calculateRequiredGroups();

		// Each pass removes one layer of groups whose requirements are already placed.
		while(!groups.isEmpty()) {
			Set<Group> leafGroups = new TreeSet<Group>(ID_COMPARATOR);

			for(Group g : groups) {
				Set<Group> required = g.getRequiredGroups();
				if(required.isEmpty()) {
					leafGroups.add(g);
					sorted.add(g);
				}
			}
			// Remaining groups drop the placed leaves, which may empty their required sets for the
			// next pass.
			groups.removeAll(leafGroups);
			for(Group g : groups) {
				for(Group leaf : leafGroups) {
					g.removeRequiredGroup(leaf);
				}
			}
		}
		return sorted;
	}

}
