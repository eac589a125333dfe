package com.syvevio.nimble.core.api;

import com.syvevio.ldap.model.LDAPExpr;
import com.syvevio.ldap.model.Ops;
import com.syvevio.ldap.model.SimpleTerm;
import com.syvevio.nimble.core.building.BuildProcess;
import com.syvevio.nimble.core.graph.GraphWalkingHarness;
import com.syvevio.nimble.core.graph.Link;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.graph.SimpleGraph;
import com.syvevio.nimble.core.index.PartBase;
import com.syvevio.nimble.core.index.RepositoryImpl;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.ValidationException;
import com.syvevio.nimble.core.resolving.OSGiHistoryFilter;
import com.syvevio.nimble.core.resolving.PartLoop;
import com.syvevio.nimble.core.resolving.ResolutionContext;
import com.syvevio.nimble.core.resolving.ResolutionHistory;
import com.syvevio.nimble.core.resolving.ResolutionListener;
import com.syvevio.nimble.core.resolving.ResolverImpl;
import com.syvevio.nimble.core.resolving.UninstallSortingWalker;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point for resolving, installing and uninstalling parts. Every public operation
 * synchronizes on the runtime graph taken at construction, so concurrent calls run one at a time.
 */
public class Installer
{
	private static final String CONSOLE_SPONSOR = "console";

	private final ModelRuntime runtime;

    private final PartBase ruleIndex;

    private final PolicyStore policyStore;
    
    /**
     * This is the graph object the runtime returned at construction. If the runtime later hands
     * out a different graph, the lock does not follow it.
     */
    private final Object lock;

	public Installer(ModelRuntime runtime, PartBase ruleIndex, PolicyStore policyStore)
	{
		this.runtime = runtime;
        this.ruleIndex = ruleIndex;
        this.policyStore = policyStore;
        this.lock = runtime.getRuntimeGraph();
	}

	/**
	 * Maps each name to the base URI of the first loaded repository it matches, as a name path
	 * does. Names that match none are left out.
	 */
	public Map<QRName, URI> resolveUriRefs(List<QRName> names) {
		Map<QRName, URI> uris = new LinkedHashMap<>();
		synchronized (lock) {
			for (QRName name : names) {
				URI uri = ruleIndex.getRepositoryView().findRepositoryByName(name);
				if (uri != null) {
					uris.put(name, uri);
				}
			}
		}
		return uris;
	}
	
    /**
     * The path and temporary-repository changes are made only when the requirement names an
     * instance. Otherwise repoPath is ignored and the view's current path is used unchanged.
     */
    public Resolution resolve(Requirement req,
									final Map<String, Object> partAttrs,
									final List<URI> repoPath,		// user choices, passed around, but do not affect the cached view
									boolean showTrace,
									boolean showPlan)	throws InstallException
	{
		// Building the temporary repository touches no shared state, so it happens before the lock
		// is taken.
		Repository tmpRepo = buildInstanceRepository(req);

		synchronized(lock) {
			// The current path is captured before any change so the finally block can put it back.
			List<URI> oldPath = ruleIndex.getRepositoryView().getRepositoryPath();
			
			// add this new repository in to the view for the duration of the install method.
			URI tmpRepoRef = null;
			if (tmpRepo != null)
			{
				tmpRepoRef = tmpRepo.getBaseURI();
				ruleIndex.getRepositoryStore().addRepository(tmpRepo, "installer");

				// decide on the real path to use for the temp repository
				List<URI> tmpPath = createTempPath(oldPath, repoPath, tmpRepoRef);
				ruleIndex.getRepositoryView().setRepositoryPath(tmpPath);
			}
			
			// The finally block removes the temporary repository and restores the path even when
			// resolution throws. Without it, the instance part would stay visible to later
			// resolutions.
			try {
				return resolve(req, partAttrs, showTrace, showPlan);
			}
			finally {
				// remove the temp repo
				if (tmpRepoRef != null) {
					ruleIndex.getRepositoryStore().forceRemoveRepository(tmpRepoRef);
					ruleIndex.getRepositoryView().setRepositoryPath(oldPath);
				}
			}
		}
	}

	/**
	 * get a new repository path that includes the repos from oldPath plus the temp repo.
	 */
	private List<URI> createTempPath(List<URI> oldPath, List<URI> repoPath, URI tmpRepoRef) {
		List<URI> tmpPath;
		if (repoPath != null && !repoPath.isEmpty()) {
			tmpPath = new ArrayList<>(repoPath);
			tmpPath.add(tmpRepoRef);
		}
		else if (oldPath != null && !oldPath.isEmpty())
		{
			tmpPath = new ArrayList<>(oldPath);
			tmpPath.add(tmpRepoRef);
		}
		else
		{
			tmpPath = Collections.emptyList();
		}
		return tmpPath;
	}

	/**
	 * Returns null unless the filter names an instance. The repository holds one part whose
	 * version is the floor of the requirement's range.
	 */
	private Repository buildInstanceRepository(Requirement req) {
		// if we have been asked for an instance, we will need to do some special setup
		String instanceName = getInstanceName(req);
		
		// fake up an in memory repository with a single part instance in it.
		// make sure we don't mess with the contents of another repository!
		Repository tmpRepo = null;
		if (instanceName != null) {
			// Every temporary repository has the base URI ".". That URI is the key used to remove
			// it, and both the add and the remove happen under the lock.
			QVName tmpRepoName = new QVName("nimble.repository", "tmp-"+instanceName, Version.DEFAULT_VERSION);
			tmpRepo = new RepositoryImpl(tmpRepoName, URI.create("."));
			QVName partName = new QVName(req.getCategory(), req.getName(), req.getVersionRange().getFloor());
			PartHelper helper = new PartHelper(partName).instance(instanceName);
			try {
				Part part = helper.digest();
				tmpRepo.addPart(part);
			} catch (ValidationException e) {
				// The inputs are all built here, so a validation failure is rethrown unchecked
				// rather than declared.
				throw new RuntimeException("unexpected problem building part explicitly using known good params", e);
			}
		}
		return tmpRepo;
	}

	/**
	 * Only a filter that is a single equality term on "iname" yields a name. A compound filter
	 * containing that term yields null.
	 */
	private String getInstanceName(Requirement req) {
		String instanceName = null;
		LDAPExpr expr = req.getFilter().getLdap();
		if (expr instanceof SimpleTerm) {
			SimpleTerm term = (SimpleTerm) expr;
			if ("iname".equals(term.getName()) &&
					term.getOp() == Ops.EQ) {
				instanceName = term.getMatchStr();
			}
		}
		return instanceName;
	}
	
	public Resolution resolve(Requirement req,
									final Map<String, Object> partAttrs,
									final List<URI> repoPath		// user choices, passed around, but do not affect the cached view
									)	throws InstallException {
		return resolve(req, partAttrs, repoPath, false, false);
	}

	/**
	 * Resolves against a SimpleGraph built over the runtime graph, so the runtime graph itself is
	 * left untouched. A failure is rethrown with the recorded history attached.
	 */
	public Resolution resolve(Requirement req,
									final Map<String, Object> partAttrs,
									boolean showTrace,
									boolean showPlan)	throws InstallException	{

		Resolution res;
		synchronized (lock) {
			// map the runtime graph to a new transient graph that we can resolve against
			// without disturbing the actual model runtime
			PartGraph workingGraph = new SimpleGraph(runtime.getRuntimeGraph());

			ResolutionContext rctx = new ResolutionContext(workingGraph, ruleIndex, policyStore);
			List<ResolutionListener> listeners = new ArrayList<>();
			ResolutionHistory history = new ResolutionHistory(showTrace, new OSGiHistoryFilter());
			listeners.add(history);

			Resolver resolver = new ResolverImpl(rctx, listeners, null);
			try {
				res = resolver.tryResolve(req, partAttrs);

				if (showPlan)
				{
					if (res.getSortedParts().isEmpty())
					{
						System.out.println("no parts to install");
					}
					else
					{
						System.out.println("-- sorted parts to install --");
					}
					for (PartLoop loop : res.getSortedParts())
					{
						// A loop with more than one part is a dependency cycle, and its parts are
						// listed together.
						boolean depLoop = loop.getParts().size() > 1;
						if (depLoop)
						{
							System.out.println("-- start dependency loop --");
						}
						for (Part part : loop.getParts())
						{
							System.out.println(part.toShortString());
						}
						if (depLoop)
						{
							System.out.println("-- end dependency loop --");
						}
					}
				}
			}
			catch (InstallException e)
			{
				throw new InstallException(req, history.toString(), e);
			}
		}
		return res;
	}

	public Resolution resolve(Requirement req, final Map<String, Object> partAttrs) throws InstallException  {
		return resolve(req, partAttrs, false, false);
	}

	public Resolution install(Requirement req,
			final Map<String, Object> partAttrs,
			final List<URI> repoPath,		// user choices, passed around, but do not affect the cached view
			boolean verbose,
			boolean showTrace,
			boolean showPlan,
			boolean revertOnFail) throws InstallException {
		return install(req, partAttrs, repoPath, verbose, showTrace, showPlan, revertOnFail, CONSOLE_SPONSOR);
	}
	
	/**
	 * Resolution and build share one hold of the lock, so the runtime cannot change between them.
	 * The lock is reentrant, so the nested resolve does not block.
	 */
	public Resolution install(Requirement req,
			final Map<String, Object> partAttrs,
			final List<URI> repoPath,		// user choices, passed around, but do not affect the cached view
			boolean verbose,
			boolean showTrace,
			boolean showPlan,
			boolean revertOnFail,
			String sponsor) throws InstallException {
		synchronized (lock) {
			Resolution res = resolve(req, partAttrs, repoPath, showTrace, showPlan);
			install(req, res, verbose, showTrace, showPlan, revertOnFail, sponsor);
			return res;
		}
	}

	public Resolution install(Requirement req,
			final Map<String, Object> partAttrs,
			boolean verbose,
			boolean showTrace,
			boolean showPlan,
			boolean revertOnFail) throws InstallException {
		return install(req,
				partAttrs,
				Collections.<URI>emptyList(),
				verbose,
				showTrace,
				showPlan,
				revertOnFail);
	}

	public Resolution install(Requirement req,
			final Map<String, Object> partAttrs,
			final List<URI> repoPath,		// user choices, passed around, but do not affect the cached view
			boolean revertOnFail
			) throws InstallException {
		return install(req, partAttrs, repoPath, false, false, false, revertOnFail);
	}

	public Resolution install(Requirement req,
			final Map<String, Object> partAttrs,
			boolean revertOnFail) throws InstallException {
		return install(req, partAttrs, false, false, false, revertOnFail);
	}

	public void install(Requirement req,
					 final Resolution res,
					 boolean verbose,
					 boolean showTrace,
					 boolean showPlan,
					 boolean revertOnFail) throws InstallException {
		install(req, res, verbose, showTrace, showPlan, revertOnFail, CONSOLE_SPONSOR);
	}

	public void install(Requirement req,
					 final Resolution res,
					 boolean verbose,
					 boolean showTrace,
					 boolean showPlan,
					 boolean revertOnFail,
					 String sponsor) throws InstallException {
		synchronized (lock) {
			// hold the runtime lock while we do the actual mapping to it.
			synchronized (runtime) {
				if (verbose)
				{
					System.out.print("Resolution done... creating entities... ");
				}
				try
				{
					BuildProcess process = new BuildProcess(runtime, res.getPartGraph(), res.getSortedParts());
					process.build(revertOnFail);

					// Links are copied to the runtime graph only after build returns. If build
					// throws, no new links are added.
					PartGraph workingGraph = res.getPartGraph();
					// get the working graph and transfer all newly added parts into the runtime graph
					addNewPartsToRuntimeGraph(workingGraph);
					Part rootPart = res.getInitialPart();
					// The working graph's parent is the runtime graph it was built from. The root
					// part must have been set on the Resolution.
					workingGraph.getParent().sponsorPart(rootPart, sponsor);

					if (verbose)
					{
						System.out.println("done");
					}
				}
				catch (InstallException e)
				{
					if (verbose)
					{
						System.out.println("failed");
					}
					throw e;
				}
			}
		}
	}

	public List<Part> uninstall(Requirement req, boolean verbose) throws InstallException
	{
		return uninstall(req, verbose, CONSOLE_SPONSOR);
	}
	
	/**
	 * Destroys the parts that are no longer sponsored and returns them in destroy order.
	 */
	public List<Part> uninstall(Requirement req, boolean verbose, String sponsor) throws InstallException
	{
		List<Part> parts;
		synchronized (lock) {
			// hold the runtime lock while we do the actual mapping
			synchronized (runtime) {
				List<PartLoop> sortedLoops = getSortedPartsToUninstall(req, verbose, sponsor, false);

				PartGraph runtimeGraph = runtime.getRuntimeGraph();
				BuildProcess process = new BuildProcess(runtime, runtimeGraph, sortedLoops);

				if (verbose)
				{
					System.out.print("Resolution done... destroying entities... ");
				}
				try
				{
					process.destroy(false);
					if (verbose)
					{
						System.out.println("done");
					}
				}
				catch (InstallException e)
				{
					if (verbose)
					{
						System.out.println("failed");
					}
					throw e;
				}
				finally
				{
					// Links are removed even when destroy throws, so the graph drops parts whose
					// teardown failed.
					removeUnusedPartsFromRuntimeGraph(runtimeGraph, sortedLoops);
				}
				parts = flatten(sortedLoops);
			}
		}
		return parts;
	}

	private List<Part> flatten(List<PartLoop> loops) {
		List<Part> parts = new ArrayList<>();
		for(PartLoop loop : loops) {
			for(Part part : loop.getParts()) {
				parts.add(part);
			}
		}
		return parts;
	}
	
	
	public List<Part> resolveUninstall(Requirement req, boolean verbose) throws InstallException
	{
		synchronized (lock) {
			return flatten(getSortedPartsToUninstall(req, verbose, CONSOLE_SPONSOR, true));
		}
	}

	/**
	 * Unsponsors the part before sorting, so the sponsor check afterwards only sees the sponsors
	 * that remain. A preview, as resolveUninstall is, gives the sponsor back after sorting.
	 */
	private List<PartLoop> getSortedPartsToUninstall(Requirement req, boolean verbose, String sponsor, boolean preview) throws InstallException 
	{
		PartGraph runtimeGraph = runtime.getRuntimeGraph();
		// Narrow our policy by the req being uninstalled
		List<Pair<Part, Capability>> matches = runtimeGraph.findMatchingCapabilities(policyStore.narrow(req), null);
		if (matches.size() == 0)
		{
			throw new InstallException(req, "Cannot uninstall this req because it is not installed: " + req);
		}
		// When several parts match, only the first one is used.
		Part part = matches.get(0).getF();
		if (!runtimeGraph.containsPart(part))
		{
			throw new InstallException(part, "Cannot uninstall this part because it is not installed: " + part);
		}
		
		boolean sponsored = runtimeGraph.getSponsors(part).contains(sponsor);
		runtimeGraph.unsponsorPart(part, sponsor);
		List<PartLoop> sortedLoops = sortPartsToUninstall(part, runtimeGraph);
		if (preview && sponsored)
		{
			runtimeGraph.sponsorPart(part, sponsor);
		}
		if (verbose)
		{
			if (sortedLoops.isEmpty())
			{
				System.out.println("no parts to uninstall");
			}
			else
			{
				System.out.println("-- sorted parts to uninstall --");
			}
			for (PartLoop loop : sortedLoops)
			{
				boolean depLoop = loop.getParts().size() > 1;
				if (depLoop)
				{
					System.out.println("-- start dependency loop --");
				}
				for (Part uPart : loop.getParts())
				{
					System.out.println(uPart.toShortString());
				}
				if (depLoop)
				{
					System.out.println("-- end dependency loop --");
				}
			}
		}
		return sortedLoops;
	}


	private void removeUnusedPartsFromRuntimeGraph(PartGraph runtimeGraph,
			List<PartLoop> sortedGroups)
	{
		for (PartLoop group : sortedGroups)
		{
			for (Part part : group.getParts())
			{
				runtimeGraph.removeLinks(part);
			}
		}
	}


	private void addNewPartsToRuntimeGraph(PartGraph workingGraph)
	{
		PartGraph runtimeGraph = workingGraph.getParent();
		List<Link> workingLinks = workingGraph.getLinks(false);
		runtimeGraph.addLinks(workingLinks);
	}

	private List<PartLoop> sortPartsToUninstall(Part part, PartGraph runtimeGraph) {
		UninstallSortingWalker walker = new UninstallSortingWalker();
		// just check that the walker is not about to uninstall a part that something else is still using then give up
		if (runtimeGraph.isSponsored(part)) {
			return Collections.emptyList();
		}
		
		// walk the graph from the part, letting the walker collect the parts to uninstall
		GraphWalkingHarness harness = new GraphWalkingHarness(walker, part, runtimeGraph, false, true);
		harness.walk();

		return walker.sort();
	}
}
