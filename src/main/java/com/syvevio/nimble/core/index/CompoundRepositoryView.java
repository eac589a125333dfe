package com.syvevio.nimble.core.index;

import com.syvevio.nimble.core.api.ExtensionPolicyStore;
import com.syvevio.nimble.core.api.Repository;
import com.syvevio.nimble.core.api.RepositoryStore;
import com.syvevio.nimble.core.api.RepositoryView;
import com.syvevio.nimble.core.policy.OptionPolicy;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;

import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Presents a view over a set of other repositories. 
 * Allows repositories to be added and removed dynamically.
 *
 */
public final class CompoundRepositoryView implements RepositoryView, RepositoryStore {

	/**
	 * Sorted by URI, so name lookups scan repositories in URI order and the first match wins. The
	 * map is also the monitor for all mutable state here, including the GC queue.
	 */
	private final Map<URI, Repository> uriToRepo = new TreeMap<>();
	/**
	 * RepoGC copies this reference, so the view and the GC thread always contend on the same
	 * monitor.
	 */
	private final Object lock = uriToRepo;

	/**
	 * Only repositories that have ever had a sponsor get an entry, and an entry may remain with an
	 * empty set.
	 */
	private Map<RepositoryView, Set<Object>> repoToSponsors = new HashMap<>();

	/**
	 * When non-empty, this replaces repositories as the lookup order; see repos().
	 */
	private List<RepositoryView> repositoryPath = new ArrayList<>();
	/**
	 * Insertion order, with a re-added repository moved to the end; this is the default lookup
	 * order.
	 */
	private List<RepositoryView> repositories = new ArrayList<>();

	private RepoGC repoGCQueue = new RepoGC();

	private List<URI> unresolvedRepoPath = Collections.emptyList();

	/**
	 * Milliseconds an unsponsored repository survives. It is read once at class load from
	 * nimble.repo.gc.time, and a non-numeric value fails class initialisation.
	 */
	static final long REPO_GC_TIMEOUT = Long.parseLong(System.getProperty("nimble.repo.gc.time", "60000"));
	/**
	 * A repository can outlive its deadline by up to about this interval.
	 */
	static final long REPO_GC_CHECK_TIME = 5000; // check for gc in this interval

	public CompoundRepositoryView() {
		// Each view starts its own sweeper. It is a daemon so it does not keep the JVM alive, and
		// nothing here stops it.
		Thread th = new Thread(repoGCQueue, "Nimble Repo GC");
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Adds the repository to this view, with the given sponsor.
	 * If sponsor is null then the repository will be dynamically
	 * discarded after a set time has passed if there are no
	 * more sponsors.
	 */
	@Override
	public void addRepository(Repository repo, Object sponsor) {
		synchronized (lock) {
			// Cancel any pending removal first, so re-adding a soft repository keeps it alive; it
			// is queued again below if still unsponsored.
			repoGCQueue.dequeue(repo);
			// Throws NullPointerException for a null base URI, after the dequeue above.
			update(repo);
			// A sponsored repository is never queued here. An unsponsored one is queued only if no
			// earlier sponsor still holds it, looked up by the URI that update has just mapped to
			// this repo.
			if (sponsor != null) {
				sponsor(repo, sponsor);
			} else if (getSponsors(repo.getBaseURI()).isEmpty()) {
				// nobody's got a sponsored this repo,
				// lets queue it up for dynamic garbage collection
				repoGCQueue.queue(repo);
			}
		}
	}

	/**
	 * Forces removal of the repo with the given base URI.
	 * Any sponsors will be removed.
	 */
	@Override
	public Repository forceRemoveRepository(URI uri) {
		synchronized (lock) {
			Repository repo = uriToRepo.get(uri);
			if (repo == null) {
				return null;
			}
			// Copies are iterated because unsponsor mutates the live sponsor set.
			Map<RepositoryView, Set<Object>> snapshot = new HashMap<>(repoToSponsors);
			Set<Object> sponsors = snapshot.get(repo);
			if (sponsors != null) {
				for (Object sponsor : new HashSet<>(sponsors)) {
					// Removing the last sponsor queues the repo, and only that queue entry lets
					// forceForget below forget it.
					unsponsor(repo, sponsor);
				}
			}
			// Only a queued repo is forgotten; the repo is returned either way.
			repoGCQueue.forceForget(repo);
			return repo;
		}
	}

	private void update(Repository repo) {
		synchronized (lock) {
			URI uri = repo.getBaseURI();
			if (uri == null) {
				throw new NullPointerException("Cannot add/update repository with null URI");
			}
			uriToRepo.put(uri, repo);

			// Remove-then-add avoids duplicates and moves an existing entry to the end, so
			// earlier-added repositories win first-match lookups.
			repositories.remove(repo);
			repositories.add(repo);
		}
	}

	private void sponsor(Repository repo, Object sponsor) {
		synchronized (lock) {
			if (sponsor == null) {
				return;
			}
			Set<Object> sponsors = repoToSponsors.get(repo);
			if (sponsors == null) {
				sponsors = new HashSet<>();
				repoToSponsors.put(repo, sponsors);
			}
			if (sponsors.contains(sponsor)) {
				return;
			}
			sponsors.add(sponsor);
		}
	}

	/**
	 * Returns the sponsors of the repository with the given URI
	 * @param uri
	 * @return a copy of the sponsors, empty if there are none
	 */
	@Override
	public Set<Object> getSponsors(URI uri) {
		synchronized (lock) {
			Repository repo = uriToRepo.get(uri);
			// The empty set is immutable; otherwise a copy is returned, so callers cannot change
			// the sponsor set.
			if (repo == null || repoToSponsors.get(repo) == null) {
				return Collections.emptySet();
			}
			return new HashSet<>(repoToSponsors.get(repo));
		}
	}

	/**
	 * Removes the specified sponsor from the sponsor list for the
	 * repository with the given URI.
	 * If there are no further sponsors then the repository will
	 * be queued up for dynamic garbage collection.
	 * @param uri
	 */
	@Override
	public void unsponsor(URI uri, Object sponsor) {
		synchronized (lock) {
			Repository repo = uriToRepo.get(uri);
			// An unknown URI yields null, which the overload ignores.
			unsponsor(repo, sponsor);
		}
	}

	/**
	 * Removes the specified sponsor from the sponsor list for the
	 * specified repository.
	 * If there are no further sponsors then the repository will
	 * be queued up for dynamic garbage collection.
	 */
	@Override
	public void unsponsor(Repository repo, Object sponsor) {
		synchronized (lock) {
			if (repo == null || sponsor == null) {
				return;
			}
			Set<Object> sponsors = repoToSponsors.get(repo);
			if (sponsors == null) {
				return;
			}
			sponsors.remove(sponsor);
			// Queueing overwrites any pending deadline, so each call that leaves the set empty
			// restarts the timeout.
			if (sponsors.isEmpty()) {
				repoGCQueue.queue(repo);
			}
		}
	}

	/**
	 * The repo is not removed from repositoryPath, so a set path can still search it.
	 */
	private void forget(Repository repo) {
		synchronized (lock) {
			repoToSponsors.remove(repo);
			uriToRepo.remove(repo.getBaseURI());
			repositories.remove(repo);
		}
	}

	/**
	 * Sets the path by name.
	 * This method will perform some lookups in order to resolve
	 * the names to URIs.  Once resolved the method {@link #setRepositoryPath(List)}
	 * is called with the result.  If multiple search results are possible, the
	 * first is chosen.
	 * 
	 */
	public void setRepositoryNamePath(List<QRName> names) {
		// resolve the names to URIs
		List<URI> uris = new ArrayList<>(names.size());
		// Names with no matching repository are dropped silently; a name matching several takes
		// the lowest URI.
		for (QRName name : names) {
			URI uri = findRepositoryByName(name);
			if (uri != null) {
				uris.add(uri);
			}
		}
		setRepositoryPath(uris);
	}


	/**
	 * Sets the path by URI.  All other lookups are performed over this
	 * path unless it is cleared.
	 * 
	 * @param repoUris
	 */
	public void setRepositoryPath(List<URI> repoUris) {
		// first resolve the URIs to repos
		List<RepositoryView> repositoryPath = new ArrayList<>();
		// URIs not currently added are dropped from the resolved path. Repositories added later
		// under them are not picked up until the path is set again.
		for (URI uri : repoUris) {
			RepositoryView view = getRepository(uri);
			if (view != null) {
				repositoryPath.add(view);
			}
		}
		// The caller's list is kept as given, including URIs that did not resolve.
		unresolvedRepoPath = repoUris;
		// If no URI resolved, the path is empty and lookups fall back to all repositories.
		this.repositoryPath = repositoryPath;
	}

	/**
	 * @return the list of repositories over which lookups are performed.  This currently
	 * provide the user requested path and not any repositories added along the way.
	 */
	public List<URI> getRepositoryPath() {
		return unresolvedRepoPath;
	}

	/**
	 * @param uri the URI
	 * @return the repository with the given URI
	 */
	@Override
	public Repository getRepository(URI uri) {
		synchronized (lock) {
			return uriToRepo.get(uri);
		}
	}

	/**
	 * find a repository based on a name
	 * @param match
	 * @return the URI of the repository or null if not found
	 */
	public URI findRepositoryByName(QRName match) {
		synchronized (lock) {
			for (Map.Entry<URI, Repository> entry : uriToRepo.entrySet()) {
				QVName repoName = entry.getValue().getName();
				if (match.matches(repoName)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * @return true if the given repository is in this index
	 */
	@Override
	public boolean containsRepository(URI uri) {
		// TreeMap rejects null keys, so null is answered here before the lookup.
		if (uri == null) {
			return false;
		}
		synchronized (lock) {
			return uriToRepo.containsKey(uri);
		}
	}

	/**
	 * @param capQName the capability qualified name
	 * @return the capabilities with the given name
	 */
	@Override
	public List<Capability> getCapabilities(QName capQName) {
		List<Capability> caps = new ArrayList<>();
		// Results are concatenated in repos() order; the same capability may appear once per
		// repository offering it.
		for (RepositoryView rv : repos()) {
			caps.addAll(rv.getCapabilities(capQName));
		}
		return caps;
	}

	/**
	 * @param extQVName name of the extension in the form (name,version)
	 * @return the extension with the given name
	 */
	@Override
	public Extension getExtensionNamed(QVName extQVName) {
		// The first repository in lookup order wins.
		for (RepositoryView rv : repos()) {
			Extension ext = rv.getExtensionNamed(extQVName);
			if (ext != null) {
				return ext;
			}
		}
		return null;
	}

	/**
	 * find a part based on its unique identity
	 * @param pid
	 * @return null if not found
	 */
	@Override
	public Part getPart(PartID pid) {
		for (RepositoryView rv : repos()) {
			Part p = rv.getPart(pid);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Queries the index with a requirement returning the list of parts and the 
	 * capabilities that match.
	 * @param req requirement
	 * @return list of parts and associated capabilities
	 */
	@Override
	public List<Pair<Part, Capability>> getPartCapsMatching(Requirement req) {
		List<Pair<Part, Capability>> extCaps = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			extCaps.addAll(rv.getPartCapsMatching(req));
		}
		return extCaps;
	}

	/**
	 * Queries the index with a requirement returning the list of extensions and the 
	 * capabilities that match.
	 * @param req requirement
	 * @return list of extensions and associated capabilities
	 */
	@Override
	public List<Pair<Extension, Capability>> getExtCapsMatching(Requirement req) {
		List<Pair<Extension, Capability>> extCaps = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			extCaps.addAll(rv.getExtCapsMatching(req));
		}
		return extCaps;
	}

	/**
	 * Queries the index with a capability qualified name returning all extensions that advertise such a capability
	 * @param capQVName
	 * @return list of extensions associated with the given capability
	 */
	@Override
	public List<Extension> getExtensionsWithCapability(QVName capQVName) {
		List<Extension> extensions = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			extensions.addAll(rv.getExtensionsWithCapability(capQVName));
		}
		return extensions;
	}

	/**
	 * @return the policies that enable extensions by part qualified name.
	 */
	@Override
	public Map<QVName, QRName> getExtensionPolicies() {
		Map<QVName, QRName> policies = new HashMap<>();
		for (RepositoryView rv : repos()) {
			// Later repositories overwrite earlier ones for the same key, the reverse of the
			// first-match lookups.
			policies.putAll(rv.getExtensionPolicies());
		}
		return policies;
	}

	/**
	 * @return the parts in this index
	 */
	@Override
	public List<Part> getParts() {
		List<Part> parts = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			parts.addAll(rv.getParts());
		}
		return parts;
	}

	/**
	 * @return the extensions in this index
	 */
	@Override
	public List<Extension> getExtensions() {
		List<Extension> exts = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			exts.addAll(rv.getExtensions());
		}
		return exts;
	}

	/**
	 * @param qname part name to match
	 * @return the parts with the given name
	 */
	@Override
	public List<Part> getPartsNamed(QName qname) {
		List<Part> parts = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			parts.addAll(rv.getPartsNamed(qname));
		}
		return parts;
	}

	/**
	 * @param capQVName the capability name in the form (name,version)
	 * @return the parts that offer such a capability
	 */
	@Override
	public List<Part> getPartsWithCapability(QVName capQVName) {
		List<Part> parts = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			parts.addAll(rv.getPartsWithCapability(capQVName));
		}
		return parts;
	}

	/**
	 * @return true if the index contains no entries
	 */
	@Override
	public boolean isEmpty() {
		// True when there are no repositories at all.
		for (RepositoryView rv : repos()) {
			if (!rv.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param partName the qualified name of a part to check for
	 * @return the extensions that are offered by a part with the given qualified name
	 */
	@Override
	public List<Extension> getExtensions(QVName partName) {
		List<Extension> exts = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			exts.addAll(rv.getExtensions(partName));
		}
		return exts;
	}

	/**
	 * @param extension extension to check
	 * @param partName part to check for
	 * @return determines whether the given extension is enabled for the given part
	 */
	@Override
	public boolean isEnabled(Extension extension, QVName partName) {
		// Enabled if any repository enables it.
		for (ExtensionPolicyStore eps : repos()) {
			if (eps.isEnabled(extension, partName)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * @param pr pair of part and requirement
	 * @return the policy associated with the given pair of part and requirement
	 */
	@Override
	public OptionPolicy getOptionPolicy(Pair<Part, Requirement> pr) {
		for (RepositoryView rv : repos()) {
			OptionPolicy policy = rv.getOptionPolicy(pr);
			// Identity comparison: the first repository returning anything but DEFAULT decides.
			if (OptionPolicy.DEFAULT != policy) {
				return policy;
			}
		}
		return OptionPolicy.DEFAULT;
	}

	/**
	 * send a string representation of the policies in this repository
	 * @param out stream to send output to
	 */
	@Override
	public void listPolicies(PrintStream out) {
		for (RepositoryView rv : repos()) {
			rv.listPolicies(out);
		}
	}

	/**
	 * Given a requirement, applies policy in the repository to narrow down the requirement.
	 * @param req requirement
	 * @return narrowed down requirement
	 */
	@Override
	public Requirement narrow(Requirement req) {
		for (RepositoryView rv : repos()) {
			// Each repository narrows the result of the previous one, so order affects the
			// outcome.
			req = rv.narrow(req);
		}
		return req;
	}

	/**
	 * @param req requirement
	 * @return the parts that match the requirement
	 */
	@Override
	public List<Part> findMatchingParts(Requirement req) {
		List<Part> matches = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			matches.addAll(rv.findMatchingParts(req));
		}
		return matches;
	}

	/**
	 * @param req requirement
	 * @return all extensions that match the requirement
	 */
	@Override
	public List<Extension> findMatchingExtension(Requirement req) {
		List<Extension> matches = new ArrayList<>();
		for (RepositoryView rv : repos()) {
			matches.addAll(rv.findMatchingExtension(req));
		}
		return matches;
	}


	/**
	 * @return null
	 */
	@Override
	public QVName getName() {
		return null;
	}

	@Override
	public Map<RepositoryView, Set<Object>> getRepositories() {
		synchronized(lock) {
			// Only repositories with a sponsor entry appear. The map is new, but the sponsor sets
			// are the same objects held here.
			return new HashMap<>(repoToSponsors);
		}
	}

	/**
	 * @return the view over the current repository path, or repositories if none set.
	 */
	private List<RepositoryView> repos() {
		// A fresh list each call, copied under the lock, so the aggregating loops see a fixed set
		// of views while repositories come and go.
		synchronized (lock) {
			if (repositoryPath.isEmpty()) {
				return new ArrayList<>(repositories);
			} else {
				return new ArrayList<>(repositoryPath);
			}
		}
	}

	/**
	 * Garbage collects dynamic repos.
	 * Repositories may be "soft boot" when they have no sponsors. If they remain
	 * sponsorless after a certain time then they are forgotten.
	 */
	class RepoGC implements Runnable {

		/**
		 * Deadline in epoch milliseconds per queued repo, guarded by the view's lock.
		 */
		private Map<Repository, Long> repoToRemovalTime = new HashMap<>();
		private Object lock;

		RepoGC() {
			lock = CompoundRepositoryView.this.lock;
		}

		public void queue(Repository repo) {
			synchronized (lock) {
				// Queued at 1000 with the default timeout gives 61000; the entry is forgotten on
				// the first sweep after that.
				repoToRemovalTime.put(repo, System.currentTimeMillis() + REPO_GC_TIMEOUT);
			}
		}

		public void dequeue(Repository repo) {
			synchronized (lock) {
				repoToRemovalTime.remove(repo);
			}
		}

		public void forceForget(Repository repo) {
			synchronized (lock) {
				if (repoToRemovalTime.remove(repo) != null) {
					forget(repo);
				}
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Sleeps outside the lock so adds and sponsor changes are not held up.
					Thread.sleep(REPO_GC_CHECK_TIME);
					synchronized (lock) {
						// Iterate a copy because entries are removed from the live map in this
						// loop.
						Map<Repository, Long> snapshot = new HashMap<>(repoToRemovalTime);
						for (Map.Entry<Repository, Long> repoTime : snapshot.entrySet()) {
							Repository repo = repoTime.getKey();
							Set<Object> sponsors = repoToSponsors.get(repo);
							if (sponsors != null && !sponsors.isEmpty()) {
								// someone has managed to sponsor this repo
								// ignore it, it will be handled elsewhere
								// by removing the "soft boot"
								repoToRemovalTime.remove(repo);
							} else if (repoTime.getValue() < System.currentTimeMillis()) {
								// repo has timed out
								repoToRemovalTime.remove(repo);
								forget(repo);
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop, and this view collects no further repositories.
				e.printStackTrace();
			}

		}
	}
}
