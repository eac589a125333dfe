/*
 * Reads and writes a named index of name-and-version to URI entries kept in a Java properties
 * file. An optional base URI is used to resolve relative entries.
 */
package com.syvevio.nimble.core.caching;

import com.syvevio.types.criteria.QVName;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class MetaIndexStore {

  private static final String BASE_URI_PROP      = "index.base.uri";
  private static final String NAME_PROP          = "index.name";
  private String name;
  private URI baseURI;
  private Map<QVName, URI> nameToURI = new TreeMap<QVName, URI>();

  public MetaIndexStore() {
  }

  public MetaIndexStore(String name, URI baseURI, Map<QVName, URI> nameToURI) {
    this.name = name;
    this.nameToURI = nameToURI;
    this.baseURI = baseURI;
  }

  public String getName() {
    return name;
  }

  public Map<QVName, URI> getNameToURI() {
    return nameToURI;
  }

  public static void main(String[] args) {
 
  }

  public void load(URL src) throws Exception {
    InputStream miis = null;
    try {
      miis = src.openStream();
      // The map is reset before parsing, so a load that fails part way leaves only the entries
      // read up to that point.
      nameToURI = new TreeMap<>();
      Properties props = new Properties();
      props.load(miis);
      // Both special keys are removed so that the loop below sees only entry keys.
      name = (String) props.remove(NAME_PROP);
      String baseURIStr = (String) props.remove(BASE_URI_PROP);
      if(baseURIStr == null)
        baseURIStr = src.toString();
      else if(!baseURIStr.endsWith("/"))
        baseURIStr += "/";
      baseURI = URI.create(baseURIStr);
      if (name == null)
        throw new Exception("Missing index.name property");

      for (java.util.Map.Entry<Object, Object> location : props.entrySet()) {
        String key = (String) location.getKey();
        // ';' separates name and version in keys because an unescaped ':' would end the key in the
        // properties format; store writes the same form.
        key = key.replace(";", ":");
        QVName qvName = QVName.parse(key);
        URI uri = new URI((String) location.getValue());
        if(!uri.isAbsolute())
          uri = baseURI.resolve(uri.toString());
        nameToURI.put(qvName, uri);
      }
    } finally {
      if(miis !=null)
        miis.close();
    }
  }

  public void store(OutputStream mios) throws Exception {
    Properties props = new Properties();
    // A null name makes Properties.put throw NullPointerException, so store needs a name set by
    // load or by the constructor.
    props.put(NAME_PROP, name);
    if(baseURI != null)
      props.put(BASE_URI_PROP, baseURI.toString());
    for (Map.Entry<QVName, URI> entry : nameToURI.entrySet()) {
      QVName key = entry.getKey();
      String indexName = key.getName() + ";" + key.getVersion();
      String indexURI = entry.getValue().toString();
      props.put(indexName, indexURI);
    }
    props.store(mios, "written by MetaIndexStore");
  }

}
