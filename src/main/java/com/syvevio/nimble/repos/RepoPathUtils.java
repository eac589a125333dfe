/*
 * Handles comma-separated repository paths: combining two paths, splitting one into QRName entries
 * or URIs, loading each listed repository into a RepositoryStore for a sponsor, and finding a
 * stored repository's base URI by name. validatePath and loadMissingRepos both go through
 * toURIPath, which splits at every comma, while toNamePath keeps commas that sit inside brackets.
 * The methods keep no state of their own.
 */
package com.syvevio.nimble.repos;

import com.syvevio.nimble.core.api.Repository;
import com.syvevio.nimble.core.api.RepositoryParser;
import com.syvevio.nimble.core.api.RepositoryStore;
import com.syvevio.nimble.core.api.RepositoryView;
import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.QRName;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class RepoPathUtils {


    public static String combineRepoPaths(String systemPath, String compositePath) {
        /*
         * When both paths exist, the composite path comes first and the
         * system path is appended after it.
         */
        if (isEmpty(systemPath)) {
            return compositePath;
        } else if (!isEmpty(compositePath)) {
            return new StringBuilder(compositePath)
                .append(",").append(systemPath)
                .toString();
        } else {
            return systemPath;
        }
    }

    private static boolean isEmpty(String str) {
        if ((str == null) || (str.length() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
    * Validate that the specified repo path is a valid comma sep list of URIs.
    */
    public static void validatePath(String repoPath) throws URISyntaxException {
        // The parsed list is discarded; only the exception thrown for the first token that is not
        // a valid URI matters.
        toURIPath(repoPath);
    }

    /**
     * Converts a Nimble repo path into a list of QRNames
     * @throws FormatException
     */
    public static List<QRName> toNamePath(String repoPath) throws FormatException {
        // A null path gives an immutable empty list, while an empty or blank string yields an
        // empty ArrayList because no entry is ever added.
        if (repoPath == null) {
            return Collections.emptyList();
        }

        /*
         * 1. split the path at commas, ignoring any between brackets ([ ] or ( ))
         * 2. for each non-empty token, use it as a path component
         */
        ArrayList<String> pathEntries = new ArrayList<String>();
        boolean inRange = false;
        int start = 0;
        for (int i=0; i < repoPath.length(); i++) {
            int ch = repoPath.charAt(i);
            if (!inRange && ch == '[' || ch == '(') {
                inRange = true;
            } else if (inRange && ch == ']' || ch == ')') {
                inRange = false;
            } else if (!inRange && ch == ',') {
                String entry = repoPath.substring(start, i).trim();
                if (entry.length() != 0) pathEntries.add(entry);
                start = i + 1;
            }
        }
        if (start < repoPath.length()) {
            String entry = repoPath.substring(start).trim();
            if (entry.length() != 0) pathEntries.add(entry);
        }

        List<QRName> repos = new ArrayList<>(pathEntries.size());
        for (String repoStr : pathEntries) {
            // The first entry that QRName.parse rejects ends the whole call with its
            // FormatException.
            repos.add(QRName.parse(repoStr));
        }

        return repos;
    }

    public static List<URI> toURIPath(String repoPath) throws URISyntaxException {
        if (repoPath == null || repoPath.trim().length() == 0) {
            return Collections.emptyList();
        }
        List<URI> result = new LinkedList<>();
        // StringTokenizer skips empty tokens between adjacent commas, and each token is trimmed
        // before it is parsed.
        StringTokenizer tokenizer = new StringTokenizer(repoPath, ",");
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            result.add(new URI(token));
        }
        return result;
    }

    public static List<URI> loadMissingRepos(String repoPath, RepositoryStore store,
            RepositoryParser parser, Object sponsor) throws Exception {
        // Unlike toURIPath, a null or blank path gives null here rather than an empty list.
        if (repoPath == null || repoPath.trim().length() == 0) {
            return null;
        }

        List<URI> uriPath = toURIPath(repoPath);

        // Missing repositories are loaded by the parser for the sponsor, and repositories already
        // in the store are added again for it; the first failure is rethrown with the URI in its
        // message, after the earlier URIs have already been handled.
        for (URI uri : uriPath) {
            try {
                Repository repo = store.getRepository(uri);
                if (repo == null) {
                    parser.load(uri, sponsor);
                } else {
                    // make sure it's in the store for this sponsor.
                    store.addRepository(repo, sponsor);
                }
            } catch (Exception e) {
                throw new Exception("unable to load repo: " + uri, e);
            }
        }
        return uriPath;
    }

    /**
     * Returns the base URI of the first Repository whose name the QRName matches, in the map's
     * iteration order, or null if none does.
     */
    public static URI findRepositoryByName(RepositoryStore repoStore, QRName match) {
        Map<RepositoryView, Set<Object>> repos = repoStore.getRepositories();

        for (RepositoryView repoView : repos.keySet()) {
            if (repoView instanceof Repository) {
                if (match.matches(repoView.getName())) {
                    return ((Repository)repoView).getBaseURI();
                }
            }
        }
        return null;
    }
}
