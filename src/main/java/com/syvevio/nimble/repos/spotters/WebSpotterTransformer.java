/*
 * Decides which web extender a bundle requires. preProcess only watches entry names for WEB-INF/
 * and never asks to read an entry. process then adds an osgi.extender requirement: web.container
 * when Web-ContextPath is present, otherwise war.deployer when a WEB-INF entry was seen or the
 * Warfile header exists. All entries must pass through preProcess before process, and reset clears
 * the flag between bundles.
 */
package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.Map;
import java.util.zip.ZipEntry;

public class WebSpotterTransformer extends SpotterTransformer
{
  private static final String WEB_INF_FOLDER = "WEB-INF/";

  private static final String WAB_MANIFEST_ATTRIBUTE = "Web-ContextPath";

  private static final String WAB_EXTENDER = "web.container";
  
  private static final String WAR_DEPLOYER = "war.deployer";

  public static final String COMPATIBILITY_WAR_HEADER = "Warfile";
  
  /**
   * Set once any entry lies under WEB-INF/ and cleared by reset.
   */
  private boolean foundWebInf = false;
  
  @Override
  public boolean preProcess(ZipEntry ze) {
    String entryName = ze.getName();
    if(entryName.startsWith(WEB_INF_FOLDER)) {
      foundWebInf = true;
    }
    // Entry contents are never needed; only the flag matters.
    return false;
  }

  @Override
  public void reset() {
    super.reset();
    foundWebInf = false;
  }

  @Override
  public void process(Map<String, String> attrs) throws Exception
  {
    EndpointBag<?> extras = getExtrasForCategory("osgi.active.bundle");
    // Web-ContextPath takes precedence, so a bundle that has it and also a WEB-INF folder gets
    // only the web.container requirement.
    if(attrs.get(WAB_MANIFEST_ATTRIBUTE) != null) {
      RequirementHelper reqHelper = new RequirementHelper("osgi.extender", WAB_EXTENDER);
      extras.req(reqHelper);
    } else if (foundWebInf || attrs.get(COMPATIBILITY_WAR_HEADER) != null) {
      RequirementHelper reqHelper = new RequirementHelper("osgi.extender", WAR_DEPLOYER);
      extras.req(reqHelper);
    }
  }
}
