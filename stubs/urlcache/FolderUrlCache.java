package urlcache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

/**
 * Test stand-in for the shell's URL cache object that the host registers with
 * url.cache.provider=posh and that com.syvevio.nimble.core.caching.PoshCache calls by reflection.
 * It has only the members PoshCache calls. It copies each artifact into a folder it owns, keyed by
 * the raw URI it was cached under, and names a copy by the Bundle-SymbolicName and Bundle-Version
 * of its jar manifest (a copy without them is held but has no name).
 */
public class FolderUrlCache {

  private final Path folder;
  private final Map<URI, Path> copies = new TreeMap<>();
  private final Map<URI, String> names = new TreeMap<>();
  private final Map<URI, Version> versions = new TreeMap<>();

  public FolderUrlCache(Path folder) throws IOException {
    this.folder = Files.createDirectories(folder);
  }

  /** Gives the local copy of the URL, fetching it first when not held. */
  public synchronized URL cache(URL url) throws IOException {
    URI raw;
    try {
      raw = url.toURI();
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
    Path copy = copies.get(raw);
    return copy != null ? copy.toUri().toURL() : cache(url, raw);
  }

  /** Copies what source gives into the folder and holds it under raw. */
  public synchronized URL cache(URL source, URI raw) throws IOException {
    Path copy = copies.getOrDefault(raw, folder.resolve(copies.size() + ".jar"));
    try (InputStream in = source.openStream()) {
      Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
    }
    copies.put(raw, copy);
    names.remove(raw);
    versions.remove(raw);
    try (JarFile jar = new JarFile(copy.toFile())) {
      Manifest mf = jar.getManifest();
      String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
      if (bsn != null) {
        names.put(raw, bsn.split(";")[0].trim());
        versions.put(raw, Version.parseVersion(mf.getMainAttributes().getValue("Bundle-Version")));
      }
    } catch (IOException notAJar) {
      // held without a name
    }
    return copy.toUri().toURL();
  }

  public synchronized boolean isCached(URI raw) {
    return copies.containsKey(raw);
  }

  /**
   * "-m" gives a map of "name;version" to raw URI for every named copy. "-N name [-I version or
   * range]" gives the raw URI of the newest copy of that name within the range, or null.
   */
  public synchronized Object cachectl(String[] args) {
    if (args.length == 1 && "-m".equals(args[0])) {
      Map<String, String> all = new TreeMap<>();
      for (Map.Entry<URI, String> e : names.entrySet())
        all.put(e.getValue() + ";" + versions.get(e.getKey()), e.getKey().toString());
      return all;
    }
    String name = null;
    VersionRange range = new VersionRange("0");
    for (int i = 0; i + 1 < args.length; i += 2) {
      if ("-N".equals(args[i]))
        name = args[i + 1];
      else if ("-I".equals(args[i]))
        range = VersionRange.valueOf(args[i + 1]);
      else
        throw new IllegalArgumentException("unknown option " + args[i]);
    }
    URI newest = null;
    for (Map.Entry<URI, String> e : names.entrySet()) {
      Version v = versions.get(e.getKey());
      if (e.getValue().equals(name) && range.includes(v)
          && (newest == null || v.compareTo(versions.get(newest)) > 0))
        newest = e.getKey();
    }
    return newest == null ? null : newest.toString();
  }
}
