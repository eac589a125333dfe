/*
 * Builds a Part, as a CompoundPart, from the inherited endpoint bag plus an instance name,
 * singleton, version-singleton and extensible flags, and a list of extension names. digest()
 * stamps each capability and requirement helper with the part's QVName as its site before
 * digesting it. A PartID supplies both the name and the instance name.
 */
package com.syvevio.nimble.core.modelmaker;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CompoundPart;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.QVName;

import java.util.ArrayList;
import java.util.List;

public class PartHelper extends EndpointBag<PartHelper>
{
  /**
   * With these defaults (empty instance name, singleton and extensible on, version singleton off),
   * a plain PartHelper digests as a singleton.
   */
  private String instanceName = "";
  private boolean isSingleton = true;
  private boolean isVersionSingleton = false;
  private boolean isExtensible = true;
  private List<QVName> extNames = new ArrayList<QVName>();

  public PartHelper(String category, String name)
  {
    super(category, name);
  }

  public PartHelper(QVName qvname)
  {
    super(qvname);
  }

  public PartHelper(PartID pid)
  {
    super(pid.getQVName());
    this.instanceName = pid.getInstanceName();
  }

  public PartHelper(EndpointBag<?> bag)
  {
    super(bag);
  }

  public Part digest() throws ValidationException
  {
    List<Capability> wiredCaps = new ArrayList<Capability>(this.capabilities.size());
    for (CapabilityHelper helper : this.capabilities) {
      helper.site(this.getQVName());
      Capability cap = helper.digest();
      // List.contains compares by Capability.equals, so equal capabilities collapse to the first
      // one added.
      if (!wiredCaps.contains(cap))
        wiredCaps.add(cap);
    }

    List<Requirement> wiredReqs = new ArrayList<Requirement>(this.requirements.size());
    for (RequirementHelper helper : this.requirements) {
      helper.site(this.getQVName());
      wiredReqs.add(helper.digest());
    }

    // getAttributes() unwraps the typed attributes into plain values before they reach the part.
    return new CompoundPart(this.getQVName(), instanceName, wiredReqs, wiredCaps, getAttributes(), artifactNameToURI, isVersionSingleton, isSingleton, isExtensible, extNames);
  }

  public PartHelper setSingleton()
  {
    return this.setSingleton(true);
  }

  public PartHelper setVersionSingleton()
  {
    return this.setVersionSingleton(true);
  }

  public PartHelper setExtensible()
  {
    return this.setExtensible(true);
  }

  /**
   * Only the boolean overloads can turn a flag off, because the no-argument ones always pass true.
   */
  public PartHelper setSingleton(boolean singleton)
  {
    this.isSingleton = singleton;
    return this;
  }

  public PartHelper setVersionSingleton(boolean versionSingleton)
  {
    this.isVersionSingleton = versionSingleton;
    return this;
  }

  public PartHelper setExtensible(boolean extensible)
  {
    this.isExtensible = extensible;
    return this;
  }

  public PartHelper instance(String instanceName)
  {
    this.instanceName = instanceName;
    return this;
  }

  /**
   * Appends in call order and keeps duplicates.
   */
  public PartHelper ext(QVName extName)
  {
    this.extNames.add(extName);
    return this;
  }

}
