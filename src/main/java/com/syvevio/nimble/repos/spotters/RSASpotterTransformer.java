/*
 * Maps three Syvevio manifest headers onto capabilities and a requirement on the active-bundle
 * extras. A Syvevio-Service of "rsa" advertises a syvevio.service rsa capability. Each
 * comma-separated value of the configuration-type and discovery headers becomes its own
 * syvevio.rsa.config or syvevio.rsa.disco capability, and either header also adds a requirement on
 * syvevio.service rsa.
 */
package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;

import java.util.Map;

public class RSASpotterTransformer extends SpotterTransformer {

	private static final String RSA_CONFIG_ATTRIBUTE = "Syvevio-RSA-ConfigurationType";

	private static final String RSA_DISCO_ATTRIBUTE = "Syvevio-RSA-Discovery";

	private static final String SYVEVIO_SERVICE_ATTRIBUTE = "Syvevio-Service";

	
	@Override
	public void process(Map<String, String> attrs) {
		boolean needsRSARuntime = false;
		// trimNotNull turns an absent header into "" and removes surrounding whitespace; the
		// comparison stays case-sensitive.
		if ("rsa".equals(trimNotNull(attrs.get(SYVEVIO_SERVICE_ATTRIBUTE)))) {
			CapabilityHelper capHelper = new CapabilityHelper("syvevio.service", "rsa");
			getExtrasForCategory("osgi.active.bundle").cap(capHelper);			
		}

		// the header holds comma-separated values, one capability each.
		if (attrs.get(RSA_CONFIG_ATTRIBUTE) != null) {
			needsRSARuntime = true;
			// The regex trims whitespace only around commas. For example, "a , b" gives [a, b],
			// but " a" keeps its leading space, and an empty header gives one empty name.
			String vals[] = attrs.get(RSA_CONFIG_ATTRIBUTE).split( "\\s*,\\s*" );
			for(String val : vals) {
				CapabilityHelper capHelper = new CapabilityHelper("syvevio.rsa.config", val);
				getExtrasForCategory("osgi.active.bundle").cap(capHelper);			
			}
		}

		if (attrs.get(RSA_DISCO_ATTRIBUTE) != null) {
			needsRSARuntime = true;
			String vals[] = attrs.get(RSA_DISCO_ATTRIBUTE).split( "\\s*,\\s*" );
			for(String val : vals) {
				CapabilityHelper capHelper = new CapabilityHelper("syvevio.rsa.disco", val);
				getExtrasForCategory("osgi.active.bundle").cap(capHelper);			
			}
		}
		
		// A bundle that both provides and needs rsa gets both the capability and the requirement.
		if(needsRSARuntime) {
			RequirementHelper reqHelper = new RequirementHelper("syvevio.service", "rsa");
			getExtrasForCategory("osgi.active.bundle").req(reqHelper);

		}
	}

	
	private String trimNotNull(String string) {
		if (string == null)
			return "";
		return string.trim();
	}

}
