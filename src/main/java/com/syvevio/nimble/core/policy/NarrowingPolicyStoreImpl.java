/*
 * Narrows requirement version ranges using a shared map from requirement-name matchers to ranges.
 * narrow intersects the requirement's range with every matching policy range, and rebuilds the
 * requirement only when the range changed. The other methods fill, merge, clear, test or print the
 * map. Every map access, including iteration, holds storeLock.
 */
package com.syvevio.nimble.core.policy;

import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.VersionRange;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A store used to drive narrowing of {@link Requirement} {@link VersionRange}s
 * during resolution.
 * 
 * 
 */
public class NarrowingPolicyStoreImpl implements NarrowingPolicyStore {

	/**
	 * A distinct String object serves only as this store's monitor.
	 */
	private String storeLock = new String("Narrow Policy Store Lock");
	
	/**
	 * Adding a policy under an equal name replaces its earlier range.
	 */
	private Map<QRName, VersionRange> reqMatcherToNarrower = new HashMap<QRName, VersionRange>();
	
	@Override
	public Requirement narrow(Requirement req) {
		// Starts from the requirement's own range, so with no matching policy the result equals
		// the input range.
		VersionRange narrowed = req.getVersionRange();
		synchronized(storeLock) {
			for(Map.Entry<QRName, VersionRange> entry : reqMatcherToNarrower.entrySet()) {
				// Each matching entry narrows the running result further, so several policies can
				// apply to one requirement.
				if (entry.getKey().matches(req.getQName())) {
					narrowed = narrowed.intersect(entry.getValue());
				}
			}
		}
		// An unchanged range returns the same requirement instance and avoids building a copy.
		if (narrowed.equals(req.getVersionRange())) {
			return req;
		} else {
			// The rebuilt requirement copies the site, the filter attributes, the LDAP filter and
			// optionality. Any other requirement data must be copied here too or it is lost.
			RequirementHelper rh = new RequirementHelper(req.getQName()).range(narrowed).site(req.getSite());
			rh.attrs(req.getFilter().getFilter());
			rh.ldap(req.getFilter().getLdap());
			rh.setOptional(req.isOptional());
			return rh.digest();
		}

	}

	public void addNarrowingPolicy(QRName reqName, VersionRange range) {
		synchronized(storeLock) {
			reqMatcherToNarrower.put(reqName, range);
		}
	}

	/**
	 * Locks this store, then the other, and copies the other's entries in. On equal keys, the
	 * other store's range wins.
	 */
	public void addAll(NarrowingPolicyStoreImpl other) {
		synchronized(storeLock) {
			synchronized(other.storeLock) {
				reqMatcherToNarrower.putAll(other.reqMatcherToNarrower);
			}
		}
	}

	public void clear() {
		synchronized(storeLock) {
			reqMatcherToNarrower.clear();
		}
	}

	public boolean isEmpty() {
		synchronized(storeLock) {
			return reqMatcherToNarrower.isEmpty();
		}
	}
	
	/**
	 * The PrintStream auto-flushes and prints one "name -> range" line per policy, in the map's
	 * iteration order.
	 */
	public void list(OutputStream out) {
		PrintStream ps = new PrintStream(out, true);
		synchronized(storeLock) {
			for(Map.Entry<QRName, VersionRange> entry : reqMatcherToNarrower.entrySet()) {
				ps.println(entry.getKey().toShortString() + " -> " + entry.getValue().toShortString());
			}
		}
	}



}
