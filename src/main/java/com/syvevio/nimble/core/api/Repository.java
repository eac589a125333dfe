package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.policy.OptionPolicy;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.VersionRange;

import java.net.URI;
import java.util.Collection;

/**
 * Add facility to a {@link RepositoryView} to create a new source of authoritative {@link Part}s
 *
 */
public interface Repository extends RepositoryView, Cloneable {

    /**
     * get the base URI for artifacts in the Repository.
     *
     * @return base URI. All Artifacts in parts referenced in this repositories should have a
     * URI equal or derived from this base URI.
     */
    URI getBaseURI();

    /**
     * push the contents of this repository if activated in the view to the caches
     */
    void shutdown();

    /**
     * add the Part p to the repository
     *
     * @param p Part to add
     */
    void addPart(Part p);

    /**
     * add new Extension to the repository
     *
     * @param e extension to add
     */
    void addExtension(Extension e);

    /**
     * convenience method to streamline adding Parts and Extensions en-mass to repository
     *
     * @param parts Parts and Extensions to add
     */
    void addEntries(Collection<RepositoryEntry> parts);

    /**
     * Convenience method to add repository entry as Part or extension.
     *
     * @param part entry
     */
    void addEntry(RepositoryEntry part);

    /**
     * Add a Policy for Extension extClass to the Partial POCList
     *
     * @param extCategory Category of extension
     * @param extClass    extension to add
     */
    void addExtensionPolicy(QRName extCategory, QVName extClass);

    /**
     * Clear ALL Policies for specific extCategory
     *
     * @param extCategory category to clear policies for
     */
    void clearExtensionPolicies(QRName extCategory);

    /**
     * clear all policies for all categories
     */
    void clearExtensionPolicies();

    /**
     * Clear all policies.
     */
    void clearPolicies();

    /**
     * Add a OptionPolicy to the Partial POCList
     *
     * @param partMatcher name of Part to impose policy on
     * @param reqRange      the name of the Requirement to impose the OptionPolicy on
     * @param policy        the OptionPolicy to impose
     */
    void addOptionPolicy(QRName partMatcher, QRName reqRange, OptionPolicy policy);

    /**
     * Add a Narrowing term to the narrowing list for this view.
     *
     * @param reqMatcher  name of requirement to impose narrowing on
     * @param range version range to impose.
     */
    void addNarrowingPolicy(QRName reqMatcher, VersionRange range);

    /**
     * get a functionally identical but non shared copy.
     *
     * @return a functional clone of this repository
     */
    Object clone();

}
