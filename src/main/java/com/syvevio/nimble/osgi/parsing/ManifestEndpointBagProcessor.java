/*
 * Turns a populated endpoint bag into repository entries. transform skips a bag that already has a
 * category, then takes the fragment path when a capability of category "fragment" is present,
 * building an extension and a fragment-bundle part, and otherwise builds a resolved-bundle part
 * plus an active-bundle part that requires it. Each builder attaches a builder requirement and
 * copies what it needs from the bag, mapping the OBR categories "package" and "bundle" to their
 * nimble names. Every spotter transformer may adjust each part before it is digested, and the
 * entries they contribute for the bundle name and version are appended last.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.ExtensionHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.modelmaker.TransformException;
import com.syvevio.nimble.core.modelmaker.ValidationException;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.VersionRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestEndpointBagProcessor
	{

	public List<RepositoryEntry> transform(	EndpointBag<?> bag,
	                                        List<? extends SpotterTransformer> spotterTransformers,
	                                        Map<String, String> headers) throws TransformException, ValidationException
		{

		// A bag with any category produces no entries at all, not even extras.
		if (!isOSGiResource(bag)) {
            return Collections.emptyList();
        }
		List<RepositoryEntry> entries;

		if (isFragment(bag))
			entries = list(	toFragmentExtension(bag, spotterTransformers,
					headers), toFragmentBundleRule(bag, spotterTransformers, headers));
		else
			entries = list(	toResolvedBundleRule(bag, spotterTransformers, headers),
							toActiveBundleRule(bag, spotterTransformers, headers));

		// list flattens both the two-entry list and the extras, so two rules plus three extras
		// give five entries in that order.
		entries = list(entries, toExtraEntries(spotterTransformers, bag));
		return entries;

		}

	private boolean isOSGiResource(EndpointBag<?> bag) {
		return bag.getCategory() == null;
		}

	private boolean isFragment(EndpointBag<?> bag)
		{
		// A single capability of category fragment is enough to send the bag down the fragment
		// path.
		for (CapabilityHelper ch : bag.getCapabilities())
			if ("fragment".equals(ch.getCategory()))
				return true;
		return false;
		}

	private RepositoryEntry toActiveBundleRule(	EndpointBag<?> bag,
	                                                                                             List<? extends SpotterTransformer> spotterTransformers,
	                                                                                             Map<String, String> headers)
	                                                                                             throws ValidationException
		{
		PartHelper ruleHelper = new PartHelper("osgi.active.bundle",
				bag.getName());
		ruleHelper.ver(bag.getVersion()).setSingleton();

		ruleHelper.builderReq(getActiveBundleBuilderRequirement());
		// fixed ties the active part to the resolved part of the same name at exactly the bag's
		// version.
		RequirementHelper resolvedReq = new RequirementHelper(
				"osgi.resolved.bundle", bag.getName()).fixed(bag.getVersion());
		ruleHelper.req(resolvedReq);

		// Transformers run in list order on the filled helper just before digest, so they see
		// every requirement already added.
		for (SpotterTransformer st : spotterTransformers)
			st.transform(ruleHelper);

		return ruleHelper.digest();
		}

	private RepositoryEntry toResolvedBundleRule(EndpointBag<?> bag,
	                                                                                               List<? extends SpotterTransformer> spotterTransformers,
	                                                                                               Map<String, String> headers)
	                                                                                               throws ValidationException
		{
		PartHelper ruleHelper = new PartHelper(	"osgi.resolved.bundle",
											bag.getName());
		// The mere presence of the singleton key turns on the version singleton flag, whatever its
		// value.
		boolean versionSingleton = bag.getAttributes().containsKey("singleton");
		ruleHelper.ver(bag.getVersion()).setSingleton()
				.setVersionSingleton(versionSingleton);

		ruleHelper.builderReq(getResolvedBundleBuilderRequirement());

		// The bag's own requirement and capability helpers go through obrToNimble and are then
		// added to the part, so the renamed categories are on those same objects.
		for (RequirementHelper req : bag.getRequirements())
			{
			obrToNimble(req);
			ruleHelper.req(req);
			}
		for (CapabilityHelper cap : bag.getCapabilities())
			{
			obrToNimble(cap);
			ruleHelper.cap(cap);
			}
		// Also offers the bundle under osgi.require.bundle at its own version, so a Require-Bundle
		// requirement on this name can match it.
		CapabilityHelper ch = new CapabilityHelper("osgi.require.bundle",
				bag.getName()).ver(bag.getVersion());
		ruleHelper.cap(ch);

		ruleHelper.attrs(bag.getAttributes());

		ruleHelper.artifacts(bag.getArtifactNameToURI());

		for (SpotterTransformer st : spotterTransformers)
			st.transform(ruleHelper);

		return ruleHelper.digest();

		}

	private RepositoryEntry toFragmentBundleRule(EndpointBag<?> bag,
	                                                                                               List<? extends SpotterTransformer> spotterTransformers,
	                                                                                               Map<String, String> headers)
	                                                                                               throws TransformException,
	                                                                                               ValidationException
		{

		PartHelper ruleHelper = new PartHelper("osgi.fragment.bundle",
				bag.getName());
		ruleHelper.ver(bag.getVersion()).setSingleton();

		ruleHelper.builderReq(getFragmentBundleBuilderRequirement());

		String hostName = null;
		VersionRange hostRange = VersionRange.ANY_VERSION;
		try
			{
			// The loop does not stop at the first match, so with several fragment capabilities the
			// last one's host and version win; any exception here, such as a bad range string,
			// becomes a TransformException.
			for (CapabilityHelper ch : bag.getCapabilities())
				if ("fragment".equals(ch.getCategory()))
					{
					hostName = (String) ch.getAttr(OBRConstants.HOST);
					String rangeStr = (String) ch.getAttr(OBRConstants.VERSION);
					if (rangeStr != null)
						hostRange = VersionRange.parseVersionRange(rangeStr);
					}
			}
		catch (Exception e)
			{
			throw new TransformException("problem creating fragment bundle from "	+ bag, e);
			}

		if (hostName == null) {
            throw new TransformException("missing host name for fragment derived from" + bag);
        }
		// Requires the host's resolved part within hostRange, which stays ANY_VERSION when the
		// fragment capability has no version attribute.
		RequirementHelper hostHelper = new RequirementHelper("osgi.resolved.bundle",
				hostName).range(hostRange);
		ruleHelper.req(hostHelper);

		ruleHelper.artifacts(bag.getArtifactNameToURI());

		for (SpotterTransformer st : spotterTransformers)
			st.transform(ruleHelper);

		return ruleHelper.digest();
		}

	private RepositoryEntry toFragmentExtension(	EndpointBag<?> bag,
	                                            List<? extends SpotterTransformer> spotterTransformers,
	                                            Map<String, String> headers)
	                                            throws TransformException,
													ValidationException
		{
		ExtensionHelper extHelper = new ExtensionHelper("osgi.fragment.extension",
				bag.getName());
		extHelper.ver(bag.getVersion());

		// Requirements marked extend are left out of the extension; the rest are renamed and
		// copied.
		for (RequirementHelper req : bag.getRequirements())
			if (!req.isExtend())
				{
				obrToNimble(req);
				extHelper.req(req);
				}
		// The extension requires its own fragment part at exactly the bag's version, linking the
		// two entries built for a fragment.
		RequirementHelper fragReqHelper = new RequirementHelper(
				"osgi.fragment.bundle", bag.getName()).fixed(bag.getVersion());
		extHelper.req(fragReqHelper);

		// Other capabilities are renamed and copied, while the fragment capability instead sets
		// the target to the host's resolved part, with a null range when no version is given,
		// unlike the ANY_VERSION used in toFragmentBundleRule.
		for (CapabilityHelper cap : bag.getCapabilities())
			if (!"fragment".equals(cap.getCategory()))
				{
				obrToNimble(cap);
				extHelper.cap(cap);
				}
			else
				{
				String targetName = (String) cap.getAttr(OBRConstants.HOST);
				String rangeStr = (String) cap.getAttr(OBRConstants.VERSION);
				VersionRange targetRange = null;
				if (rangeStr != null)
				    try
					{
					targetRange = VersionRange.parseVersionRange(rangeStr);
					}
				catch (FormatException e)
					{
					throw new TransformException("invalid version", e);
					}

				if (targetName == null) {
				    throw new TransformException("missing target name for "	+ bag.getQVName());
                }
				extHelper.setTarget("osgi.resolved.bundle", targetName, targetRange);
				}

		extHelper.attrs(bag.getAttributes());

		extHelper.artifacts(bag.getArtifactNameToURI());

		for (SpotterTransformer st : spotterTransformers)
			st.transform(extHelper);

		return extHelper.digest();

		}

	/**
	 * Maps package to osgi.package and bundle to osgi.require.bundle, leaves every other category
	 * as it is, and returns the same helper it received.
	 */
	private CapabilityHelper obrToNimble(CapabilityHelper cap)
		{
		if (OBRConstants.PACKAGE.equals(cap.getCategory()))
			cap.category("osgi.package");
		else if (OBRConstants.BUNDLE.equals(cap.getCategory()))
			cap.category("osgi.require.bundle");
		return cap;
		}

	private RequirementHelper obrToNimble(RequirementHelper req)
		{
		if (OBRConstants.PACKAGE.equals(req.getCategory()))
			req.category("osgi.package");
		else if (OBRConstants.BUNDLE.equals(req.getCategory()))
			req.category("osgi.require.bundle");
		return req;
		}

	/**
	 * Each builder requirement names the kind of part being built under the builder category.
	 */
	private RequirementHelper getResolvedBundleBuilderRequirement()
		{
		return new RequirementHelper(
				"builder", "osgi.resolved.bundle");
		}

	private RequirementHelper getActiveBundleBuilderRequirement()
		{
		return new RequirementHelper(
				"builder", "osgi.active.bundle");
		}

	private RequirementHelper getFragmentBundleBuilderRequirement()
		{
		return new RequirementHelper(
				"builder", "osgi.fragment.bundle");
		}

	private List<RepositoryEntry> toExtraEntries(	List<? extends SpotterTransformer> spotterTransformers,
	                                              EndpointBag<?> bag)
		{

		// Every transformer gets the same meta map, holding the bundle name under bsn and its
		// version under bv, and their extra entries are collected in transformer order.
		List<RepositoryEntry> extras = new ArrayList<>();
		Map<String, Object> meta = new HashMap<>();
		meta.put("bsn", bag.getName());
		meta.put("bv", bag.getVersion());

		for (SpotterTransformer st : spotterTransformers)
			extras.addAll(st.getExtraEntries(meta));
		return extras;
		}

	/**
	 * A List argument has its elements added and any other argument is added as one element with
	 * an unchecked cast, so the caller's target type decides T.
	 */
	private <T> List<T> list(Object... items)
		{
		ArrayList<T> list = new ArrayList<>();
		for (Object item : items)
			if (item instanceof List)
				{
				@SuppressWarnings("unchecked")
				List<T> lst = (List<T>) item;
				list.addAll(lst);
				}
			else
				list.add((T) item);
		return list;
		}
	}
