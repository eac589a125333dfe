/*
 * Parses a Require-Capability style header into osgi.generic requirements in the endpoint bag.
 * parse reads comma-separated clauses. Each clause gives a namespace, then its parameters go to
 * ParametersParser, which the constructor wired to ParserContext. ParserContext holds the clause's
 * resolution, effective and filter settings and is reset before each clause. postProcess then
 * turns them into a RequirementHelper.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.ldap.model.LDAPExpr;
import com.syvevio.ldap.parser.LDAPParseException;
import com.syvevio.ldap.parser.LDAPParser;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.types.criteria.VersionRange;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GenericRequirementParser extends Parser<Object>{

private TokenStream toks;
	
	private ParserContext parserContext = new ParserContext();	
	private ParametersParser<Object> parametersParser = new ParametersParser<Object>();
	private ParserSupport parsersupport = new ParserSupport();
	private EndpointBag<?> bag;

	public GenericRequirementParser(EndpointBag<?> bag) {
		this.bag = bag;
		parametersParser.setParameterProcessor(parserContext);
	}

	@Override
	public List<Object> parse(TokenStream toks) throws ParseException {
		// Both exits return an empty list; requirements reach the caller only through the bag.
		if (toks.isEmpty()) return Collections.emptyList();
		this.toks = toks;
		requirement();
		// peek, unlike next, leaves the non-comma token unread. The stray next after the loop then
		// consumes that one token.
		while (TokenType.COMMA == toks.peek().getType()) {
			toks.next();
			requirement();
		}
		// end
		toks.next();
		this.toks = null;
		return Collections.emptyList();
	}

	private void requirement() throws ParseException {
		parserContext.reset();

		//
		// Parse the cap name, which leaves the next token being 
		// the params
		//

		String namespace = parsersupport.packageName(toks);
		
		parserContext.namespace=namespace;
		
		// postProcess reads namespace, so it must be set before the parameters are parsed.
		parametersParser.parseParams(toks);
	}

	class ParserContext implements ParameterProcessor<Object> {

		String namespace;
		
		/**
		 * No code path here changes this, so every requirement carries ANY_VERSION.
		 */
		VersionRange range = VersionRange.ANY_VERSION;
		boolean optional = false;
		boolean resolveTime = true;
		LDAPExpr ldap = null;
		
		@Override
		public Object postProcess(Map<String, String> attributes, Map<String, String> directives) throws ParseException {
			// Clauses whose effective directive is not resolve add nothing. Example:
			// ns;effective:=active yields no requirement.
			if(resolveTime) {
				RequirementHelper rh = new RequirementHelper("osgi.generic", namespace).range(range)
						.setOptional(optional);
					
				// The LDAP filter is added only when a filter was given and parsed; otherwise the
				// requirement has namespace, range and optional flag only.
				if(ldap != null) {
					rh.ldap(ldap);
				}
				
				bag.req(rh);
			}
			return null;
		}

		@Override
		public boolean processAttribute(String name, String value) throws ParseException {
			if("filter".equals(name)) {
				try {
					ldap = LDAPParser.parseExpression(value);
				} catch (LDAPParseException e) {
					// A malformed filter aborts the whole parse with a ParseException carrying the
					// raw filter text.
					throw new ParseException(value);
				}
			}
			return true;
		}

		@Override
		public boolean processDirective(String name, String value) throws ParseException {
			if("resolution".equals(name)) {
				// Only the exact value optional marks the requirement optional; any other
				// resolution value, or none, leaves it required.
				optional = "optional".equals(value);
			} else if("effective".equals(name)) {
				resolveTime = "resolve".equals(value);
			} else if("filter".equals(name)) {
				// The filter directive is sent through the attribute path, so filter:= and filter=
				// are parsed the same way.
				processAttribute(name, value);
			}
			return true;
		}
		
		@Override
		public void reset() {
			namespace = null;
			optional = false;
			ldap = null;
			range = VersionRange.ANY_VERSION;
			resolveTime = true;
		}
	}

}
