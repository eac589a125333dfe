package com.syvevio.ldap.parser;

import java.util.ArrayList;
import java.util.List;

import com.syvevio.ldap.model.And;
import com.syvevio.ldap.model.LDAPExpr;
import com.syvevio.ldap.model.Not;
import com.syvevio.ldap.model.Or;
import com.syvevio.ldap.model.Ops;
import com.syvevio.ldap.model.SimpleTerm;

/**
 * Reads OSGi (RFC 1960) filters such as "(&(a=b)(|(c>=1)(!(d~=x*y))))". Besides "=", "~=", ">="
 * and "<=" it reads the "!=", ">" and "<" that SimpleTerm prints, and the empty "(&)" and "(|)"
 * that T and F print. Blanks may stand between the parts and around an attribute name; a value
 * keeps its blanks. In a value, a backslash takes the next character literally and an unescaped
 * '*' becomes SimpleTerm.WILDCARD.
 */
public class LDAPParser
{
    private final String filter;
    private int pos;

    private LDAPParser(String filter)
    {
        this.filter = filter;
    }

    /**
     * Builds the expression through And.apply, Or.apply and Not.apply, so it comes back
     * normalised; a lone "(a=b)" gives a bare SimpleTerm.
     */
    public static LDAPExpr parseExpression(String filter) throws LDAPParseException
    {
        LDAPParser parser = new LDAPParser(filter);
        LDAPExpr expr = parser.parseFilter();
        parser.skipBlanks();
        if (parser.pos < filter.length())
        {
            throw parser.error("Unexpected text after the filter");
        }
        return expr;
    }

    private LDAPExpr parseFilter() throws LDAPParseException
    {
        skipBlanks();
        expect('(');
        skipBlanks();
        LDAPExpr expr;
        char ch = peek();
        if (ch == '&' || ch == '|')
        {
            pos++;
            List<LDAPExpr> terms = new ArrayList<LDAPExpr>();
            skipBlanks();
            while (peek() == '(')
            {
                terms.add(parseFilter());
                skipBlanks();
            }
            LDAPExpr[] array = terms.toArray(new LDAPExpr[terms.size()]);
            expr = ch == '&' ? And.apply(array) : Or.apply(array);
        }
        else if (ch == '!')
        {
            pos++;
            expr = Not.apply(parseFilter());
            skipBlanks();
        }
        else
        {
            expr = parseItem();
        }
        expect(')');
        return expr;
    }

    /**
     * attr op value, where the value runs up to the closing ')'.
     */
    private LDAPExpr parseItem() throws LDAPParseException
    {
        int start = pos;
        while (pos < filter.length() && "=~<>!()".indexOf(filter.charAt(pos)) < 0)
        {
            pos++;
        }
        String name = filter.substring(start, pos).trim();
        if (name.isEmpty())
        {
            throw error("Missing attribute name");
        }
        Ops op = parseOp();
        StringBuilder value = new StringBuilder();
        for (char ch = peek(); ch != ')'; ch = peek())
        {
            if (ch == '(')
            {
                throw error("Unescaped '(' in value");
            }
            pos++;
            if (ch == '\\')
            {
                ch = peek();
                pos++;
            }
            else if (ch == '*')
            {
                ch = SimpleTerm.WILDCARD;
            }
            value.append(ch);
        }
        return new SimpleTerm(name, op, value.toString());
    }

    private Ops parseOp() throws LDAPParseException
    {
        char ch = peek();
        pos++;
        boolean eq = pos < filter.length() && filter.charAt(pos) == '=';
        switch (ch)
        {
            case '=' :
                return Ops.EQ;
            case '>' :
                return eq ? skipEq(Ops.GE) : Ops.GT;
            case '<' :
                return eq ? skipEq(Ops.LE) : Ops.LT;
            case '~' :
                if (eq)
                {
                    return skipEq(Ops.APPROX);
                }
                break;
            case '!' :
                if (eq)
                {
                    return skipEq(Ops.NEQ);
                }
                break;
            default :
                break;
        }
        pos--;
        throw error("Missing operator");
    }

    private Ops skipEq(Ops op)
    {
        pos++;
        return op;
    }

    /**
     * The character at the current position; the end of the filter throws.
     */
    private char peek() throws LDAPParseException
    {
        if (pos >= filter.length())
        {
            throw error("Unexpected end");
        }
        return filter.charAt(pos);
    }

    private void expect(char ch) throws LDAPParseException
    {
        if (peek() != ch)
        {
            throw error("Expected '" + ch + "'");
        }
        pos++;
    }

    private void skipBlanks()
    {
        while (pos < filter.length() && Character.isWhitespace(filter.charAt(pos)))
        {
            pos++;
        }
    }

    private LDAPParseException error(String problem)
    {
        return new LDAPParseException(problem, filter, pos);
    }
}
