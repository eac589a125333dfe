/*
 * Reads a Bundle-SymbolicName header with one ParserContext shared between two steps: parse resets
 * the context and stores the name in it, then hands the remaining tokens to the ParametersParser,
 * whose processor is that same context. The context's postProcess writes the collected name and
 * flag to the bag and builds the result.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.EndpointBag;

import java.util.Map;

/**
 * Parses a Bundle-SymbolicName header: the name followed by its parameters. The name is set on the
 * bag, and singleton:=true sets the bag's singleton attribute.
 */
public class SymbolicNameParser extends Parser<SymbolicName> {

	private ParserSupport parserSupport = new ParserSupport();
	private ParametersParser<SymbolicName> parametersParser = new ParametersParser<SymbolicName>();
	private ParserContext parserContext = new ParserContext();
	private EndpointBag<?> bag;

	public SymbolicNameParser(EndpointBag<?> bag) {
		this.bag = bag;
		// Set once here, before any parse, so every parameter reaches the shared context.
		parametersParser.setParameterProcessor(parserContext);
	}

	@Override
	public SymbolicName parse(TokenStream toks) throws ParseException {
		// Reset first so a singleton flag from an earlier header does not carry over when the
		// parser is reused.
		parserContext.reset();
		parserContext.symbolicName = parserSupport.symbolicName(toks);
		return parametersParser.parseParams(toks);
	}

	class ParserContext implements ParameterProcessor<SymbolicName> {

		String symbolicName;
		boolean singleton;

		@Override
		public boolean processAttribute(String name, String value) throws ParseException {
			// Attributes are accepted and dropped.
			return true;
		}

		@Override
		public boolean processDirective(String name, String value) throws ParseException {
			// Any value other than exactly "true", e.g. "TRUE", leaves singleton false.
			if ("singleton".equals(name))
				singleton = "true".equals(value);
			return true;
		}

		@Override
		public SymbolicName postProcess(Map<String, String> attributes, Map<String, String> directives) {
			bag.name(symbolicName);
			if (singleton)
				bag.attr("singleton", "true");
			return new SymbolicName(symbolicName);
		}

		@Override
		public void reset() {
			symbolicName = null;
			singleton = false;
		}
	}
}
