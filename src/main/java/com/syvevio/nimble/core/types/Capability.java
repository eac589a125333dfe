/*
 * Models a capability offered by a site. Everything but the site (category, name, version,
 * attributes, used requirements, client limit) lives in a nested serializable holder, and the
 * outer class pairs that holder with its site. Equality and hashing depend only on the holder's
 * name and attributes, while ordering adds the site's qualified name as a tie-breaker. A shared
 * NULL_CAPABILITY singleton reports isNull as true, and its compareTo places it before any
 * capability that is not null.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

public class Capability implements Serializable, Comparable<Capability> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds everything about the capability except its site; the constructor substitutes
	 * EMPTY_ATTRIBUTES for null attributes, so getAttributes never returns null.
	 */
	private static class DetachableCapability implements Comparable<DetachableCapability>, Serializable {

		private static final long serialVersionUID = 1L;
		
		private final QVName qvName;
		
		private final CapabilityAttributes capabilityAttributes;
		
		private final Set<QName> usedRequirements;
		
		private final int maxClients;

		public DetachableCapability(String category, String name, Version version,
				CapabilityAttributes capabilityAttributes, Set<QName> usedRequirements, int maxClients) {
			this.qvName = new QVName(category, name, version);
			this.capabilityAttributes = capabilityAttributes != null ? capabilityAttributes : CapabilityAttributes.EMPTY_ATTRIBUTES;
			this.usedRequirements = usedRequirements;
			this.maxClients = maxClients;
		}

		public CapabilityAttributes getAttributes() {
			return capabilityAttributes;
		}
		
		public QVName getQVName() {
			return qvName;
		}
		
		public QName getQName() {
			return qvName.getQName();
		}

		public String getCategory() {
			return qvName.getCategory();
		}

		public int getMaxClients() {
			return maxClients;
		}

		public String getName() {
			return qvName.getName();
		}

		public Version getVersion() {
			return qvName.getVersion();
		}

		@Override
		public String toString() {
			return qvName.toString();
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }

		/**
		 * Orders by category with null treated as empty, so a null category and "" tie, then by
		 * name, then by version.
		 */
		@Override
		public int compareTo(DetachableCapability that) {
			int catComp = safe(this.getCategory()).compareTo(safe(that.getCategory()));
			if(catComp != 0) {
				return catComp;
			}
			int nameComp = this.getName().compareTo(that.getName());
			if(nameComp != 0) {
				return nameComp;
			}
			return this.getVersion().compareTo(that.getVersion());
		}

		private String safe(String category) {
			return category == null ? "" : category;
		}

		/**
		 * Hashes only the attributes and the qualified versioned name, matching equals;
		 * usedRequirements and maxClients play no part, so capabilities differing only in those
		 * are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((capabilityAttributes == null) ? 0 : capabilityAttributes.hashCode());
			result = prime * result + ((qvName == null) ? 0 : qvName.hashCode());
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
			DetachableCapability other = (DetachableCapability) obj;
			if (capabilityAttributes == null) {
				if (other.capabilityAttributes != null)
					return false;
			} else if (!capabilityAttributes.equals(other.capabilityAttributes))
				return false;
			if (qvName == null) {
				if (other.qvName != null)
					return false;
			} else if (!qvName.equals(other.qvName))
				return false;
			return true;
		}
	
	}

	public static final int UNLIMITED_CLIENTS = -1;
	/**
	 * Initialised through NullCapability.instance(), which creates the nested singleton when that
	 * class is first loaded.
	 */
	public static final Capability NULL_CAPABILITY = NullCapability.instance();

	private final Site site;
	
	private final DetachableCapability detachableCapability;
	
	/**
	 * Rejects a null site at once because compareTo and getSite depend on it; the other arguments
	 * pass to the holder unchecked.
	 */
	public Capability(Site site, String category, String name, Version version,
			CapabilityAttributes capabilityAttributes, Set<QName> usedRequirements, int maxClients) {
		if(site == null) {
			throw new NullPointerException("Capability sites cannot be null");
		}
		this.site = site;
		this.detachableCapability = new DetachableCapability(category, name, version,
				capabilityAttributes, usedRequirements, maxClients);
	}
	
	/**
	 * Appends the short form of the qualified versioned name, a space, then the attribute map's
	 * own toString.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append(detachableCapability.getQVName().toShortString());
		sb.append(" ").append(getAttributes().getAttrs());
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((detachableCapability == null) ? 0 : detachableCapability.hashCode());
		return result;
	}

	/**
	 * Compares only the holder, so the site does not affect equality even though compareTo uses
	 * it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Capability other = (Capability) obj;
		if (detachableCapability == null) {
			if (other.detachableCapability != null)
				return false;
		} else if (!detachableCapability.equals(other.detachableCapability))
			return false;
		return true;
	}

	/**
	 * Orders by qualified versioned name first; only equal names fall through to comparing the
	 * sites' qualified names.
	 */
	@Override
	public int compareTo(Capability that) {
		
		int capCmp = detachableCapability.getQVName().compareTo(that.detachableCapability.getQVName());
		if(capCmp != 0) {
			return capCmp;
		}
		
		return site.getQVName().compareTo(that.site.getQVName());
	}

	public CapabilityAttributes getAttributes() {
		return detachableCapability.getAttributes();
	}

	public Site getSite() {
		return site;
	}
	
	public boolean isNull() {
		return false;
	}

	public String getCategory() {
		return detachableCapability.getCategory();
	}

	public int getMaxClients() {
		return detachableCapability.getMaxClients();
	}

	public String getName() {
		return detachableCapability.getName();
	}

	public QName getQName() {
		return detachableCapability.getQName();
	}

	public QVName getQVName() {
		return detachableCapability.getQVName();
	}

	public Version getVersion() {
		return detachableCapability.getVersion();
	}

	/**
	 * Returns the holder's qualified versioned name, without the attributes that toString() adds.
	 */
	public String toString(String pad) {
		return detachableCapability.toString();
	}

	/**
	 * Singleton built with Site.NULL_SITE, an empty category and name, the default version, empty
	 * attributes and a client limit of 0.
	 */
	private static class NullCapability extends Capability {

		private static final long serialVersionUID = 1L;

		private static final NullCapability instance = new NullCapability();

		public static Capability instance() {
			return instance;
		}
		
		private NullCapability() {
			super(Site.NULL_SITE, "", "", Version.DEFAULT_VERSION, null, null, 0);
		}

		@Override
		public boolean isNull() {
			return true;
		}

		/**
		 * Returns 0 only against another NullCapability and -1 otherwise, so it sorts ahead of
		 * real capabilities when it is the receiver.
		 */
		@Override
		public int compareTo(Capability that) {
			if(that instanceof NullCapability) {
				return 0;
			} else {
				return -1;
			}
		}

		@Override
		public String toString() {
			return "NULL_CAPABILITY";
		}
		
	}

}
