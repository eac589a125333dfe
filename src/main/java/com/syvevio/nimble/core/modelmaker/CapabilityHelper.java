/*
 * Collects the parts of one capability through chained setters that each return this helper:
 * category, name, version, attributes, mandatory attribute names, used requirement names, a client
 * limit and a site. digest() turns that state into a Capability, and the name is the only value it
 * checks, since every other field has a default. Helpers are mutable and can be held in lists by
 * owners such as EndpointBag, so clone() copies the four collections to keep a copy's later
 * changes apart from the original's.
 */
package com.syvevio.nimble.core.modelmaker;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityAttributes;
import com.syvevio.nimble.core.types.NamedSite;
import com.syvevio.nimble.core.types.Site;
import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CapabilityHelper implements Cloneable
{
  private String category;
  private String name;
  /**
   * Both ver overloads and setVersion overwrite this, and the QVName constructor takes it from the
   * name.
   */
  private Version version = Version.DEFAULT_VERSION;

  /**
   * A TreeMap keeps attributes sorted by name, so toString and getAttrs() list them in key order,
   * and a repeated name replaces its earlier value.
   */
  private Map<String, Object> attributes = new TreeMap<>();
  /**
   * Consulted only by getAttrType, which falls back to AttributeType.DEFAULT; digest() does not
   * pass these types on.
   */
  private Map<String, AttributeType> attributeTypes = new TreeMap<>();
  /**
   * A set, so naming the same mandatory attribute twice keeps one entry.
   */
  private Set<String> mandatoryAttributes = new TreeSet<>();
  /**
   * A TreeSet, so using the same requirement name twice keeps one entry.
   */
  private Set<QName> usedRequirements = new TreeSet<>();

  private int maxClients = Capability.UNLIMITED_CLIENTS;

  /**
   * Null until a site overload is called; digest() passes it as it is, and the digest methods of
   * ExtensionHelper and PartHelper set it just before digesting.
   */
  private Site site;

  public CapabilityHelper(String category)
  {
    this.category = category;
  }

  /**
   * Unlike the one-argument constructor, this rejects a null name at once and puts the category in
   * the message.
   */
  public CapabilityHelper(String category, String name)
  {
    this.category = category;
    this.name = name;
    if (name == null) {
      throw new NullPointerException("null capability name for category: " + category);
    }
  }

  /**
   * Takes the version from the name as well, so no ver call is needed afterwards.
   */
  public CapabilityHelper(QVName qvName)
  {
    this.category = qvName.getCategory();
    this.name = qvName.getName();
    this.version = qvName.getVersion();
  }

  /**
   * Sets the name (must be set).
   */
  public CapabilityHelper name(String name)
  {
    this.name = name;
    return this;
  }

  /**
   * Sets the category.
   */
  public CapabilityHelper category(String category)
  {
    this.category = category;
    return this;
  }

  /**
   * Creates a capability from this helper.
   */
  public Capability digest() throws ValidationException
  {
    // A name left unset by the one-argument constructor, or cleared through name(null), is caught
    // here as a ValidationException.
    if (name == null) {
      throw new ValidationException("The capability must have a name" + category);
    }
    // Builds a new CapabilityAttributes and Capability on each call, so two calls give two
    // separate objects made from the state at each call.
    CapabilityAttributes fca = new CapabilityAttributes(attributes, mandatoryAttributes);
    return new Capability(site, category, name, version, fca, usedRequirements, maxClients);
  }

  public CapabilityHelper ver(Version version)
  {
    this.version = version;
    return this;
  }

  public CapabilityHelper ver(int maj)
  {
    return ver(maj, 0, 0, "");
  }

  public CapabilityHelper ver(int maj, int min)
  {
    return ver(maj, min, 0, "");
  }

  public CapabilityHelper ver(int maj, int min, int mic)
  {
    return ver(maj, min, mic, "");
  }

  /**
   * Every shorter ver overload lands here with zeros and an empty qualifier; for example, ver(2,
   * 1) builds Version(2, 1, 0, "") and interns it.
   */
  public CapabilityHelper ver(int maj, int min, int mic, String qual)
  {
    this.version = new Version(maj, min, mic, qual).intern();
    return this;
  }

  public CapabilityHelper attr(String name, Object value)
  {
    this.attributes.put(name, value);
    return this;
  }

  public CapabilityHelper attrType(String name, AttributeType type)
  {
    this.attributeTypes.put(name, type);
    return this;
  }

  /**
   * adds a mandatory attribute that must be supplied by clients filtering on this
   * capability when they require this capability
   */
  public CapabilityHelper mand(String name)
  {
    this.mandatoryAttributes.add(name);
    return this;
  }

  /**
   * Keys already present take the new values.
   */
  public CapabilityHelper attrs(Map<String, ? extends Object> attrs)
  {
    this.attributes.putAll(attrs);
    return this;
  }

  public CapabilityHelper mands(Set<String> mands)
  {
    this.mandatoryAttributes.addAll(mands);
    return this;
  }

  public CapabilityHelper use(String reqCategory, String reqName)
  {
    return use(new QName(reqCategory, reqName));
  }

  public CapabilityHelper use(QName reqQName)
  {
    this.usedRequirements.add(reqQName);
    return this;
  }

  public CapabilityHelper use(Set<QName> reqQNames)
  {
    this.usedRequirements.addAll(reqQNames);
    return this;
  }

  public CapabilityHelper max(int maxClients)
  {
    this.maxClients = maxClients;
    return this;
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

  public void setVersion(Version version)
  {
    this.version = version;
  }

  public Object getAttr(String name)
  {
    return this.attributes.get(name);
  }

  /**
   * Returns AttributeType.DEFAULT for any name without a recorded type, so callers never get null
   * from this method.
   */
  public AttributeType getAttrType(String name)
  {
    AttributeType type = this.attributeTypes.get(name);
    return (type != null ? type : AttributeType.DEFAULT);
  }

  /**
   * The view follows later attr() calls but throws on any attempt to modify it.
   */
  public Map<String, Object> getAttrs()
  {
    return Collections.unmodifiableMap(this.attributes);
  }

  public Set<String> getMandAttrs()
  {
    return Collections.unmodifiableSet(this.mandatoryAttributes);
  }

  /**
   * Sets the site this capability belongs to.
   */
  public CapabilityHelper site(QVName qvName)
  {
    // Wraps the name in a new NamedSite on each call.
    this.site = new NamedSite(qvName);
    return this;
  }

  /**
   * Sets the site this capability belongs to.
   */
  public CapabilityHelper site(Site site)
  {
    this.site = site;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object clone()
  {
    try {
      // super.clone() copies field references, so the four collections are replaced below with
      // fresh copies; version, site and the attribute values stay shared.
      CapabilityHelper clone = (CapabilityHelper) super.clone();
      clone.attributes = new TreeMap<>(this.attributes);
      clone.attributeTypes = new TreeMap<>(this.attributeTypes);
      clone.mandatoryAttributes = new TreeSet<>(this.mandatoryAttributes);
      clone.usedRequirements = new TreeSet<>(this.usedRequirements);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Object.clone throws this only for classes that do not implement Cloneable, which this
      // class does.
      throw new IllegalStateException("somehow ended up with nn cloneable CapabilityHelper", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // After the opening brace, each field line ends with the platform line separator.
    String NL = System.getProperty("line.separator");
    StringBuilder buf = new StringBuilder();

    buf.append("CapabilityHelper {");
    buf.append("  catetory=");
    buf.append(this.category);
    buf.append(NL);
    buf.append("  name=");
    buf.append(this.name);
    buf.append(NL);
    buf.append("  version=");
    buf.append(this.version);
    buf.append(NL);
    buf.append("  attributes=");
    buf.append(this.attributes);
    buf.append(NL);
    buf.append("  mandatoryAttributes=");
    buf.append(this.mandatoryAttributes);
    buf.append(NL);
    buf.append("  usedRequirements=");
    buf.append(this.usedRequirements);
    buf.append(NL);
    buf.append("  maxClients=");
    buf.append(this.maxClients);
    buf.append(NL);
    buf.append("  site=");
    buf.append(this.site);
    buf.append(NL);
    buf.append("}");

    return buf.toString();
  }
}
