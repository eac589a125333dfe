package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Part;

import java.util.List;
import java.util.Set;

/**
 * This is intended to be a set of related {@link Part}s. A given group should
 * start and stop in a given order with respect to other {@link Group}s but might
 * internally be started 'eagerly' and stopped more 'lazily'. 
 * 
 */
public interface Group extends PartLoop {

	/**
	 * @return the group's number.
	 */
	int id();

	/**
	 * Add a {@link Part} to the end of the {@link List} of {@link Part} maintained by this {@link Group}.
	 * @param part
	 */
	void addPart(Part part);

	/**
	 * @return a {@link Set} containing all of the {@link Group}s that must be started before this {@link Group}. That is,
	 * if the set is empty then this {@link Group} can be started.
	 */
	Set<Group> getRequiredGroups();
	
	/**
	 * @return a {@link Set} containing all of the {@link Group}s that include a {@link Part} that has a {@link Matcher} that requires the {@link Capability}
	 * of one or more of the {@link Part}s found in this {@link Group}.
	 */
	Set<Group> getClientGroups(); 

	/**
	 * Get the {@link List} of {@link Part}s included in this {@link Group}
	 * @return
	 */
	@Override
	List<Part> getParts();
	
	/**
	 * Remove a specific {@link Group} from the set of {@link Group}s that must be resolved before this {@link Group} can be.
	 * @param group
	 */
	public boolean removeRequiredGroup(Group group);
	
	/**
	 * Remove a specific {@link Group} from the set of {@link Group}s that requires {@link Capability}s from this {@link Group}
	 * before it can itself be used.
	 * @param group
	 */
	public boolean removeClientGroup(Group group);
	
	/**
	 * Calculate the set of required {@link Group}s.
	 */
	public void calculateRequiredGroups();
	
	/**
	 * Calculate the set of client {@link Group}s.
	 */
	public void calculateClientGroups();
	
}
