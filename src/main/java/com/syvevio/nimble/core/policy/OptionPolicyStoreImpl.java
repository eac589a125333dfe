package com.syvevio.nimble.core.policy;

import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QRName;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * A store used to drive {@link OptionPolicy} during resolution.
 * 
 * 
 */
public class OptionPolicyStoreImpl implements OptionPolicyStore {

	/**
	 * A new String gives a private lock object that is distinct from the interned literal.
	 */
	private Object storeLock = new String("Policy Store Lock");
	
	/**
	 * Insertion order matters because the first matching rule wins.
	 */
	private Map<RequirementMatcher, OptionPolicy> matcherToPolicy = new LinkedHashMap<RequirementMatcher, OptionPolicy>();
	
	/**
	 * Adding an equal matcher again replaces its policy but keeps the matcher's original place in
	 * the match order.
	 */
	public void addPolicy(QRName ruleMatcher, QRName reqRange, OptionPolicy policy) {
		RequirementMatcher matcher = new RequirementMatcher(ruleMatcher, reqRange);
		synchronized(storeLock) {
			matcherToPolicy.put(matcher, policy);
		}
	}
	
	@Override
	public OptionPolicy getOptionPolicy(Pair<Part, Requirement> pr) {
		// Rules are tried in insertion order and the first match decides, so later overlapping
		// rules are shadowed.
		synchronized(storeLock) {
			for(Map.Entry<RequirementMatcher, OptionPolicy> entry : matcherToPolicy.entrySet()) {
				if (entry.getKey().matches(pr))
					return entry.getValue();
			}
		}
		// When no rule matches, TRY applies.
		return OptionPolicy.DEFAULT;
	}

	/**
	 * Adds the other store's rules after this store's, in their match order.
	 */
	public void addAll(OptionPolicyStoreImpl other) {
		synchronized(storeLock) {
			synchronized(other.storeLock) {
				matcherToPolicy.putAll(other.matcherToPolicy);
			}
		}
	}

	public void clear() {
		synchronized(storeLock) {
			matcherToPolicy.clear();
		}
	}

	public boolean isEmpty() {
		synchronized(storeLock) {
			return matcherToPolicy.isEmpty();
		}
	}
	
	public void list(OutputStream out) {
		PrintStream ps = new PrintStream(out, true);
		synchronized(storeLock) {
			for(Map.Entry<RequirementMatcher, OptionPolicy> entry : matcherToPolicy.entrySet()) {
				ps.println(entry.getKey() + " -> " + entry.getValue());
			}
		}
	}
	
	/**
	 * A matcher is intended to match an optional {@link Requirement} r on a specific {@link Part} p_0.
	 * The internals of other {@link Part}s p_{-1, +1, ..., +n} do not matter.
	 * 
	 * 
	 */
	private static class RequirementMatcher {
		private QRName ruleMatcher;
		private QRName reqRange;
		
		/**
		 * 
		 * @param ruleMatcher matcher for the {@link Part} in which the {@link Requirement} is found
		 * @param reqRange the given {@link Requirement}s range, describing the semantics of the {@link Requirement}
		 */
		public RequirementMatcher(QRName ruleMatcher, QRName reqRange) {
			this.ruleMatcher = ruleMatcher;
			this.reqRange = reqRange;
		}

		/**
		 * Does this match the given {@link Requirement} found within a {@link Part}?
		 * @param pr a {@link Pair} of a {@link Part} (the pair's first) and an optional {@link Requirement} found in that {@link Part}.
		 * @return
		 */
		public boolean matches(Pair<Part, Requirement> pr) {
			// The part's name must match first. Then the requirement's name must match, and its
			// whole version range must lie within the rule's range.
			if(!ruleMatcher.matches(pr.getF().getQVName())) {
				return false;
			} else {
				if (!reqRange.matches(pr.getS().getQName()) || !reqRange.getRange().contains(pr.getS().getVersionRange()))
					return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			return reqRange.toShortString() + "@" + ruleMatcher.toShortString();
		}

		/**
		 * Both fields take part, so equal rules collapse to one map key.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((reqRange == null) ? 0 : reqRange.hashCode());
			result = prime * result + ((ruleMatcher == null) ? 0 : ruleMatcher.hashCode());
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
			RequirementMatcher other = (RequirementMatcher) obj;
			if (reqRange == null) {
				if (other.reqRange != null)
					return false;
			} else if (!reqRange.equals(other.reqRange))
				return false;
			if (ruleMatcher == null) {
				if (other.ruleMatcher != null)
					return false;
			} else if (!ruleMatcher.equals(other.ruleMatcher))
				return false;
			return true;
		}
		
		
	}

}
