package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.policy.OptionPolicy;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.Utils;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QVName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * We are provided with a {@link Requirement} and the current {@link InstallStateGraph}. From
 * this we need to work out how the Requirement can be resolved. Firstly, we review the {@link InstallStateGraph}
 * to see if the requirement is already provided for. If this does not work then we ask the {@link TargetIndex}
 * if it is possible to deploy a Part that will resolve the requirement. In both cases we are looking for
 * Capabilities that satisfy the Requirement. The Capabilities are paired with Parts. If a pairing already
 * exists in the {@link InstallStateGraph} this means that the Requirement can be resolved by the already
 * present {@link Part}. Otherwise the Requirement will lead to a deployment of one or more additional parts.
 * 
 * We only have to deal with the case where the requirement is naturally not optional or the requirement is
 * optional and the policy said we should try to resolve it.
 * 
 */
public class ConcreteRequirementResolver implements RequirementMatcher {
	
	/**
	 * Keeps the un-narrowed requirement for getRequirement; the searches use the narrowed copy.
	 */
	private final Requirement requirement;
	/**
	 * Starts at -1 so that the first nextMatch returns candidate 0.
	 */
	private int position = -1;
	private List<Match> candidates = new ArrayList<Match>();
	private ResolutionContext ctx;
	private ProposedPart parentSolutionNode;
	
	/**
	 * 
	 * @param baseReq the requirement we need to satisfy
	 * @param partAttrs
	 * @param parentPR the parent {@link ProposedPart} of this requirement (may be null).
	 * @param ctx
	 */
	public ConcreteRequirementResolver (Requirement baseReq, Map<String, Object> partAttrs, ProposedPart parentPR, ResolutionContext ctx){
		this.requirement = baseReq;
		this.ctx = ctx;
		this.parentSolutionNode = parentPR;
		Requirement req = ctx.getPolicyStore().narrow(baseReq);
		if (req.getName().equals("org.apache.tomcat")) {
		}
		
		// Capabilities already in the graph are added first, so existing parts are tried before
		// new deployments.
		List<Pair<Part, Capability>> inGraphCaps = ctx.getGraph().findMatchingCapabilities(req, partAttrs);
		
		for (Pair<Part, Capability> cap : inGraphCaps) {
			addLinkBackCandidate(cap);
		}
		
		Part reqPart = parentPR == null ? null : parentPR.getPart();
		// With no parent part there is no policy lookup, and DEFAULT (TRY) applies.
		OptionPolicy optPolicy = reqPart == null ? OptionPolicy.DEFAULT : ctx.getPolicy(Pair.pair(reqPart, req));
		
		if (!baseReq.isOptional() || optPolicy.shouldTry()) {
			List<Pair<Part, Capability>> caps = ctx.getIndex().findMatchingCapabilities(req, partAttrs);
			// Drops pairs already offered from the graph so that none appears twice.
			caps.removeAll(inGraphCaps);
			
			for(Pair<Part, Capability> cap : caps) {
				try {
					Part capPart = cap.getF();
					
					// Two version-singleton parts with the same category and name but different
					// versions are never linked to each other.
					if (capPart.isVersionSingleton() && reqPart != null && reqPart.isVersionSingleton()) {
						QVName cpName = capPart.getQVName();
						QVName rpName = reqPart.getQVName();
						if (cpName.getCategory().equals(rpName.getCategory()) && cpName.getName().equals(rpName.getName()) && !cpName.getVersion().equals(rpName.getVersion()))
							continue;	// Do not resolve same singletons with different versions to each other.
					}
					
					// A capability provided by the requiring part itself links back to that part
					// rather than proposing a new deployment.
					if (capPart.equals(reqPart)) {
						addLinkBackCandidate(cap);
						continue;
					}
					if (parentPR != null && parentPR.getPart().equals(capPart)) {
						addLinkBackCandidate(cap);
						continue;
					}
			
					addCandidate(cap);
				}catch (NullPointerException npe) {
					System.out.println("info: baseReq = " + baseReq);
					System.out.println("info: caps = " + caps);
					
					throw npe;
				}
			}
		}
		

		/**
		 * Finally, if the requirement is optional add the empty capability. This must be done last
		 * as capabilities are looked at in order. We have to try resolution with mandatory
		 * requirements first.
		 * 
		 */
		if (req.isOptional() && optPolicy.isOptional()) {
			addOptionalCandidate();
		}
		
		if (req.getName().equals("org.apache.tomcat")) {
			System.out.println("TC REQS for :" +req);
			System.out.println("Found: " + candidates.size());
			for(Match m : candidates) {
				System.out.println(m);
			}
		}
	}

	/**
	 * The null-capability pair becomes an OptionalMatcher, which is the choice of leaving the
	 * requirement unresolved.
	 */
	private void addOptionalCandidate() {
		addCandidate(Pair.pair(null, Capability.NULL_CAPABILITY));
	}

	@Override
	public Requirement getRequirement() {
		return requirement;
	}

	private void addLinkBackCandidate(Pair<Part, Capability> candidate) {
		ProposedPart solution = new LinkBackMatcher(candidate, parentSolutionNode);
		candidates.add(new Match(solution, candidate.getS()));	
	}

	/**
	 * A null capability maps to an OptionalMatcher; any other capability maps to a PartMatcher for
	 * its part.
	 */
	private void addCandidate(Pair<Part, Capability> candidate) {
		ProposedPart sn;
		if (!candidate.getS().isNull()) {
			sn = new PartMatcher(candidate.getF(), parentSolutionNode, ctx);
		} else {
			sn = new OptionalMatcher(parentSolutionNode); 
		}
		candidates.add(new Match(sn, candidate.getS()));
	}

	@Override
	public Match nextMatch() {
		// Returns null once every candidate has been handed out. There is no reset, so the list is
		// walked only once.
		position++;
		if (position == candidates.size()) {
			return null;
		} else {
			return candidates.get(position);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("CREQ: ").append(requirement).append(Utils.NL);
		for(Match match : candidates) {
			sb.append("CCAP: ").append(match.getCapability()).append(Utils.NL);
		}
		return sb.toString();
	}

}
