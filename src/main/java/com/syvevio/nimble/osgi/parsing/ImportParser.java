/*
 * Parses an import header into package requirements that are added to the bag given at
 * construction. parse reads the first clause, then each comma starts another clause, and stray
 * tokens between clauses are gathered and printed as a warning rather than failing. Each clause
 * resets the shared ParserContext, collects one or more package names, and hands the parameters to
 * ParametersParser, which reports them back to that same context. The context's postProcess then
 * adds one requirement per collected package name.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.ldap.model.LDAPExpr;
import com.syvevio.ldap.parser.LDAPParseException;
import com.syvevio.ldap.parser.LDAPParser;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.types.criteria.VersionRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImportParser extends Parser<Object> {

    private TokenStream toks;
    private ParserContext parserContext = new ParserContext();
    private ParametersParser<Object> parametersParser = new ParametersParser<>();
    private ParserSupport parserSupport = new ParserSupport();
    private EndpointBag<?> bag;
    
    public ImportParser(EndpointBag<?> bag) {
        this.bag = bag;
        // Makes the context the parameter processor, so parameters read by parametersParser land
        // in the fields that postProcess turns into requirements.
        parametersParser.setParameterProcessor(parserContext);
    }

    @Override
    public List<Object> parse(TokenStream toks) throws ParseException {
        if(toks.isEmpty())
            return Collections.emptyList();
        this.toks = toks;
        _import();
        // validate nothing left
        Token next = null;
        StringBuffer errBuf = null;
        int errPos = -1;
        // Reads up to the terminal token: a comma starts a new clause, and anything else is stray
        // text whose start position and text are accumulated, so "a;version=1 x, b" prints one
        // warning for "x" before b is parsed.
        while (!(next=toks.next()).isTerminal()) {
            if (next.getType() == TokenType.COMMA) {
                if(errPos != -1) {
                    System.out.println("Warning: Unexpected Export Value: '" + errBuf + "' at " + errPos);
                    errPos = -1;
                    errBuf = null;
                }
                _import();
            }
            else {
                if(errPos == -1) {
                    errPos = toks.getPos();
                    errBuf = new StringBuffer(128);
                }
                errBuf.append(next.getText());
            }
        }
        if(errPos != -1) {
            System.out.println("Warning: Unexpected Export Value: " + errBuf + " at character " + errPos);
            errPos = -1;
        }
        this.toks = null;
        return null;
    }

    //    import:  packageName parameters
    private void _import() throws ParseException {
        // Clears the previous clause's values; without it, a version or resolution given on one
        // clause would carry over to the next.
        parserContext.reset();
        parserContext.packageNames.add(parserSupport.packageName(toks));
        while (TokenType.SEMICOLON == toks.peek().getType()) {
            // The lookahead starts at the peeked semicolon, so its third token tells names from
            // parameters: in "a;b;version=1" the tokens after a are SEMICOLON, b, SEMICOLON, so b
            // is another name, while after b they are SEMICOLON, version, EQUALS, which ends the
            // name list.
            TokenType distinguisher = toks.lookAhead(3)[2].getType();
            if (distinguisher == TokenType.DECL_EQUALS || distinguisher == TokenType.EQUALS){
               break; // lookahead - we have parameters or directives
            }
            toks.next();
            parserContext.packageNames.add(parserSupport.packageName(toks));
        }
        parametersParser.parseParams(toks);
    }

    class ParserContext implements ParameterProcessor<Object>  {

        List<String> packageNames = new ArrayList<String>();
        VersionRange range = VersionRange.ANY_VERSION;
        String bundleSymbolicName = null;
        VersionRange bundleRange = VersionRange.ANY_VERSION;
        boolean optional = false;

        @Override
        public Object postProcess(Map<String, String> attributes, Map<String, String> directives)  throws ParseException {

            // One requirement per package name, all sharing the clause's range, optional flag and
            // attributes, so "a;b;version=1" yields two requirements with the same range.
            for (String packageName : packageNames) {
                RequirementHelper rh = new RequirementHelper("package", packageName)
                   .range(range)
                   .setOptional(optional);

                if (bundleSymbolicName != null) {
                    rh.attr("bundle-symbolic-name", bundleSymbolicName);
                    try {
                        // The bundle-version range becomes an LDAP filter on bundle-version,
                        // applied only when a bundle symbolic name was also given; a filter parse
                        // failure surfaces as ParseException carrying only the message.
                        LDAPExpr ldap = LDAPParser.parseExpression(bundleRange.toLDAPString("bundle-version"));
                        rh.ldap(ldap);
                    } catch (LDAPParseException e) {
                        throw new ParseException(e.getMessage());
                    }
                }

                for (Map.Entry<String, String> entry : attributes.entrySet()) {
                    rh.attr(entry.getKey(), entry.getValue());
                }
                bag.req(rh);
            }
            return null;
           
        }

        @Override
        public boolean processAttribute(String name, String value) throws ParseException {
            if("version".equals(name)) {
                range = parserSupport.parseVersionRange(value);
                return false;
            }
            else if("specification-version".equals(name)) {
                range = parserSupport.parseVersionRange(value);
                return false;
            }
            else if("bundle-symbolic-name".equals(name)) {
                bundleSymbolicName = value;
                return false;
            }
            else if("bundle-version".equals(name)) {
                bundleRange = parserSupport.parseVersionRange(value);
                return false;
            }
            return true;
        }

        @Override
        public boolean processDirective(String name, String value)  throws ParseException {
            // Only the resolution directive sets the flag; other directives leave it as it is.
            if ("resolution".equals(name))
                optional = "optional".equals(value);
            return true;
        }

        @Override
        public void reset() {
            packageNames.clear();
            optional = false;
            range = VersionRange.ANY_VERSION;
            bundleSymbolicName = null;
            bundleRange = VersionRange.ANY_VERSION;
        }
        
    }
}
