/*
 * Resolves a requirement by depth-first backtracking search. Each candidate from the top-level
 * matcher becomes a root part proposal whose requirements are worked through one at a time, each
 * trying candidate capabilities in turn and descending recursively into new parts. Accepted links
 * go into the shared part graph and onto a trace. When a requirement runs out of candidates, its
 * part is blacklisted and the trace is unwound, removing links, back past where that part entered.
 * On success the graph is walked from the root part into an install-ordered resolution.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.api.InstallException;
import com.syvevio.nimble.core.api.Resolution;
import com.syvevio.nimble.core.api.Resolver;
import com.syvevio.nimble.core.graph.Link;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *         <p>
 *         Not for Inheritance, non thread-safe - do not share
 *         </p>
 */
public class ResolverImpl implements Resolver {

    /**
     * The notifier sends to these in list order; the constructor swaps a null argument for an
     * empty list.
     */
    private List<ResolutionListener> listeners = new ArrayList<ResolutionListener>();
    /**
     * Each one is consulted for every candidate capability; a null argument becomes an empty list,
     * leaving just the singleton rule.
     */
    private List<ResolutionConstraint> constraints = new ArrayList<ResolutionConstraint>();
    private ResolutionContext ctx;
    /**
     * Matches along the current search path in acceptance order: pushed on descent and on optional
     * or link-back matches, popped only while backtracking.
     */
    private List<Match> trace = new ArrayList<Match>(256);
    /**
     * Parts whose requirement ran out of candidates; nothing here removes entries, so a
     * blacklisted part stays excluded for later candidates and later tryResolve calls on this
     * instance.
     */
    private Set<Part> blacklist = new HashSet<Part>(128);
    /**
     * Trace index of the first entry for the most recently blacklisted part, or Integer.MAX_VALUE
     * when no unwinding is pending.
     */
    private int blacklistedElementIndex = Integer.MAX_VALUE;

    private Notifier notifier = new Notifier();


    public ResolverImpl(ResolutionContext ctx, List<ResolutionListener> listeners, List<ResolutionConstraint> constraints) {
        this.listeners = listeners != null ? listeners : Collections.emptyList();
        this.constraints = constraints != null ? constraints : Collections.emptyList();
        this.ctx = ctx;
    }

    @Override
    public Resolution tryResolve(Requirement req, Map<String, Object> partAttrs) throws InstallException {
        notifier.requirementStarted(null, req);
        ConcreteRequirementResolver resolver = new ConcreteRequirementResolver(req, partAttrs, null, ctx);

        Resolution res = findMatch(resolver);
        if (res == null) {
            notifier.requirementUnmatched(null, req);
            throw new InstallException(req, "resolution failed");
        }
        notifier.requirementMatched(null, req, null);
        return res;
    }


    /**
     * Takes candidates in the matcher's order and recurses once per failed one, so stack depth
     * grows with the number of failures; the first non-null resolution is returned.
     */
    private Resolution findMatch(RequirementMatcher matcher) {

        Match match = matcher.nextMatch();
        if (match == null) {
            return null;
        }

        Resolution res = tryMatch(match);

        if (res == null) {
            return findMatch(matcher);
        } else {
            return res;
        }
    }

    private Resolution tryMatch(Match match) {

        // An optional proposal at the top level yields no resolution; its match is still appended
        // to the trace and findMatch moves to the next candidate.
        ProposedPart node = match.getProposal();
        if (node instanceof OptionalMatcher) {
            trace.add(match);
            return null;
        }
        Part part = match.getPart();
        if (part != null) {
            // The same singleton rule that constraintsSatisfied applies to children, applied here
            // to the root candidate with a reason for listeners.
            if (part.isSingleton() && this.ctx.getGraph().containsOtherInstance(part)) {
                notifier.partRejected(part, "singleton constraint violation");
                return null;
            }
        }
        ProposedPart startNode = new PartMatcher(part, null, this.ctx);
        Match startMatch = new Match(startNode, null);
        // an unwind marker left by a failed earlier candidate must not cut this search short
        this.blacklistedElementIndex = Integer.MAX_VALUE;
        boolean success = trySolution(startMatch);
        if (success) {
        	ResolutionSorter sorter = new ResolutionSorter(part, ctx);
        	Resolution resolution = sorter.sort();
            resolution.setInitialPart(part);
            return resolution;
        }

        return null;


    }

    /**
     * Only part proposals arrive here, because optional and link-back nodes go to
     * requirementsSatisfied, which forwards only their parent.
     */
    private boolean processNextReq(ProposedPart node) {
        if (node instanceof OptionalMatcher) {
            throw new AssertionError("optional node should be impossible here");
        }

        if (node instanceof LinkBackMatcher) {
            throw new AssertionError("linked solution node should be impossible here");
        }


        PartMatcher partMatcher = (PartMatcher) node;
        if (partMatcher.atStart()) {
            notifier.partStarted(partMatcher.getPart());
        }
        RequirementMatcher nextResolver = partMatcher.nextMatcher();
        return processReq(partMatcher, nextResolver);
    }


    private boolean processReq(PartMatcher partMatcher,
                               RequirementMatcher nextResolver) {
        // A non-null matcher means the part still has a requirement, so the search descends into
        // its candidates; null means all are satisfied, so the part is accepted and control climbs
        // to the parent's next requirement.
        if (nextResolver != null) {
        	notifier.requirementStarted(partMatcher.getPart(), nextResolver.getRequirement());
            return processNextMatch(partMatcher);
        }
        notifier.partAccepted(partMatcher.getPart());
        if (partMatcher.getParentProposal() != null) {
            // Announces the capability of the most recently pushed trace entry, then the parent's
            // current requirement as matched through a child link.
            Match match = trace.get(trace.size() - 1);
            notifier.capabilityMatched(match.getPart(), match.getCapability());
            notifier.requirementMatched(partMatcher.getParentProposal().getPart(), partMatcher.getParentProposal()
                                                                                              .currentMatcher()
                                                                                              .getRequirement(), "child-link");
        }
        return requirementsSatisfied(partMatcher);
    }

    /**
     * This is the only place that returns true: reaching a node with no parent means the root's
     * requirements are all satisfied, and that true propagates back up the whole recursive chain.
     */
    private boolean requirementsSatisfied(ProposedPart node) {
        ProposedPart parent = node.getParentProposal();
        if (parent != null) {
            return processNextReq(parent);
        }
        return true;
    }

    private boolean processPrevReq(ProposedPart node) {
        // Undoes the latest trace entry: its graph link is removed and listeners hear of the
        // removal before the search resumes or keeps unwinding.
        Match dropped = trace.remove(trace.size() - 1);

        if (node.previousMatcher() != null) {  // we can backtrack through neighbours
            ProposedPart parent = dropped.getProposal().getParentProposal();
            final Link link = new Link(parent.getPart(), parent.currentMatcher().getRequirement(),
            		dropped.getPart(), dropped.getCapability());
            this.ctx.getGraph().removeLink(link);
            notifier.capabilityMatchRemoved(dropped.getPart(), dropped.getCapability());
            notifier.requirementMatchRemoved(parent.getPart(), parent.currentMatcher().getRequirement());
            // With a blacklist pending, unwinding continues while the trace is longer than the
            // recorded index. For example, a trace of 4 with the part first at index 1 pops at
            // sizes 4, 3 and 2, then resumes at size 1 with the parent's next candidate.
            if (trace.size() > blacklistedElementIndex) {
            	return processPrevReq(parent);
            } else {
            	this.blacklistedElementIndex = Integer.MAX_VALUE;
            	return processNextMatch(parent);
            }
        } else {
            // With no earlier requirement to return to, the part itself is rejected and its link
            // to its parent is undone; at the root nothing remains, so this candidate fails.
            notifier.partRejected(node.getPart());
			ProposedPart parent = node.getParentProposal();
				if (parent != null) {
		            final Link link = new Link(parent.getPart(), parent.currentMatcher().getRequirement(),
		            		dropped.getPart(), dropped.getCapability());
		            this.ctx.getGraph().removeLink(link);
		            notifier.capabilityMatchRemoved(dropped.getPart(), dropped.getCapability());
		            notifier.requirementMatchRemoved(parent.getPart(), parent.currentMatcher().getRequirement());
	            	if (trace.size() > blacklistedElementIndex) {
	            		return processPrevReq(parent);
	            	} else {
	            		this.blacklistedElementIndex = Integer.MAX_VALUE;
	            		return processNextMatch(parent);
	            	}
				} else {
					return false;
				}
        }
    }

    private boolean trySolution(Match match) {
        // Pushing before descending makes a part's trace index mark where it entered the search,
        // and the blacklist unwinding depends on that.
        trace.add(match);
        // we run the checks as we find each capability
        return processNextReq(match.getProposal());
    }




    private boolean processNextMatch(ProposedPart parentProposal) {
    	// Pairs the parent's current requirement with its next candidate capability; each call
    	// ends in a descent, a closed requirement, or backtracking once candidates run out.
    	Match match = parentProposal.currentMatcher().nextMatch(); // next capability to try
        if (match != null) {
        	notifier.capabilityStarted(match.getPart(), match.getCapability());
        	boolean validConstraints = constraintsSatisfied(parentProposal, match.getProposal());
            // A candidate rejected by a constraint or by the blacklist is skipped by recursing to
            // the next one, using one stack frame per rejection.
            if (!validConstraints || isBlackListed(match.getPart())) {
                notifier.capabilityRejected(match.getPart(), match.getCapability());
                return processNextMatch(parentProposal);
            }
            
            // The link goes into the graph before the proposal kind is checked, so optional and
            // link-back matches are linked too, and their links are removed when their trace
            // entries are popped.
            this.ctx.getGraph().addLink(parentProposal.getPart(),
            		parentProposal.currentMatcher().getRequirement(),
            		match.getPart(),
            		match.getCapability());
            ProposedPart node = match.getProposal();
            // An optional match closes the requirement as dropped without descending, and control
            // moves on from the node's parent proposal.
            if (node instanceof OptionalMatcher) {
                notifier.capabilityMatched(match.getPart(), match.getCapability());
                notifier.requirementDropped(parentProposal.getPart(), parentProposal.currentMatcher().getRequirement());
                trace.add(match);
                return requirementsSatisfied(node);
            } else if (node instanceof LinkBackMatcher) {
                // No descent happens here: a link whose part equals the requiring part is labelled
                // a self-link, and any other is labelled a back-link.
                if (node.getPart().equals(parentProposal.getPart())) {
                    notifier.capabilityMatched(match.getPart(), match.getCapability());
                    notifier.requirementMatched(parentProposal.getPart(), parentProposal.currentMatcher().getRequirement(), "self-link");
                } else {
                    notifier.capabilityMatched(match.getPart(), match.getCapability());
                    notifier.requirementMatched(parentProposal.getPart(), parentProposal.currentMatcher().getRequirement(), "back-link");
                }
                trace.add(match);
                return requirementsSatisfied(node);
            } else {
                return trySolution(match); // normal flow through match -> part
             }
        } else {
            // With no candidate left, the requiring part is blacklisted once, which excludes it
            // from later matches, and its first trace position becomes the unwind target.
            Part parent = parentProposal.getPart();
            if (!isBlackListed(parent)) {
                notifier.partBlacklisted(parent);
                blacklist.add(parent);
	            for (Match m : trace) {
	            	if (parent.equals(m.getPart())) {
	            		// backtracking unwinds the trace down to the first occurrence of the blacklisted part
	            		this.blacklistedElementIndex = trace.indexOf(m);
	            		break; // for
	            	}
	            }
            }
            // The requirement is reported unmatched even when the part was already blacklisted,
            // and backtracking then starts from this proposal.
            notifier.requirementUnmatched(parentProposal.getPart(), parentProposal.currentMatcher().getRequirement());        	
            return processPrevReq(parentProposal);
        }
    }

    private boolean isBlackListed(Part part) {
        return blacklist.contains(part);
    }

    /**
     * Every constraint sees the candidate, then the singleton rule adds its own veto: a singleton
     * part fails when the graph already holds another instance of it.
     */
    private boolean constraintsSatisfied(ProposedPart parentMatcherParts,
                                         ProposedPart matcherParts) {
        boolean satisfied = true;
        for (ResolutionConstraint constraint : constraints) {
        	satisfied = constraint.check(parentMatcherParts, matcherParts) && satisfied; // every constraint is checked
        }

        if (matcherParts.getPart() != null) {
            if (matcherParts.getPart().isSingleton()) {
                if (this.ctx.getGraph().containsOtherInstance(matcherParts.getPart())) {
                    satisfied = false;
                }
            }
        }

        return satisfied;
    }

	/**
	 * Builds one event per call at depth 0 and passes it to each listener in list order;
	 * requirement events carry only the requirement.
	 */
	private class Notifier {
		void partStarted(Part part) {
	        PartEvent pe = new PartEvent(part, ResolutionStage.START, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.partStarted(pe);
	        }
	    }

		void partAccepted(Part part) {
	        PartEvent pe = new PartEvent(part, ResolutionStage.ACCEPT, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.partAccepted(pe);
	        }
		}

	    void partRejected(Part part) {
	    	partRejected(part, "");
		}

	    void partRejected(Part part, String comment) {
	        PartEvent pe = new PartEvent(part, ResolutionStage.REJECT, comment, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.partRejected(pe);
	        }
	    }

		void partBlacklisted(Part part) {
	        PartEvent pe = new PartEvent(part, ResolutionStage.BLACKLIST, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.partBlacklisted(pe);
	        }
		}

		void capabilityStarted(Part part, Capability capability) {
	        CapabilityEvent ce = new CapabilityEvent(part, capability, ResolutionStage.START, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.capabilityStarted(ce);
	        }
	    }

		void capabilityMatched(Part part, Capability capability) {
	        CapabilityEvent ce = new CapabilityEvent(part, capability, ResolutionStage.MATCH, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.capabilityMatched(ce);
	        }
		}

		void capabilityRejected(Part part, Capability capability) {
	        CapabilityEvent ce = new CapabilityEvent(part, capability, ResolutionStage.REJECT, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.capabilityRejected(ce);
	        }
		}

		void capabilityMatchRemoved(Part part, Capability capability) {
	        CapabilityEvent ce = new CapabilityEvent(part, capability, ResolutionStage.DROP_MATCH, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.capabilityMatchRemoved(ce);
	        }
		}
		
		void requirementStarted(Part part, Requirement requirement) {
	        RequirementEvent re = new RequirementEvent(requirement, ResolutionStage.START, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.requirementStarted(re);
	        }
		}

		void requirementMatched(Part part, Requirement requirement, String comment) {
	        RequirementEvent re = new RequirementEvent(requirement, ResolutionStage.MATCH, 0, comment);
	        for (ResolutionListener rl : listeners) {
	        	rl.requirementMatched(re);
	        }
		}

		void requirementMatchRemoved(Part part, Requirement requirement) {
	        RequirementEvent re = new RequirementEvent(requirement, ResolutionStage.DROP_MATCH, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.requirementMatchRemoved(re);
	        }
		}

		void requirementDropped(Part part, Requirement requirement) {
	        RequirementEvent re = new RequirementEvent(requirement, ResolutionStage.DROP_OPTIONAL, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.requirementDropped(re);
	        }
		}

		void requirementUnmatched(Part part, Requirement requirement) {
	        RequirementEvent re = new RequirementEvent(requirement, ResolutionStage.UNMATCHED, 0);
	        for (ResolutionListener rl : listeners) {
	        	rl.requirementUnmatched(re);
	        }
		}
	
	
	}
}
