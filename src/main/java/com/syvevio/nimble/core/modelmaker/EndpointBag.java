/*
 * Base for builders that gather a named, versioned endpoint's requirement helpers, capability
 * helpers, typed attributes and artifact URIs before a subclass turns them into a model object.
 * The self-typed parameter T lets each setter return the subclass type, so a chain such as new
 * PartHelper(...).ver(1).cap(...) keeps subclass methods in reach. Category, name and version feed
 * a QVName that getQVName builds lazily and that their setters drop. The copy constructor and the
 * list getters clone each helper, so callers get helpers of their own rather than the bag's.
 */
package com.syvevio.nimble.core.modelmaker;

import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.TypedProperty;
import com.syvevio.types.criteria.Version;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * If you want very easy endpoints you can simply construct an <code>EndpointBag.newAllPurposeBag()</code> and use the methods on it.  Otherwise
 * you'll want to use subclasses such as ExtensionHelper, PartHelper, etc.
 */
public class EndpointBag<T extends EndpointBag<T>>
{
  /**
   * A concrete subclass that binds T to itself, so a general bag can be made without choosing a
   * specific helper type.
   */
  static class AllPurposeEndpointBag extends EndpointBag<AllPurposeEndpointBag>
  {
    public AllPurposeEndpointBag()
    {
      super();
    }

    public AllPurposeEndpointBag(QVName qvName)
    {
      super(qvName);
    }

    public AllPurposeEndpointBag(String category, String name)
    {
      super(category, name);
    }
  }

  public static EndpointBag<?> newAllPurposeBag()
  {
    return new AllPurposeEndpointBag();
  }

  public static EndpointBag<?> newAllPurposeBag(QVName qvName)
  {
    return new AllPurposeEndpointBag(qvName);
  }

  protected String category;
  protected String name;
  protected Version version = Version.DEFAULT_VERSION;

  /**
   * Kept in insertion order; builderReq is the only method that puts an entry at the front.
   */
  protected List<RequirementHelper> requirements = new ArrayList<RequirementHelper>();
  protected List<CapabilityHelper> capabilities = new ArrayList<CapabilityHelper>();
  /**
   * Keyed by attribute name, with each value wrapped by attr into a TypedProperty, so a repeated
   * name replaces the earlier property.
   */
  protected Map<String, TypedProperty> attributes = new TreeMap<String, TypedProperty>();
  protected Map<String, URI> artifactNameToURI = new TreeMap<String, URI>();

  /**
   * Built and cached by getQVName() on its first call, from category, name and version as they are
   * at that moment; the setters of those three drop it.
   */
  private QVName qvName;

  public EndpointBag()
  {

  }

  public EndpointBag(String category, String name)
  {
    this.name = name;
    this.category = category;
  }

  public EndpointBag(QVName qvname)
  {
    this.name = qvname.getName();
    this.category = qvname.getCategory();
    this.version = qvname.getVersion();
  }

  /**
   * Helpers are cloned one by one and the maps are copied, but the cached qvName is not carried
   * over, so the new bag builds its own on first use.
   */
  public EndpointBag(EndpointBag<?> bag)
  {
    this.category = bag.category;
    this.name = bag.name;
    this.version = bag.version;
    this.requirements = copyReqs(bag.requirements);
    this.capabilities = copyCaps(bag.capabilities);
    this.attributes = new TreeMap<String, TypedProperty>(bag.attributes);
    this.artifactNameToURI = new TreeMap<String, URI>(bag.artifactNameToURI);
  }
  private List<CapabilityHelper> copyCaps(List<CapabilityHelper> old)
  {
      List<CapabilityHelper> newHelpers = new ArrayList<CapabilityHelper>();
      // Each helper is cloned rather than shared, so changes to a copy's helpers, such as a site
      // set during a digest, do not reach the source list.
      for (CapabilityHelper helper : old) {
        newHelpers.add((CapabilityHelper)helper.clone());
      }
      return newHelpers;
  }

  private List<RequirementHelper> copyReqs(List<RequirementHelper> old)
  {
      List<RequirementHelper> newHelpers = new ArrayList<RequirementHelper>();
      for (RequirementHelper helper : old) {
        newHelpers.add((RequirementHelper)helper.clone());
      }
      return newHelpers;
  }

  /**
   * Each setter of category, name or version clears qvName, so the next getQVName reflects the
   * change.
   */
  public T category(String category)
  {
    this.category = category;
    this.qvName = null;
    return (T) this;
  }

  public T name(String name)
  {
    this.name = name;
    this.qvName = null;
    return (T) this;
  }

  public T ver(int maj)
  {
    return ver(maj, 0, 0, "");
  }

  public T ver(int maj, int min)
  {
    return ver(maj, min, 0, "");
  }

  public T ver(int maj, int min, int mic)
  {
    return ver(maj, min, mic, "");
  }

  /**
   * The shorter overloads route here with zeros; for example, ver(3) becomes Version(3, 0, 0, "").
   */
  public T ver(int maj, int min, int mic, String qual)
  {
    this.version = new Version(maj, min, mic, qual).intern();
    this.qvName = null;
    return (T) this;
  }

  public T ver(Version version)
  {
    this.version = version;
    this.qvName = null;
    return (T) this;
  }

  /**
   * Adds the helper itself, not a copy, so the caller's later changes to it still reach this bag.
   */
  public T cap(CapabilityHelper cap)
  {
    this.capabilities.add(cap);
    return (T) this;
  }

  /**
   * Will add the supplied capabilities to the end of the current capability list.
   */
  public T caps(Collection<CapabilityHelper> caps)
  {
    this.capabilities.addAll(caps);
    return (T) this;
  }

  public T reqs(List<RequirementHelper> reqs)
  {
    this.requirements.addAll(reqs);
    return (T) this;
  }

  public T req(RequirementHelper req)
  {
    this.requirements.add(req);
    return (T) this;
  }

  /**
   * Adds the supplied requirement in the first position of the requirement list.
   */
  public T builderReq(RequirementHelper builderReq)
  {
      // Index 0 shifts the existing entries back one place, so after two calls the later
      // requirement comes first.
      this.requirements.add(0, builderReq);
      return (T) this;
  }

  /**
   * Each entry goes through attr(name, value) and is wrapped in a TypedProperty.
   */
  public T attrs(Map<String,Object> attrs)
  {
    for (Map.Entry<String,Object> attr : attrs.entrySet())
      attr(attr.getKey(), attr.getValue());

    return (T) this;
  }

  public T attr(String name, Object value)
  {
    this.attributes.put(name, new TypedProperty(name, value));
    return (T) this;
  }

  public T attr(String name, String type, String value)
  {
    this.attributes.put(name, new TypedProperty(name, type, value));
    return (T) this;
  }

  public T artifacts(Map<String,URI> nameToURI)
  {
    this.artifactNameToURI.putAll(nameToURI);
    return (T) this;
  }

  public T artifact(String name, URI uri)
  {
    this.artifactNameToURI.put(name, uri);
    return (T) this;
  }

  public String getCategory()
  {
    return this.category;
  }

  public String getName()
  {
    return this.name;
  }

  public Version getVersion()
  {
    return this.version;
  }

  public QVName getQVName()
  {
    if (this.qvName == null) {
      this.qvName = new QVName(this.category, this.name, this.version);
    }
    return this.qvName;
  }

  /**
   * Returns fresh clones on every call, so editing the returned list or helpers leaves the bag
   * unchanged.
   */
  public List<RequirementHelper> getRequirements()
  {
    return copyReqs(this.requirements);
  }

  public List<CapabilityHelper> getCapabilities()
  {
      return copyCaps(this.capabilities);
  }

  /**
   * Unwraps each TypedProperty into its plain value, keyed by the property's own name.
   */
  public Map<String, Object> getAttributes()
  {
    TreeMap<String, Object> vm = new TreeMap<String, Object>();
    for (TypedProperty tp : this.attributes.values()) {
      vm.put(tp.getName(), tp.getValue());
    }
    return vm;
  }

  public Map<String, URI> getArtifactNameToURI()
  {
    return new TreeMap<String, URI>(this.artifactNameToURI);
  }

  /**
   * Goes through getQVName, so the first call also builds and caches the name.
   */
  @Override
  public String toString()
  {
    return getQVName().toString();
  }
}
