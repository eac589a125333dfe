/*
 * Holds a capability's attribute map and the set of attribute names marked mandatory, with value
 * equality over both and a compact text form. Both collections pass through Utils.copyAndLock at
 * construction; EMPTY_ATTRIBUTES is a shared instance with no attributes.
 */
package com.syvevio.nimble.core.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CapabilityAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final CapabilityAttributes EMPTY_ATTRIBUTES = 
			new CapabilityAttributes(Collections.<String, Object>emptyMap(), Collections.<String>emptySet());
	
	private final Map<String, Object> attrs;
	
	private final Set<String> mandatoryAttrs;

	public CapabilityAttributes(Map<String, Object> attrs, Set<String> mandatoryAttrs) {
		this.attrs = Utils.copyAndLock(attrs);
		this.mandatoryAttrs = Utils.copyAndLock(mandatoryAttrs);
	}

	public Map<String, Object> getAttrs() {
		return attrs;
	}
	
	public Set<String> getMandatoryAttrNames() {
		return mandatoryAttrs;
	}

	@Override
	public String toString() {
		return format(attrs) + " " + format(mandatoryAttrs);
	}

	/**
	 * Ignores its argument and prints the mandatory-name set with its standard toString.
	 */
	private String format(Set<String> attrNames) {
		return mandatoryAttrs.toString();
	}

	/**
	 * Builds "(key=value,...)" from the field attrs, not the parameter; an empty map gives "()".
	 * String[] values print inside quotes joined by commas, so {os=[linux, mac], arch=x86} becomes
	 * (os="linux,mac",arch=x86) in the map's iteration order.
	 */
	private String format(Map<String, Object> attrs2) {
		if(attrs.size() == 0) {
			return "()";
		}
		StringBuilder bldr = new StringBuilder(attrs.size() * 16);
		bldr.append("(");
		
		for(Map.Entry<String, ?> attr : attrs.entrySet()) {
			bldr.append(attr.getKey()).append("=");
			
			if(attr.getValue() instanceof String[]) {
				String[] vals = (String[]) attr.getValue();
				
				bldr.append('"');
				for(String val : vals) {
					bldr.append(val).append(",");
				}
				// Overwrites the comma after the last element with the closing quote.
				bldr.setCharAt(bldr.length() -1, '"');
			} else {
				bldr.append(attr.getValue());
			}
			
			bldr.append(",");
		}
		
		// Drops the comma left after the last entry before closing the parenthesis.
		return bldr.substring(0, bldr.length() -1) + ")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attrs == null) ? 0 : attrs.hashCode());
		result = prime * result + ((mandatoryAttrs == null) ? 0 : mandatoryAttrs.hashCode());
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
		CapabilityAttributes other = (CapabilityAttributes) obj;
		if (attrs == null) {
			if (other.attrs != null)
				return false;
		} else if (!attrs.equals(other.attrs))
			return false;
		if (mandatoryAttrs == null) {
			if (other.mandatoryAttrs != null)
				return false;
		} else if (!mandatoryAttrs.equals(other.mandatoryAttrs))
			return false;
		return true;
	}

}
