package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.types.Entity;
import com.syvevio.nimble.core.types.Part;

import java.net.URI;
import java.net.URL;

/**
 * API to allow notification of model changes.
 * Initially used to report on Part state changes.
 *
 */
public interface ModelRuntime {

    /**
     * Get the {@link com.syvevio.nimble.core.graph.PartGraph} model graph
     * for the current target topology
     */
    PartGraph getRuntimeGraph();

    /**
     * Associate an {@link com.syvevio.nimble.core.types.Entity} with
     * a {@link com.syvevio.nimble.core.types.Part}
     *
     * @param part    part that caused the {@link com.syvevio.nimble.core.types.Entity}
     *                creation
     * @param instance {@link com.syvevio.nimble.core.types.Entity} instance
     */
    void addEntity(Part part, Entity instance);

    /**
     * Retrieve the {@link com.syvevio.nimble.core.types.Entity} associated with the
     * {@link com.syvevio.nimble.core.types.Part} part
     *
     * @param part {@link com.syvevio.nimble.core.types.Part} for which we want to retrieve
     *             the {@link com.syvevio.nimble.core.types.Entity}
     */
    Entity getEntityFor(Part part);

    /**
     * Remove the {@link com.syvevio.nimble.core.types.Entity} associated with the
     * {@link com.syvevio.nimble.core.types.Part} part
     *
     * @param part {@link com.syvevio.nimble.core.types.Part} for which we want to remove
     *             the {@link com.syvevio.nimble.core.types.Entity}
     */
    Entity removeEntity(Part part);

    /**
     * Runtime aspect of resolution. This triggers the localisation of artifacts
     * on the local node, using the
     * {@link com.syvevio.nimble.core.caching.TwoTierCache}. Each node must
     * re-check cache state on a new installation, but if the artifacts selected
     * for the new part are already in the cache they will be considered in use
     * by this part? Their entry is incremented.
     * <p/>
     * Artifact lock must be held until the end of the install cycle. One of:
     * <ul>
     * <li>resolve is called
     * <li>install is called
     * <li>uninstalled is called
     * <li>resolve fails
     * <li>install fails
     * </ul>
     * The AlienCache must maintain a per part dependencyList of {@link com.syvevio.nimble.core.caching.Dependency} to
     * ensure each dependency is released when a part is uninstalled, and if the
     * reference count on an entry in the Cache drops to zero, tag it already
     * GCed.
     *
     * @param part {@link com.syvevio.nimble.core.types.Part} artifact is associated with
     * @throws InstallException
     */
    void localiseArtifacts(Part part) throws InstallException;

    /**
     * Declared to throw InstallException, like localiseArtifacts, so a failed release reaches the
     * caller.
     */
    void releaseUnusedArtifacts(Part part) throws InstallException;

    /**
     * Declared to throw any Exception, so callers must handle checked failures of every kind.
     */
    URL resolveURI(URI uri) throws Exception;

}
