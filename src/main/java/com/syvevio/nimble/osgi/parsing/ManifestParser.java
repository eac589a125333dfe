/*
 * Reads bundle manifest headers, given as a string map, into repository entries. readMap checks
 * the nimble.type key and handles only bundle.manifest. readBundleManifest creates one bag, runs
 * the header parsers against it in turn, records the bundle artifact URI, and passes the bag with
 * the spotter transformers to ManifestEndpointBagProcessor. Failures while building or
 * transforming are reported as ParseException.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.MakerException;
import com.syvevio.nimble.core.modelmaker.TransformException;
import com.syvevio.nimble.core.modelmaker.ValidationException;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.nimble.osgi.api.URIBuilder;
import com.syvevio.nimble.util.CaseInsensitiveMap;
import com.syvevio.types.criteria.BundleKey;
import com.syvevio.types.criteria.Version;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ManifestParser
	{
	private final ParserSupport versionParser = new ParserSupport();
	
	private List<? extends SpotterTransformer> spotterTransformers;
	
	public ManifestParser()
		{
		// With no transformers, only the bag's own rules are produced and no extra entries.
		this.spotterTransformers = Collections.emptyList();
		}
	
	public ManifestParser(List<? extends SpotterTransformer> spotterTransformers)
		{
		this.spotterTransformers = spotterTransformers;
		}

	public List<RepositoryEntry> readMap(	Map<String, String> attrs,
	                                     List<CapabilityHelper> runtimeExports,
	                                     boolean isSystemBundle) throws ParseException
		{

		String nimbleType = attrs.get("nimble.type");
		// A map without nimble.type is rejected, as is any type other than bundle.manifest.
		if (nimbleType == null)
			throw new ParseException(	"Attempt to parse non nimble properties " + attrs);

		if ("bundle.manifest".equals(nimbleType))
			return readBundleManifest(attrs, runtimeExports, isSystemBundle);

		throw new ParseException(	"unexpected nimble metadata - unknown type " + nimbleType + " in " + attrs);

		}

	/**
	 * Offers the name system.bundle as both a require-bundle and a resolved-bundle capability at
	 * this bundle's version, so requirements on that name match this bundle.
	 */
	private void addSystemBundleAliasCapabilities(EndpointBag bag, Version version)
		{
		bag.cap(new CapabilityHelper(	"osgi.require.bundle",
									"system.bundle").ver(version));
		bag.cap(new CapabilityHelper(	"osgi.resolved.bundle",
									"system.bundle").ver(version));
		}
	
	private  List<RepositoryEntry> readBundleManifest(	Map<String, String> xAttrs,
	                                                   List<CapabilityHelper> runtimeExports,
	                                                   boolean isSystemBundle) throws ParseException
		{
		EndpointBag<?> bag = EndpointBag.newAllPurposeBag();

		SymbolicNameParser bsnParser = new SymbolicNameParser(bag);
		FragmentHostParser fragmentHostParser = new FragmentHostParser(bag);
		ImportParser importParser = new ImportParser(bag);
		GenericCapabilityParser gcParser = new GenericCapabilityParser(bag);
		GenericRequirementParser grParser = new GenericRequirementParser(bag);
		RequiredBundleParser reqParser = new RequiredBundleParser(bag);

		String symbolicNameHeader = null;

		// Copies the headers into a case-insensitive map so the lookups below match header names
		// whatever their case.
		Map <String, String> attrs = new CaseInsensitiveMap<>(xAttrs);
		try {

			String manifestVersionHeader = attrs.get("Bundle-ManifestVersion");
			// Only the exact value "2" counts as manifest version 2; a missing or different value
			// means version 1, which may fall back to Bundle-Name for the symbolic name.
			int manifestVersion = "2".equals(manifestVersionHeader) ? 2: 1;
			
			symbolicNameHeader = attrs.get("Bundle-SymbolicName");
			
			if (manifestVersion == 1 && symbolicNameHeader == null)
				symbolicNameHeader = attrs.get("Bundle-Name");

			if (symbolicNameHeader == null) {
                // Without any symbolic name the manifest yields no entries.
                return Collections.emptyList();
            }
			String bundleVersionHeader = attrs.get("Bundle-Version");
			String importHeader = attrs.get("Import-Package");
			String exportHeader = attrs.get("Export-Package");
			String requireHeader = attrs.get("Require-Bundle");
			String gcHeader = attrs.get("Provide-Capability");
			String grHeader = attrs.get("Require-Capability");

			SymbolicName bsn = bsnParser.parse(symbolicNameHeader);

			Version ver = versionParser.parseVersion(bundleVersionHeader);

			// The version is set on the bag before the system bundle aliases are added, which
			// reuse it.
			bag.ver(ver);

			if (isSystemBundle)
				addSystemBundleAliasCapabilities(bag, ver);

			gcParser.parse(gcHeader);
			grParser.parse(grHeader);

			importParser.parse(importHeader);
			reqParser.parse(requireHeader);

			// When runtime exports are supplied they are added to the bag and Export-Package is
			// not parsed at all.
			if (runtimeExports != null)
				{
				for (CapabilityHelper ex : runtimeExports)
                    bag.cap(ex);
				}
			else
				{
				ExportParser exportParser = new ExportParser(bsn.getBundleSymbolicName(), ver, bag);
				exportParser.parse(exportHeader);
				}
			String fragHostHeader = attrs.get("Fragment-Host");
			boolean isFragment = fragHostHeader!= null;
			if (isFragment)
			    fragmentHostParser.parse(fragHostHeader);
			

			BundleKey key = new BundleKey(bsn.getBundleSymbolicName(), ver);

			// The bundle artifact is recorded under the bundle key's string form.
			URI bundleArtifactURI = new URIBuilder().toURI(bsn.getBundleSymbolicName(), ver);
			bag.artifact(key.toString(), bundleArtifactURI);


			ManifestEndpointBagProcessor trans = new ManifestEndpointBagProcessor();
			return trans.transform(	bag,
												spotterTransformers, attrs);
			}
		catch (ParseException pe)
			{
			// Prints the symbolic name header when known, then rethrows the same exception.
			System.err.println("Parse exception reading manifest for "	+ (symbolicNameHeader == null ? "unknown":symbolicNameHeader));
			throw pe;
			}
		catch (TransformException e)
			{
			e.printStackTrace();
			// Transform, maker and validation failures are printed and rethrown as ParseException
			// carrying only their message, without the cause.
			throw new ParseException(e.getMessage());
			}
		catch (MakerException e)
			{
			e.printStackTrace();
			throw new ParseException(e.getMessage());
			}
		catch (ValidationException e)
			{
			e.printStackTrace();
			throw new ParseException(e.getMessage());
			}

		
		
		}

	/**
	 * Passes no runtime exports, so Export-Package is parsed, and treats the bundle as not the
	 * system bundle.
	 */
	public List<RepositoryEntry> readMap(Map<String, String> attrs) throws ParseException
		{
		return readMap(attrs, null, false);
		}


	
	}
