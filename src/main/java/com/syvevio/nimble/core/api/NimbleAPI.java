package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.caching.TwoTierCache;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.index.PartBase;
import com.syvevio.nimble.isolation.api.URIResolver;

/**
 * Top level entry point to access primary model objects.
 *
 */
public interface NimbleAPI {

    /**
     * @return the Installer
     */
    public Installer getInstaller();

    /**
     * Graph of the parts currently installed.
     */
    public PartGraph getRuntimeGraph();

    /**
     * Return the part base
     */
    public PartBase getPartBase();

    /**
     * Return the resolver for all URIs in the system (including all entity embeded URIs)
     */
    public URIResolver getUriResolver();

    /**
     * Cache that localiseArtifacts relies on.
     */
    public TwoTierCache getCache();

}
