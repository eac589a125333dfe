/*
 * Parses a Provide-Capability style header into osgi.generic capabilities in the endpoint bag.
 * parse reads comma-separated clauses. Each clause gives a namespace, then its parameters go to
 * ParametersParser, which the constructor wired to ParserContext. ParserContext keeps per-clause
 * state and is reset at the start of every clause. A clause whose effective directive is not
 * resolve adds nothing.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.AttributeType;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.types.criteria.Version;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GenericCapabilityParser extends Parser<Object> {

	private TokenStream toks;
	private ParserContext parserContext = new ParserContext();	
	private ParametersParser<Object> parametersParser = new ParametersParser<Object>();
	private ParserSupport parserSupport = new ParserSupport();
	private EndpointBag<?> bag;

	public GenericCapabilityParser(EndpointBag<?> bag) {
		super();
	        this.bag = bag;
		parametersParser.setParameterProcessor(parserContext);
	}

	@Override
	public Object parse(TokenStream toks) throws ParseException {
		// An empty stream yields an empty list. Otherwise the result is null, because output goes
		// into the bag.
		if (toks.isEmpty()) return Collections.emptyList();
		this.toks = toks;
		capability();
		// next consumes the separator. The loop ends on the first token that is not a comma, and
		// that token is consumed too.
		while (TokenType.COMMA == toks.next().getType()) {
			capability();
		}
		this.toks = null;
		return null;
	}

	private Object capability() throws ParseException {
		parserContext.reset();
		// Reads the namespace with the same routine as package names, which leaves the stream at
		// the clause's parameters.
		String pn = parserSupport.packageName(toks);
		parserContext.namespace = pn;
		return parametersParser.parseParams(toks);
	}

	class ParserContext implements TypedParameterProcessor<Object> {

		String namespace = null;
		/**
		 * Reset to a single ZERO_VERSION, so each clause that is kept adds exactly one capability.
		 */
		List<Version> versions = Collections.singletonList(Version.ZERO_VERSION);
		boolean resolveTime = true;
		
		@Override
		public Object postProcess(Map<String, String> attributes, Map<String, String> directives) {
			// The untyped path passes an empty type map, so every attribute value is parsed as
			// AttributeType.DEFAULT.
			return postProcess(attributes, directives, Collections.<String, AttributeType>emptyMap());
		}

		@Override
		public Object postProcess(Map<String, String> attributes, Map<String, String> directives, Map<String, AttributeType> types) {
			if(resolveTime) {
				for(Version ver : versions) {
					CapabilityHelper ch = new CapabilityHelper("osgi.generic", namespace).ver(ver);
					
					for(Map.Entry<String, String> entry : attributes.entrySet()) {
						// A declared type is recorded on the capability and used to parse the
						// value. An untyped attribute is parsed with DEFAULT and has no type
						// recorded.
						AttributeType type = types.get(entry.getKey());
						if(type != null) {
							ch.attrType(entry.getKey(), type);
						} else {
							type = AttributeType.DEFAULT;
						}
						
						Object value = type.parseString(entry.getValue());
						
						ch.attr(entry.getKey(), value);
					}
					bag.cap(ch);
				}
			}
			return null;
		}

		@Override
		public boolean processAttribute(String name, String value) throws ParseException {
			return processAttribute(name, value, AttributeType.DEFAULT);
		}

		@Override
		public boolean processAttribute(String name, String value, AttributeType type) throws ParseException {
			return true;
		}

		@Override
		public boolean processDirective(String name, String value) throws ParseException {
			// A missing effective directive leaves resolveTime true. Any value other than resolve
			// turns it false. Example: effective:=active means postProcess adds nothing.
			if(GCConstants.EFFECTIVE_DIRECTIVE.equals(name)) {
				resolveTime = GCConstants.EFFECTIVE_RESOLVE.equals(value);
			}
			return true;
		}
		
		@Override
		public void reset() {
			namespace = null;
			versions = Collections.singletonList(Version.ZERO_VERSION);
			resolveTime = true;
		}
	}

}
