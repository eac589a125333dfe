/*
 * Parses a required-bundle style header: comma-separated clauses, each a symbolic name plus
 * parameters. It adds one bundle requirement per clause to the EndpointBag given at construction.
 * The inner ParserContext collects bundle-version and the resolution directive for the current
 * clause and is reset before each one. The parse result is null, or an empty list for an empty
 * stream.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.types.criteria.VersionRange;

import java.util.Collections;
import java.util.Map;

public class RequiredBundleParser extends Parser<Object> {

    private TokenStream toks;
    private ParametersParser<Object> parametersParser = new ParametersParser<>();
    private ParserContext parserContext = new ParserContext();
    private ParserSupport parserSupport = new ParserSupport();

    private EndpointBag<?> bag;

    public RequiredBundleParser(EndpointBag<?> bag) {
        this.bag = bag;
        parametersParser.setParameterProcessor(parserContext);
    }


    @Override
    public Object parse(TokenStream toks) throws ParseException {
        if (toks.isEmpty())
            return Collections.emptyList();
        this.toks = toks;
        require();
        // next() consumes the token after each clause's parameters; anything other than COMMA ends
        // the loop.
        while (TokenType.COMMA == toks.next().getType()) {
            require();
        }
        return null;
    }


    private Object require() throws ParseException {
        // Reset comes first so values from the previous clause, such as an optional flag or range,
        // do not carry over.
        parserContext.reset();
        parserContext.symbolicName = parserSupport.symbolicName(toks);
        return parametersParser.parseParams(toks);
    }


    class ParserContext implements ParameterProcessor<Object> {

        String symbolicName;
        VersionRange range;
        boolean optional;

        @Override
        public boolean processAttribute(String name, String value) throws ParseException {
            boolean ret = true;
            // bundle-version is parsed into range and returns false, so it is not stored as a
            // plain attribute; any other attribute is kept.
            if ("bundle-version".equals(name)) {
                range = parserSupport.parseVersionRange(value);
                ret = false;
            }
            return ret;
        }

        @Override
        public boolean processDirective(String name, String value) {
            // Only resolution:=optional sets optional; any other value, such as mandatory, sets it
            // false. Every directive is kept.
            if ("resolution".equals(name))
                optional = "optional".equals(value);
            return true;
        }

        @Override
        public Object postProcess(Map<String, String> attributes, Map<String, String> directives) {
            RequirementHelper rh = new RequirementHelper("bundle", symbolicName)
                    .range(range)
                    .setOptional(optional);
            bag.req(rh);
            return null;
        }

        @Override
        public void reset() {
            symbolicName = null;
            // With no bundle-version attribute, the requirement uses ANY_VERSION.
            range = VersionRange.ANY_VERSION;
            optional = false;
        }
    }

}
