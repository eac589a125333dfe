/*
 * Builds an Extension from the inherited endpoint bag plus two optional QRNames, target and
 * enabled, each a category, name and version range. digest() sets every capability and requirement
 * helper's site to the extension's name before digesting it, so each built item records the
 * extension it belongs to.
 */
package com.syvevio.nimble.core.modelmaker;

import com.syvevio.nimble.core.index.SimpleExtension;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.VersionRange;

import java.util.ArrayList;
import java.util.List;

public class ExtensionHelper extends EndpointBag<ExtensionHelper>
{
  private QRName target;
  private QRName enabled;

  public ExtensionHelper(String category, String name)
  {
    super (category, name);
  }

  public ExtensionHelper(QVName qvName)
  {
    super (qvName);
  }

  public ExtensionHelper(EndpointBag<?> bag)
  {
    super(bag);
  }

  public Extension digest() throws ValidationException
  {
    // Builds a fresh QVName from the current fields instead of using the cached getQVName.
    QVName extName = new QVName(this.category, this.name, this.version);
    List<Capability> wiredCaps = new ArrayList<Capability>(this.capabilities.size());
    for (CapabilityHelper helper : this.capabilities) {
      helper.site(extName);
      Capability cap = helper.digest();
      // A capability equal to one already in the list is skipped, so the first of each is kept.
      if (!wiredCaps.contains(cap))
        wiredCaps.add(helper.digest());
    }

    List<Requirement> wiredReqs = new ArrayList<Requirement>(this.requirements.size());
    for (RequirementHelper helper : this.requirements) {
      // The site is set on the bag's own helper, not a copy, so it stays set after digest returns.
      helper.site(extName);
      wiredReqs.add(helper.digest());
    }

    return new SimpleExtension(extName, this.target, this.enabled, wiredReqs, wiredCaps, this.getAttributes());
  }

  public ExtensionHelper setTarget(String targetCategory, String targetName, VersionRange targetRange)
  {
    this.target = new QRName(targetCategory, targetName, targetRange);
    return this;
  }

  public ExtensionHelper setTarget(QRName target)
  {
    this.target = target;
    return this;
  }

  public ExtensionHelper setEnabled(String targetCategory, String targetName, VersionRange targetRange)
  {
    this.enabled = new QRName(targetCategory, targetName, targetRange);
    return this;
  }

  public ExtensionHelper setEnabled(QRName enabled)
  {
    this.enabled = enabled;
    return this;
  }

}
