/*
 * Adapts an object of any class to WritableCache by calling its public methods through reflection,
 * looked up by name and parameter types on each call. File operations map to cache methods, and
 * queries map to a cachectl method taking command-line style arguments. A failure thrown by the
 * target surfaces as itself when it is an IOException and is otherwise wrapped in
 * UndeclaredThrowableException. Lookup and access errors are wrapped the same way, except in
 * getKnownLocations, which lets them propagate unchanged.
 */
package com.syvevio.nimble.core.caching;

import com.syvevio.types.criteria.QVName;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PoshCache implements WritableCache {

  private Object poshCache;

  public PoshCache(Object cache) {
    poshCache = cache;
  }

  @Override
  public URL cache(URI rawURI) throws IOException {
    try {
      Method m = poshCache.getClass().getMethod("cache", URL.class);
      return (URL) m.invoke(poshCache, rawURI.toURL());
    } catch (InvocationTargetException e) {
      // Unwraps the target's own exception: an IOException passes through unchanged, and anything
      // else is wrapped.
      if(e.getCause() instanceof IOException)
        throw (IOException) e.getCause();
      else
        throw new UndeclaredThrowableException(e.getCause());
    } catch (Exception e) {
      throw new UndeclaredThrowableException(e);
    }
  }

  @Override
  public URL writeCache(URL source, URI rawURI) throws IOException {
    try {
      // writeCache uses the two-argument cache overload, which takes the source URL and the raw
      // URI.
      Method m = poshCache.getClass().getMethod("cache", URL.class, URI.class);
      return (URL) m.invoke(poshCache, source, rawURI);
    } catch (InvocationTargetException e) {
      if(e.getCause() instanceof IOException)
        throw (IOException) e.getCause();
      else
        throw new UndeclaredThrowableException(e.getCause());
    } catch (Exception e) {
      throw new UndeclaredThrowableException(e);
    }
  }

  @Override
  public String getURIByName(String name, String ver) throws IOException {
    try {
      Method m = poshCache.getClass().getMethod("cachectl", String[].class);
      String[] args = new String[] { "-N", name, "-I", ver };
      // The cast passes the array as the single varargs argument of invoke instead of spreading
      // its elements as separate arguments.
      return (String) m.invoke(poshCache, (Object) args);
    } catch (InvocationTargetException e) {
      if(e.getCause() instanceof IOException)
        throw (IOException) e.getCause();
      else
        throw new UndeclaredThrowableException(e.getCause());
    } catch (Exception e) {
      throw new UndeclaredThrowableException(e);
    }
  }

  @Override
  public Map<QVName, URI> getKnownLocations() throws Exception {
    Method m = poshCache.getClass().getMethod("cachectl", String[].class);
    String[] args = new String[] { "-m" };
    // The returned map's keys are names, optionally followed by ';' and a version, and its values
    // must parse as URIs or this throws URISyntaxException.
    Map<String, String> rawRepoMap = (Map<String, String>) m.invoke(poshCache, (Object) args);
    Map<QVName, URI> repoMap = new HashMap<QVName, URI>();
    for (Map.Entry<String, String> entry : rawRepoMap.entrySet()) {
      QVName qvName = QVName.parse(toVersionedName(entry.getKey()));
      URI uri = new URI(entry.getValue());
      repoMap.put(qvName, uri);
    }
    return repoMap;
  }

  private String toVersionedName(String nameStr) {
    // A name without a version gets version 0, then ';' becomes ':' for QVName.parse: foo becomes
    // foo:0 and foo;1.2 becomes foo:1.2.
    if (!nameStr.contains(";"))
      nameStr += ";0";
    nameStr = nameStr.replace(";", ":");
    return nameStr;
  }

  @Override
  public boolean isCached(URI uri) throws IOException {
    try {
      Method m = poshCache.getClass().getMethod("isCached", URI.class);
      return (Boolean) m.invoke(poshCache, uri);
    } catch (InvocationTargetException e) {
      if(e.getCause() instanceof IOException)
        throw (IOException) e.getCause();
      else
        throw new UndeclaredThrowableException(e.getCause());
      } catch (Exception e) {
      throw new UndeclaredThrowableException(e);
    }
  }

  @Override
  public Set<String> getMetaIndexes() throws Exception {
    // Reports the whole adapted cache as one index named posh.
    return Collections.singleton("posh");
  }

}
