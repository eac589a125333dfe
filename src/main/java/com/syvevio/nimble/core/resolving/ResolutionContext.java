/*
 * Bundles the part graph, part index and policy store that one resolution shares, and hands each
 * out unchanged. Option policies are looked up in the store by a part and requirement pair.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.api.PolicyStore;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.index.PartIndex;
import com.syvevio.nimble.core.policy.OptionPolicy;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;

public class ResolutionContext {

    private final PartGraph graph;

    private final PartIndex index;

    private final PolicyStore policyStore;

    public ResolutionContext(PartGraph graph, PartIndex index, PolicyStore policyStore) {
        this.graph = graph;
        this.index = index;
        this.policyStore = policyStore;
    }


    public PartGraph getGraph() {
        return this.graph;
    }

    public PartIndex getIndex() {
        return this.index;
    }

    /**
     * Delegates straight to the store on every call, with nothing cached here.
     */
    public OptionPolicy getPolicy(Pair<Part, Requirement> pr) {
        return policyStore.getOptionPolicy(pr);
    }

    public PolicyStore getPolicyStore() {
        return this.policyStore;
    }


}
