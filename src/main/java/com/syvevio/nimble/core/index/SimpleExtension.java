/*
 * Represents one extension: its name-version, the target matcher it attaches to, its requirements,
 * its capabilities and its attributes. The constructor puts a self capability named after the
 * extension first, drops any supplied capability with that same name-version, and indexes the rest
 * by name-version in descending order, so getCapability returns the highest name-version that
 * matches. Equality, hashing and ordering use only the name-version, so a repository treats two
 * extensions with the same name-version as one.
 */
package com.syvevio.nimble.core.index;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.ValidationException;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.NamedSite;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.Utils;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SimpleExtension implements Extension {

	private static final long serialVersionUID = 1L;
	private final QRName targetQRName;
	private final QRName defaultEnabledRange;
	private final QVName qvname;
	private final List<Requirement> requirements;
	private final List<Capability> capabilities;
	/**
	 * Reverse order makes iteration run from highest name-version down; with 1.0 and 2.0 both
	 * matching a range, getCapability returns 2.0.
	 */
	private final Map<QVName,Capability> nameToCapability = new TreeMap<QVName, Capability>(Collections.reverseOrder());
	private final Map<String, Object> attrs;

	public SimpleExtension(final QVName extName, final QRName targetQRName, QRName defaultEnabledRange, final List<Requirement> reqs, final List<Capability> capabilities, final Map<String, Object> attrs) {
		this.qvname = extName;
		this.targetQRName = targetQRName;
		// The fields are set before these checks, but the throw still stops construction.
		if (extName == null){
			throw new NullPointerException("null extName");
		}
		if (targetQRName == null){
			throw new NullPointerException("null targetQRName");
		}
		this.defaultEnabledRange = defaultEnabledRange;

		this.attrs = attrs;
		// Wraps the given list without copying it, so later changes the caller makes to it show
		// through; a null list fails here.
		this.requirements = Collections.unmodifiableList(reqs);
		List<Capability> newCapabilities = new ArrayList<Capability>(capabilities.size());
		// The self capability always comes first; any supplied capability with the extension's own
		// name-version is skipped, leaving exactly one.
		newCapabilities.add(selfCap());
		for (Capability ca : capabilities){
			if (!this.qvname.equals(ca.getQVName())){
				newCapabilities.add(ca);
			}
		}
		this.capabilities = Collections.unmodifiableList(newCapabilities);
		for (Capability cap : newCapabilities){
			// If two supplied capabilities share a name-version, the later one wins in the map
			// while both stay in the list.
			nameToCapability.put(cap.getQVName(), cap);
		}
	}

	@Override
	public QVName getQVName() {
		return qvname;
	}

	@Override
	public String getCategory() {
		return this.qvname.getCategory();
	}

	@Override
	public String getName() {
		return this.qvname.getName();
	}
	
	@Override
	public Version getVersion() {
		return this.qvname.getVersion();
	}


	@Override
	public QRName getTargetQRName() {
		return targetQRName;
	}

	public QRName getDefaultEnabledRange(){
		return defaultEnabledRange;
	}
	
	@Override
	public Map<String, URI> getArtifactNameToURI() {
		return Collections.emptyMap();
	}
	
	@Override
	public Map<String, Object> getAttributes() {
		// Returned as given; if it is null, getAttribute throws NullPointerException.
		return attrs;
	}

	@Override
	public Object getAttribute(String name) {
		return attrs.get(name);
	}

	@Override
	public List<Capability> getCapabilities() {
		return capabilities;
	}
	
	@Override
	public List<Requirement> getRequirements() {
		return requirements;
	}


	/**
	 * Runs from the constructor once qvname is set; the checked validation failure is rethrown
	 * unchecked.
	 */
	private Capability selfCap() {
		CapabilityHelper helper = new CapabilityHelper(getQVName());
		helper.attr("selfcap", "true");
		helper.site(new NamedSite(getQVName()));
		try {
			return helper.digest();
		} catch (ValidationException e) {
			throw new RuntimeException("invalid self cap for " + getQVName() + ": this should not happen - please report it",e);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Ext: " + getQVName());
		builder.append("Target: " + targetQRName);
		builder.append(Utils.NL).append("attrs: " + getAttributes());
		builder.append(Utils.NL).append("artifacts: " + getArtifactNameToURI());
		builder.append(Utils.NL);
		for (Requirement req : requirements){
			builder.append("REQ: ").append(req.toString("")).append(Utils.NL);
		}

		for (Capability cap : capabilities){
			builder.append("CAP: ").append(cap.toString("")).append(Utils.NL);
		}
		// trim removes the newline left after the last line.
		return builder.toString().trim();
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((qvname == null) ? 0 : qvname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleExtension other = (SimpleExtension) obj;
		if (qvname == null) {
			if (other.qvname != null)
				return false;
		} else if (!qvname.equals(other.qvname))
			return false;
		return true;
	}

	@Override
	public int compareTo(Extension that) {
		// Zero exactly when the name-versions are equal, which agrees with equals for two
		// SimpleExtensions.
		return qvname.compareTo(that.getQVName());
	}

	@Override
	public Capability getCapability(QRName capName) {
		// Linear scan in descending order that returns the first match, or null when no capability
		// matches.
		for (Map.Entry<QVName, Capability> entry : nameToCapability.entrySet()){
			if (capName.matches(entry.getKey())){
				return entry.getValue();
			}
		}
		return null;
	}

	
	
}
