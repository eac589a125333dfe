/*
 * Adds a requirement for the osgi.service jpa.provider to the bundle's osgi.active.bundle extras
 * whenever the manifest has a Meta-Persistence header; only the header's presence is checked,
 * never its value.
 */
package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.Map;

public class PersistenceUnitSpotterTransformer extends SpotterTransformer
{
  private static final String JPA_MANIFEST_ATTRIBUTE = "Meta-Persistence";
  
  private static final String JPA_RUNTIME = "jpa.provider";
  
  @Override
  public void process(Map<String, String> attrs)
  {
    if(attrs.get(JPA_MANIFEST_ATTRIBUTE) != null) {
      addJPARequirement();
    }
  }

  private void addJPARequirement()
  {
    RequirementHelper reqHelper = new RequirementHelper("osgi.service", JPA_RUNTIME);
    getExtrasForCategory("osgi.active.bundle").req(reqHelper);
  }

}
