/*
 * Models a requirement attached to a site, together with a category, name, version range,
 * capability filter and optional flag. A private nested class holds everything except the site and
 * decides whether a capability matches. The outer class forwards its getters and matches to that
 * nested object, and adds the site to equality, hashing and ordering. The site must be supplied at
 * construction, and no field changes afterwards.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.VersionRange;

import java.io.Serializable;

public class Requirement implements Serializable, Comparable<Requirement> {
    
    private static final long serialVersionUID = 1L;

    /**
     * Holds all of a requirement's data except its site. Equality and hashCode use qrName and
     * filter only, so two objects that differ only in the optional flag are equal. compareTo uses
     * category, name and version range and ignores the filter, so it can return 0 for objects that
     * equals treats as different.
     */
    private static class DetachableRequirement implements Comparable<DetachableRequirement>, Serializable{
        
        private static final long serialVersionUID = 1L;
        
        private final QRName qrName;
        private final String shortString;
        private final CapabilityFilter filter;
        private final boolean optional;
        
        public DetachableRequirement(String category, String name, VersionRange versionRange, CapabilityFilter filter, boolean optional) {
            this.qrName = new QRName(category, name, versionRange);
            // Computed once here, so toShortString returns the same string on every call without
            // rebuilding it.
            this.shortString = qrName.toString();
            this.filter = filter;
            this.optional = optional;
        }

        public QRName getQRName() {
            return qrName;
        }
        
        public QName getQName() {
            return qrName.getQName();
        }

        public String getCategory() {
            return qrName.getCategory();
        }

        public CapabilityFilter getFilter() {
            return filter;
        }
        
        public String toShortString() {
            return shortString;
        }

        /**
         * partNameMatch returns true for every capability, so the result is decided by
         * capLevelMatch alone.
         */
        public boolean matches(Capability cap) {
            if(capLevelMatch(cap) && partNameMatch(cap)) {
                return true;
            }
            return false;
        }

        private boolean capLevelMatch(Capability cap) {
            // Both tests must pass: the capability's versioned name must satisfy qrName, and the
            // capability's attributes must satisfy the filter.
            if(qrName.matches(cap.getQVName()) && filter.matches(cap.getAttributes())) {
                return true;
            }
            return false;
        }

        private boolean partNameMatch(Capability cap) {
            return true;
        }

        public String getName() {
            return qrName.getName();
        }

        public VersionRange getVersionRange() {
            return qrName.getRange();
        }

        public boolean isOptional() {
            return optional;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((qrName == null) ? 0 : qrName.hashCode());
            result = prime * result + ((filter == null) ? 0 : filter.hashCode());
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
            DetachableRequirement other = (DetachableRequirement) obj;
            if (qrName == null) {
                if (other.qrName != null)
                    return false;
            } else if (!qrName.equals(other.qrName))
                return false;
            if (filter == null) {
                if (other.filter != null)
                    return false;
            } else if (!filter.equals(other.filter))
                return false;
            return true;
        }
        
        /**
         * Builds the name, a space and the filter, then appends " ?" when the requirement is
         * optional; the pad argument does not affect the result.
         */
        public String toString(String pad) {
            StringBuilder builder = new StringBuilder();
            builder.append(qrName);
            builder.append(" ").append(filter);
            if (optional)
                builder.append(" ?");
            return builder.toString();
        }

        public String toString() {
            return qrName.toString();
        }

        /**
         * Orders by category, then name, then version range; the first non-zero comparison
         * decides.
         */
        public int compareTo(DetachableRequirement that) {
            int catComp = this.getCategory().compareTo(that.getCategory());
            if(catComp != 0) {
                return catComp;
            }
            int nameComp = this.getName().compareTo(that.getName());
            if(nameComp != 0) {
                return nameComp;
            }
            return this.getVersionRange().compareTo(that.getVersionRange());
        }
    }
    
    private final Site site;
    /**
     * Owned by this requirement alone and created in the constructor; it is never shared or
     * replaced.
     */
    private final DetachableRequirement detachableRequirement;
    
    /**
     * Only the site is checked here, and a null site throws a NullPointerException. The remaining
     * arguments are passed unchecked to the nested object.
     */
    public Requirement(Site site, String category, String name, VersionRange versionRange, CapabilityFilter filter, boolean optional) {
        if(site == null)
            throw new NullPointerException("Requirement sites cannot be null");
        this.site = site;
        this.detachableRequirement = new DetachableRequirement(category, name, versionRange, filter, optional);
    }
    
    /**
     * Combines the site hash with the nested object's hash, which excludes the optional flag. This
     * keeps hashCode consistent with equals below.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((site == null) ? 0 : site.hashCode());
        result = prime
                * result
                + ((detachableRequirement == null) ? 0 : detachableRequirement.hashCode());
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
        Requirement other = (Requirement) obj;
        if (site == null) {
            if (other.site != null)
                return false;
        } else if (!site.equals(other.site))
            return false;
        if (detachableRequirement == null) {
            if (other.detachableRequirement != null)
                return false;
        } else if (!detachableRequirement.equals(other.detachableRequirement))
            return false;
        return true;
    }
    
    public String toString() {
        // Prints the qualified name, a colon, the version range, a space and the filter's LDAP
        // text; the optional flag is not shown.
        return detachableRequirement.getQName() + ":" + detachableRequirement.getVersionRange() + " " + getFilter().getLdap();
    }

    public Site getSite() {
        return site;
    }

    public QName getQName() {
        return detachableRequirement.getQName();
    }

    @Override
    public int compareTo(Requirement that) {
        // Orders first by the qualified range name. Only ties are broken by the site's versioned
        // name, so requirements sort together by what they need rather than by where they sit.
        int reqCmp = this.detachableRequirement.getQRName().compareTo(that.detachableRequirement.getQRName());
        return reqCmp != 0 ? reqCmp : this.site.getQVName().compareTo(that.site.getQVName());
    }

    public String getCategory() {
        return detachableRequirement.getCategory();
    }

    public CapabilityFilter getFilter() {
        return detachableRequirement.getFilter();
    }

    public String getName() {
        return detachableRequirement.getName();
    }

    public QRName getQRName() {
        return detachableRequirement.getQRName();
    }

    public VersionRange getVersionRange() {
        return detachableRequirement.getVersionRange();
    }

    public boolean isOptional() {
        return detachableRequirement.isOptional();
    }

    public boolean matches(Capability cap) {
        return detachableRequirement.matches(cap);
    }

    public String toShortString() {
        return detachableRequirement.toShortString();
    }

    public String toString(String pad) {
        return detachableRequirement.toString(pad);
    }
}
