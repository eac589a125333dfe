/*
 * Parses an Export-Package style header into package capabilities in the endpoint bag. parse walks
 * comma-separated clauses. export reads one or more package names that share a clause, then hands
 * the parameters to ParametersParser, which the constructor wired to ParserContext as its
 * processor. ParserContext holds per-clause state (package names, version, uses and mandatory
 * sets) and is reset at the start of every clause. Because toks and this state sit in fields, one
 * instance must parse only one stream at a time.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.osgi.api.OSGiConstants;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * the ExportParser extracts exported packages from an export header and adds
 * a package capability for each of them to the endpoint bag.
 *
 */
public class ExportParser extends Parser<Object> {

	private TokenStream toks;
	private ParserContext parserContext = new ParserContext();
	private ParametersParser<Object> parametersParser = new ParametersParser<Object>();
	private ParserSupport parserSupport = new ParserSupport();
	private QVName bundleQVName;
	private EndpointBag<?> bag;

	public ExportParser(String bsn, Version version,
		EndpointBag<?> bag) {
		super();
	        this.bag = bag;
		// Only this QVName's name and version are used, as the bundle-symbolic-name and
		// bundle-version attributes of every capability.
		this.bundleQVName = new QVName(OSGiConstants.RESOLVED_BUNDLE_CATEGORY, bsn, version);
		parametersParser.setParameterProcessor(parserContext);
	}

	@Override
	public Object parse(TokenStream toks) throws ParseException {
		// An empty stream yields an empty list. Otherwise the result is null, because output goes
		// into the bag.
		if (toks.isEmpty()) return Collections.emptyList();
		this.toks = toks;
		export();
		Token next = null;
		
		StringBuffer errBuf = null;
		int errPos = -1;
		// Each comma starts a new clause. Other tokens left after a clause are joined into errBuf
		// and printed as a warning at the next comma or at the end, so stray text does not abort
		// parsing.
		while (!(next = toks.next()).isTerminal()) {
			if (next.getType() == TokenType.COMMA) {
				if(errPos != -1) {
					System.out.println("Warning: Unexpected Export Value: '" + errBuf + "' at " + errPos);
					errPos = -1;
					errBuf = null;
				}
				export();
			} else {
				if(errPos == -1) {
					// Read after next has consumed the token, so the reported position is the one
					// just after the first unexpected token.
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

	private Object export() throws ParseException {
		parserContext.reset();
		String pn = parserSupport.packageName(toks);
		parserContext.packageNames.add(pn);
		// Several package names may share one parameter list. A semicolon is followed by another
		// name unless the token two places after it is = or :=. Example: a;b;version=1 gives
		// lookahead [;, b, ;], so b is added. The next lookahead [;, version, =] stops the loop,
		// and a and b share version 1.
		while (TokenType.SEMICOLON == toks.peek().getType()) {
			Token[] lookAhead = toks.lookAhead(3);
			TokenType distinguisher = lookAhead[2].getType();
			if (distinguisher == TokenType.DECL_EQUALS
					|| distinguisher == TokenType.EQUALS) {
				break;
			}
			toks.next();
			parserContext.packageNames.add(parserSupport.packageName(toks));
		}
		return parametersParser.parseParams(toks);
	}

	/**
	 * Splits on commas with any surrounding whitespace. Example: " x , y " gives the set {x, y}.
	 */
	private Set<String> parseMandatory(String val) {
		String[] attrNames = val.trim().split("\\s*,\\s*");
		return new HashSet<String>(Arrays.asList(attrNames));
	}

	private Set<String> parseUses(String val) {
		String[] uses = val.trim().split("\\s*,\\s*");
		// TreeSet keeps uses names sorted and without duplicates.
		return new TreeSet<String>(Arrays.asList(uses));
	}

	class ParserContext implements ParameterProcessor<Object> {

		List<String> packageNames = new ArrayList<String>();
		/**
		 * Overwritten by reset, which export calls before each clause, so a clause without a
		 * version attribute gets DEFAULT_VERSION.
		 */
		Version ver = Version.ZERO_VERSION;
		Set<String> uses = new HashSet<String>();
		Set<String> mandatoryAttributes = new HashSet<String>();

		@Override
		public Object postProcess(Map<String, String> attributes, Map<String, String> directives) {
			for (String packageName : packageNames) {
				CapabilityHelper ch = new CapabilityHelper("package", packageName).ver(ver);
				ch.attr("bundle-symbolic-name", bundleQVName.getName());
				ch.attr("bundle-version", bundleQVName.getVersion());
				for(Map.Entry<String, String> entry : attributes.entrySet()) {
					// A mandatory attribute is both marked mand and still added as a normal
					// attribute.
					if(mandatoryAttributes.contains(entry.getKey())) {
						ch.mand(entry.getKey());
					} 
					ch.attr(entry.getKey(), entry.getValue());
				}
				bag.cap(ch);
			}
			return null;
		}

		@Override
		public boolean processAttribute(String name, String value) throws ParseException {
			// version and specification-version both set ver, and the later one in the clause
			// wins. These two keys answer false to ParametersParser; every other attribute answers
			// true.
			if ("version".equals(name)) {
				ver = parserSupport.parseVersion(value);
				return false;
			} else if (OSGiConstants.R3_VERSION_ATTRIBUTE.equals(name)) {
				ver = parserSupport.parseVersion(value);
				return false;
			}
			return true;
		}

		@Override
		public boolean processDirective(String name, String value) throws ParseException {
			if ("uses".equals(name)) {
				uses = parseUses(value);
			} else if ("mandatory".equals(name)) {
				mandatoryAttributes = parseMandatory(value);
			}
			return true;
		}
		
		@Override
		public void reset() {
			packageNames.clear();
			ver = Version.DEFAULT_VERSION;
			uses.clear();
			mandatoryAttributes.clear();
		}
	}

}
