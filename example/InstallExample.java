/*
 * Indexes every jar named after the first argument into one repository, registers it with a
 * PartBase and prints it, then uses this same object as the ModelRuntime an Installer is built on.
 * main first adds and sponsors a builder part whose entity maps its builder capabilities to
 * NullBuilder, and only then creates the Installer and runs install followed by uninstall for the
 * bundle named by args[0]. The runtime state is the graph and the part-to-entity map below, read
 * and changed through the interface methods.
 */
import com.syvevio.nimble.core.api.InstallException;
import com.syvevio.nimble.core.api.Installer;
import com.syvevio.nimble.core.api.ModelRuntime;
import com.syvevio.nimble.core.building.NullBuilder;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.graph.SimpleGraph;
import com.syvevio.nimble.core.index.PartBase;
import com.syvevio.nimble.core.index.RepositoryImpl;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.CoreConstants;
import com.syvevio.nimble.core.types.Entity;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.SimpleEntity;
import com.syvevio.nimble.core.types.Site;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;
import com.syvevio.nimble.repos.ZipIndexer;
import com.syvevio.nimble.repos.spotters.*;
import com.syvevio.nimble.repos.writers.NimbleWriter;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's example. Usage: InstallExample bundle-symbolic-name bundle.jar...
 * <p/>
 * Indexes the jars into a repository, writes it as XML, then installs and uninstalls
 * osgi.active.bundle/bundle-symbolic-name. It does the host's part: this ModelRuntime keeps one
 * entity per part, and a builder part maps the bundle builder capabilities to a NullBuilder.
 */
public class InstallExample implements ModelRuntime {

    /**
     * Returned by getRuntimeGraph; main sponsors the builder part into it before the Installer is
     * created.
     */
    private final PartGraph graph = new SimpleGraph(null);
    /**
     * One entity per part: adding for an equal part replaces the earlier entity, and getEntityFor
     * gives null for a part never added.
     */
    private final Map<Part, Entity> entities = new HashMap<>();

    public static void main(String[] args) throws Exception {
        PartBase partBase = new PartBase();
        RepositoryImpl repo = new RepositoryImpl("example", new File("").getAbsoluteFile().toURI());
        // Starts at 1 because args[0] is the symbolic name used for the requirement, so with only
        // a name the repository has no entries.
        for (int i = 1; i < args.length; i++) {
            URI jar = new File(args[i]).toURI();
            // A fresh list for each jar; only the first transformer is given the jar's URI.
            List<SpotterTransformer> spotters = List.of(new SpotterTransformer(jar),
                    new BlueprintExtenderSpotterTransformer(), new DSSpotterTransformer(),
                    new GenericCapsReqsSpotterTransformer(), new IPOJOSpotterTransformer(),
                    new JNDISpotterTransformer(), new JTASpotterTransformer(), new MetatypeSpotterTransformer(),
                    new PersistenceUnitSpotterTransformer(), new PoshNamespaceSpotterTransformer(),
                    new RSASpotterTransformer(), new SyvevioSCATemplateTransformer(), new WebSpotterTransformer());
            // try-with-resources closes the jar stream even when indexing throws.
            try (InputStream in = jar.toURL().openStream()) {
                repo.addEntries(new ZipIndexer(spotters).index(in));
            }
        }
        partBase.getRepositoryStore().addRepository(repo, "example");
        // Prints the indexed repository to standard output before any install is tried.
        new NimbleWriter().write(repo, System.out);

        InstallExample host = new InstallExample();
        // Two builder-category capabilities, one for the resolved and one for the active bundle
        // state.
        PartHelper builderHelper = new PartHelper("nimble.builder", "builder");
        builderHelper.cap(new CapabilityHelper(CoreConstants.BUILDER_CATEGORY, "osgi.resolved.bundle"));
        builderHelper.cap(new CapabilityHelper(CoreConstants.BUILDER_CATEGORY, "osgi.active.bundle"));
        Part builderPart = builderHelper.digest();
        Map<Capability, Object> builders = new HashMap<>();
        // Only builder-category capabilities get a NullBuilder, so both capabilities added above
        // are mapped; the processor returns true for every capability.
        builderPart.iterate((CapabilityProcessor) (part, cap) -> {
            if (CoreConstants.BUILDER_CATEGORY.equals(cap.getCategory())) {
                builders.put(cap, new NullBuilder());
            }
            return true;
        });
        // The entity is stored before the part is sponsored, so the graph never holds the builder
        // part without its entity.
        host.addEntity(builderPart, new SimpleEntity(builderPart, builders));
        host.graph.sponsorPart(builderPart, "host");

        Installer installer = new Installer(host, partBase, partBase.getRepositoryView());
        // The requirement names the active-bundle form of args[0], at NULL_SITE.
        Requirement req = new RequirementHelper("osgi.active.bundle", args[0]).site(Site.NULL_SITE).digest();
        try {
            // uninstall runs only when install returns without an InstallException, and the value
            // it returns is printed.
            installer.install(req, Collections.<String, Object>emptyMap(), true, false, true, true);
            System.out.println("Destroyed: " + installer.uninstall(req, true));
        } catch (InstallException e) {
            // InstallException.getMessage appends the cause's message when there is a cause; the
            // process then exits with status 1.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    public PartGraph getRuntimeGraph() {
        return graph;
    }

    public void addEntity(Part part, Entity instance) {
        entities.put(part, instance);
    }

    public Entity getEntityFor(Part part) {
        return entities.get(part);
    }

    public Entity removeEntity(Part part) {
        return entities.remove(part);
    }

    /**
     * Left empty: artifacts are read straight from their URIs through resolveURI.
     */
    public void localiseArtifacts(Part part) {
    }

    public void releaseUnusedArtifacts(Part part) {
    }

    /**
     * URI.toURL throws IllegalArgumentException for a URI that is not absolute.
     */
    public URL resolveURI(URI uri) throws Exception {
        return uri.toURL();
    }
}
