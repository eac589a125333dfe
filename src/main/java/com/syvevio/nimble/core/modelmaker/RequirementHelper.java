package com.syvevio.nimble.core.modelmaker;

import com.syvevio.ldap.model.LDAPExpr;
import com.syvevio.nimble.core.types.CapabilityFilter;
import com.syvevio.nimble.core.types.NamedSite;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.Site;
import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;

import java.util.Map;
import java.util.TreeMap;

/**
 * Mutable builder for a Requirement. The range starts as [ZERO_VERSION, INFINITE_VERSION): the
 * floor is inclusive and the ceiling exclusive.
 */
public class RequirementHelper implements Cloneable
{
  private String category;
  private String name;

  private Version minVer = Version.ZERO_VERSION;
  private Version maxVer = Version.INFINITE_VERSION;
  private boolean openMin = false; // default floor=inclusive minimum
  private boolean openMax = true; // default ceiling=exclusive maximum

  private Map<String, Object> filterAttributes = new TreeMap<>();
  private LDAPExpr ldap = LDAPExpr.ACCEPT_ALL;

  private boolean optional;
  private boolean extend;

  private Site site;

  public RequirementHelper(String category)
  {
    this.category = category;
  }

  public RequirementHelper(String category, String name)
  {
    this.category = category;
    this.name = name;
  }

  /**
   * Delegates so that the name handling matches the two-string constructor.
   */
  public RequirementHelper(QName qname)
  {
    this (qname.getCategory(), qname.getName());
  }

  /**
   * Sets the name (mandatory).
   */
  public RequirementHelper name(String name)
  {
    this.name = name;
    return this;
  }


  /**
   * Copies the floor, the ceiling and both opennesses from the range. Site, filter attributes and
   * LDAP keep their defaults.
   */
  public RequirementHelper (QRName qrName)
  {
    this.category = qrName.getCategory();
    this.name = qrName.getName();
    this.openMax = qrName.getRange().isOpenCeiling();
    this.openMin = qrName.getRange().isOpenFloor();
    this.minVer = qrName.getRange().getFloor();
    this.maxVer = qrName.getRange().getCeiling();
  }

  /**
   * Sets the category.
   */
  public RequirementHelper category(String category)
  {
    this.category = category;
    return this;
  }

  /**
   * Sets the range, including its floor and ceiling openness, from the supplied range.
   */
  public RequirementHelper range(VersionRange range)
  {
    this.minVer = range.getFloor();
    this.openMin = range.isOpenFloor();
    this.maxVer = range.getCeiling();
    this.openMax = range.isOpenCeiling();
    return this;
  }

  /**
   * Requires the supplied version exactly.
   */
  public RequirementHelper fixed(Version version)
  {
    // Closed at both ends on the same version. For example, fixed(1.2.0) gives [1.2.0, 1.2.0],
    // which matches only 1.2.0.
    return closedMin(version).closedMax(version);
  }

  /**
   * Sets the minimum version of the range. Note that you can also boot strap the range using
   * {@link #range(VersionRange)}. The minimum is inclusive by default, unless specified
   * otherwise with {@link #openMin(Version)} or {@link #closedMin(Version)}. The maximum is
   * exclusive by default.
   *
   * @param ver The minimum acceptable version.
   */
  public RequirementHelper openMin(Version ver)
  {
    this.minVer = ver;
    this.openMin = true;
    return this;
  }

  public RequirementHelper openMin(int maj)
  {
    return openMin(maj, 0, 0, "");
  }

  public RequirementHelper openMin(int maj, int min)
  {
    return openMin(maj, min, 0, "");
  }

  public RequirementHelper openMin(int maj, int min, int mic)
  {
    return openMin(maj, min, mic, "");
  }

  /**
   * Sets the openness first, then min() builds and interns the version. openMin(1, 2) gives a
   * floor of 1.2.0 that is itself excluded.
   */
  public RequirementHelper openMin(int maj, int min, int mic, String qualifier)
  {
    this.openMin = true;
    return min(maj, min, mic, qualifier);
  }

  /**
   * Sets the maximum version of the range. Note that you can also boot strap the range using
   * {@link #range(VersionRange)}. The minimum is inclusive by default, unless specified
   * otherwise with {@link #openMin(Version)} or {@link #closedMin(Version)}. The maximum is
   * exclusive by default.
   *
   * @param ver The maximum acceptable version.
   */
  public RequirementHelper openMax(Version ver)
  {
    this.maxVer = ver;
    this.openMax = true;
    return this;
  }

  public RequirementHelper openMax(int maj)
  {
    return openMax(maj, 0, 0, "");
  }

  public RequirementHelper openMax(int maj, int min)
  {
    return openMax(maj, min, 0, "");
  }

  public RequirementHelper openMax(int maj, int min, int mic)
  {
    return openMax(maj, min, mic, "");
  }

  /**
   * openMax(2) gives an excluded ceiling of 2.0.0, so 1.9.9 fits and 2.0.0 does not.
   */
  public RequirementHelper openMax(int maj, int min, int mic, String qualifier)
  {
    this.openMax = true;
    return max(maj, min, mic, qualifier);
  }

  /**
   * Sets the minimum version of the range. Note that you can also boot strap the range using
   * {@link #range(VersionRange)}. The minimum is inclusive by default, unless specified
   * otherwise with {@link #openMin(Version)} or {@link #closedMin(Version)}. The maximum is
   * exclusive by default.
   *
   * @param ver The minimum acceptable version.
   */
  public RequirementHelper closedMin(Version ver)
  {
    this.minVer = ver;
    this.openMin = false;
    return this;
  }

  public RequirementHelper closedMin(int maj)
  {
    return closedMin(maj, 0, 0, "");
  }

  public RequirementHelper closedMin(int maj, int min)
  {
    return closedMin(maj, min, 0, "");
  }

  public RequirementHelper closedMin(int maj, int min, int mic)
  {
    return closedMin(maj, min, mic, "");
  }

  /**
   * closedMin(1) gives an included floor of 1.0.0.
   */
  public RequirementHelper closedMin(int maj, int min, int mic, String qualifier)
  {
    this.openMin = false;
    return min(maj, min, mic, qualifier);
  }

  /**
   * Sets the maximum version of the range. Note that you can also boot strap the range using
   * {@link #range(VersionRange)}. The minimum is inclusive by default, unless specified
   * otherwise with {@link #openMin(Version)} or {@link #closedMin(Version)}. The maximum is
   * exclusive by default.
   *
   * @param ver The maximum acceptable version.
   */
  public RequirementHelper closedMax(Version ver)
  {
    this.maxVer = ver;
    this.openMax = false;
    return this;
  }

  public RequirementHelper closedMax(int maj)
  {
    return closedMax(maj, 0, 0, "");
  }

  public RequirementHelper closedMax(int maj, int min)
  {
    return closedMax(maj, min, 0, "");
  }

  public RequirementHelper closedMax(int maj, int min, int mic)
  {
    return closedMax(maj, min, mic, "");
  }

  /**
   * closedMax(2, 1) makes 2.1.0 itself acceptable.
   */
  public RequirementHelper closedMax(int maj, int min, int mic, String qualifier)
  {
    this.openMax = false;
    return max(maj, min, mic, qualifier);
  }

  /**
   * Shared by openMin and closedMin. It sets only the version and leaves the openness as the
   * caller set it.
   */
  private RequirementHelper min(int maj, int min, int mic, String qualifier)
  {
    this.minVer = new Version(maj, min, mic, qualifier).intern();
    return this;
  }

  private RequirementHelper max(int maj, int min, int mic, String qualifier)
  {
    this.maxVer = new Version(maj, min, mic, qualifier).intern();
    return this;
  }

  /**
   * Creates a requirement from this helper.
   */
  public Requirement digest()
  {
    // Checked here rather than at construction, because the single-argument constructor leaves the
    // name null.
    if (this.name == null) {
      throw new IllegalStateException("The requirement must have a name");
    }
    // Arguments go in the order floor openness, floor, ceiling, ceiling openness, and the range is
    // interned.
    VersionRange range = new VersionRange(this.openMin, minVer, maxVer, this.openMax).intern();
    // The LDAP expression stays LDAPExpr.ACCEPT_ALL unless ldap() was called.
    CapabilityFilter fcf  = new CapabilityFilter(this.filterAttributes, this.ldap);
    return new Requirement(this.site, this.category, this.name, range, fcf, this.optional);
  }

  /**
   * sets the LDAP query.
   */
  public RequirementHelper ldap(LDAPExpr ldap)
  {
    this.ldap = ldap;
    return this;
  }

  public RequirementHelper attr(String name, String value)
  {
    // Putting the same name again replaces the earlier value. Values added through attrs() need
    // not be Strings.
    filterAttributes.put(name, value);
    return this;
  }

  public RequirementHelper attrs(Map<String, ? extends Object> attrs)
  {
    this.filterAttributes.putAll(attrs);
    return this;
  }

  public RequirementHelper setOptional()
  {
    return this.setOptional(true);
  }

  public RequirementHelper setOptional(boolean optional)
  {
    this.optional = optional;
    return this;
  }

  public RequirementHelper setExtend()
  {
    return this.setExtend(true);
  }

  public RequirementHelper setExtend(boolean extend)
  {
    this.extend = extend;
    return this;
  }


  public boolean isOptional()
  {
    return this.optional;
  }

  public boolean isExtend()
  {
    return this.extend;
  }

  public String getCategory()
  {
    return this.category;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * Sets the site this requirement belongs to.
   */
  public RequirementHelper site(QVName qvName)
  {
    this.site = new NamedSite(qvName);
    return this;
  }

  /**
   * Sets the site this requirement belongs to.
   */
  public RequirementHelper site(Site site)
  {
    this.site = site;
    return this;
  }

  /**
   * Shallow copy except filterAttributes, which gets its own map. The LDAP expression, versions
   * and site are shared with the original.
   */
  @Override
  public Object clone()
  {
    try {
      RequirementHelper clone = (RequirementHelper) super.clone();
      clone.filterAttributes = new TreeMap<>(this.filterAttributes);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen while this class implements Cloneable.
      throw new IllegalStateException("somehow ended up with nn cloneable RequirementHelper", e);
    }
  }
}
