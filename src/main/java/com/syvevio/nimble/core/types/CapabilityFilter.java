/*
 * Decides whether a capability's attributes satisfy a requested filter. It first checks an
 * exact-value map entry by entry, then evaluates an LDAP expression on the attribute map.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.ldap.model.LDAPExpr;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class CapabilityFilter implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final Map<String, Object> filter;
	
	private final LDAPExpr ldapFilter;

	public CapabilityFilter(Map<String, Object> filter, LDAPExpr ldapFilter) {
		this.filter = Utils.copyAndLock(filter);
		this.ldapFilter = ldapFilter;
	}
	
	/**
	 * Without an LDAP expression the filter uses LDAPExpr.ACCEPT_ALL, so only the map constrains
	 * matches.
	 */
	public CapabilityFilter(Map<String, Object> filter) {
		this(filter, LDAPExpr.ACCEPT_ALL);
	}

	public Map<String, Object> getFilter() {
		return filter;
	}

	public LDAPExpr getLdap() {
		return ldapFilter;
	}

	/**
	 * Fails when any mandatory attribute name is missing from the filter's keys; for example,
	 * mandatory {os} with filter {arch=x86} is rejected even if the values agree.
	 */
	public boolean matches(CapabilityAttributes attributes) {

		if(!filter.keySet().containsAll(attributes.getMandatoryAttrNames())) {
			return false;
		}
		
		// Compares only attributes that the filter names with a non-null value; deepEquals
		// compares arrays such as String[] by content. Filter keys the capability lacks are not
		// rejected here.
		for(Map.Entry<String, Object> e : attributes.getAttrs().entrySet()) {
			Object filterVal = filter.get(e.getKey());
			if(filterVal != null) {
				if(!Objects.deepEquals(filterVal, e.getValue())) {
					return false;
				}
			}
		}
		
		return ldapFilter.eval(attributes.getAttrs());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((filter == null) ? 0 : filter.hashCode());
		result = prime * result + ((ldapFilter == null) ? 0 : ldapFilter.hashCode());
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
		CapabilityFilter other = (CapabilityFilter) obj;
		if (filter == null) {
			if (other.filter != null)
				return false;
		} else if (!filter.equals(other.filter))
			return false;
		if (ldapFilter == null) {
			if (other.ldapFilter != null)
				return false;
		} else if (!ldapFilter.equals(other.ldapFilter))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return format(ldapFilter) + " " + format(filter);
	}

	private String format(Map<String, Object> filter2) {
		return filter.toString();
	}

	/**
	 * Shows ACCEPT_ALL as "*".
	 */
	private String format(LDAPExpr ldap) {
		if(LDAPExpr.ACCEPT_ALL.equals(ldap)) {
			return "*";
		} else {
			return ldap.toString();
		}
	}

}
