/*
 * Parses a fragment host header into a single "fragment" capability in the endpoint bag. parse
 * resets ParserContext, reads the host's symbolic name, then passes the parameters to
 * ParametersParser, which the constructor wired to ParserContext as its processor.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.types.criteria.VersionRange;

import java.util.Map;

/**
 * describes a host for a fragment
 *
 */
public class FragmentHostParser extends Parser<Object> {

	private ParserSupport utils = new ParserSupport();
	private ParametersParser<Object> parametersParser = new ParametersParser<Object>();
	private ParserContext parserContext = new ParserContext();
	private EndpointBag<?> bag;

	public FragmentHostParser(EndpointBag<?> bag) {
		this.bag = bag;
		parametersParser.setParameterProcessor(parserContext);
	}

	@Override
	public Object parse(TokenStream toks) throws ParseException {
		parserContext.reset();
		parserContext.symbolicName = utils.symbolicName(toks);
		parametersParser.parseParams(toks);
		return null;
	}

	class ParserContext implements ParameterProcessor<Object> {

		String symbolicName;
		/**
		 * Kept as raw header text, not parsed; reset sets it to ANY_VERSION in canonical form, so
		 * it is never null.
		 */
		String versionRange;

		@Override
		public Object postProcess(Map<String, String> attributes, Map<String, String> directives) {
			// The host name and the version range go in as attributes; the capability name is the
			// fixed text "fragment".
			CapabilityHelper fragCap = new CapabilityHelper("fragment","fragment");
			fragCap.attr("host", symbolicName);
			fragCap.attr("version", versionRange);
			bag.cap(fragCap);
			return null;
		}

		@Override
		public boolean processAttribute(String name, String value) throws ParseException {
			// Only bundle-version is read; other attributes and all directives are ignored, yet
			// each returns true.
			if ("bundle-version".equals(name)) {
				versionRange = value;
			}
			return true;
		}

		@Override
		public boolean processDirective(String name, String value) throws ParseException {
			return true;
		}

		@Override
		public void reset() {
			symbolicName = null;
			versionRange = VersionRange.ANY_VERSION.toCanonicalString();
		}
	}

}
