/*
 * Represents one attribute comparison, made of a name, an operator and a match string, and
 * evaluates it against an attribute map. eval fetches the attribute and, for an Iterable or object
 * array, succeeds if any element matches; tryToMatch then either runs wildcard string matching
 * through WildcardedStringMatcher or parses matchStr into the value's own class and compares. The
 * constructor and readObject both intern name and matchStr, which equals depends on because it
 * compares them with ==, while hashCode is computed lazily from the same three fields.
 */
package com.syvevio.ldap.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Map;

import com.syvevio.types.criteria.Version;

public class SimpleTerm implements LDAPExpr
{
    private static final long serialVersionUID = 1L;

    /**
     * Internal wildcard character; escape renders it as * and backslash-escapes a literal *, so
     * the two stay distinct in the printed filter.
     */
    public static final char WILDCARD = '\r';
    public static final String WILDCARD_STRING = new String(new char[] { WILDCARD });

    private final Ops op;
    private String name;
    private String matchStr;
    /**
     * -1 means not yet computed; a real hash that happens to equal -1 is just recomputed on every
     * call.
     */
    private int hash = -1;
    /**
     * Built with a null filter and used only through its two-argument matches, so its own stored
     * pattern is never consulted here.
     */
    private WildcardedStringMatcher wcm = new WildcardedStringMatcher(null);

    public SimpleTerm(String name, Ops op, String matchStr)
    {
        this.op = op;
        // Interning lets equals compare these strings by reference; a null name or match string
        // throws NullPointerException here.
        this.name = name.intern();
        this.matchStr = matchStr.intern();
    }

    public String getName()
    {
        return name;
    }

    public Ops getOp()
    {
        return op;
    }

    public String getMatchStr()
    {
        return matchStr;
    }

    @Override
    public boolean eval(Map<String, ?> attrs)
    {
        Object value = attrs.get(name);
        // A missing attribute fails every operator, NEQ included.
        if (value == null)
        {
            return false;
        }

        // Multi-valued attributes match if any element does; for example a tags attribute holding
        // the list [a, b] satisfies a term on tags with EQ and match string b through its second
        // element.
        if (value instanceof Iterable<?>)
        {
            Iterable<?> iterable = (Iterable<?>)value;
            Iterator<?> i = iterable.iterator();
            while (i.hasNext())
            {
                if (tryToMatch(i.next()))
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            if (value instanceof Object[])
            {
                Object[] arr = (Object[])value;
                for (int i = 0; i < arr.length; i++)
                {
                    if (tryToMatch(arr[i]))
                    {
                        return true;
                    }
                }
                return false;
            }
            else
            {
                return tryToMatch(value);
            }
        }
    }

    /**
     * Strings under EQ, NEQ or APPROX use wildcard matching. Ordering operators on strings fall
     * through to a plain lexical compareTo, with no wildcards, so "b" GE "a" is true. Numeric
     * wrappers parse matchStr into the same type as the value, a Version through parseVersion. Any
     * other class is built from matchStr through its String constructor.
     */
    private boolean tryToMatch(Object value)
    {
        if (value == null)
        {
            return false;
        }

        Object matcher = null;
        if (value instanceof String)
        {
            if (Ops.EQ == op || Ops.APPROX == op)
            {
                return tryToMatchString((String)value);
            }
            else if (Ops.NEQ == op)
            {
                return !tryToMatchString((String)value);
            }
            matcher = matchStr;
        }
        else
        {
            // A Boolean only matches "true" or "false"; any other match string
            // is satisfied only by NEQ.
            if (value.getClass() == Boolean.class)
            {
                matcher = parseBoolean(matchStr);
                if (matcher == null)
                {
                    return (op == Ops.NEQ);
                }
            }
            else if (value.getClass() == Byte.class)
            {
                // These parses are not caught, so a match string that is not a valid number of the
                // value's type makes eval throw NumberFormatException.
                matcher = Byte.valueOf(matchStr);
            }
            else if (value.getClass() == Short.class)
            {
                matcher = Short.valueOf(matchStr);
            }
            else if (value.getClass() == Integer.class)
            {
                matcher = Integer.valueOf(matchStr);
            }
            else if (value.getClass() == Long.class)
            {
                matcher = Long.valueOf(matchStr);
            }
            else if (value.getClass() == Float.class)
            {
                matcher = Float.valueOf(matchStr);
            }
            else if (value.getClass() == Double.class)
            {
                matcher = Double.valueOf(matchStr);
            }
            else
            {
                // Without a public String constructor, or if the constructor or parseVersion throws,
                // the term is treated as not matching.
                try
                {
                    matcher = value instanceof Version ? Version.parseVersion(matchStr)
                            : value.getClass().getConstructor(String.class).newInstance(matchStr);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        // Values that are not Comparable support only EQ and NEQ through equals; any other
        // operator yields false.
        if (!(value instanceof Comparable))
        {
            return (Ops.EQ == op && matcher.equals(value)) || (Ops.NEQ == op && !matcher.equals(value));
        }
        Comparable<? super Object> comparableValue = (Comparable<? super Object>)value;
        // matcher has the value's own class, so compareTo sees like types; for example an Integer
        // 5 under GE with match string 3 compares 5 to 3, gets a positive result and matches.
        int compared = comparableValue.compareTo(matcher);
        switch (op)
        {
            case EQ :
                return compared == 0;
            case NEQ :
                return compared != 0;
            // On non-string values APPROX behaves exactly like EQ.
            case APPROX :
                return compared == 0;
            case GE :
                return compared >= 0;
            case LE :
                return compared <= 0;
            case GT :
                return compared > 0;
            case LT :
                return compared < 0;
            default :
                return false;
        }
    }

    private boolean tryToMatchString(String testStr)
    {

        String patternStr;
        String valStr;

        // Only EQ, NEQ and APPROX reach this method from tryToMatch; NEQ uses the same pattern
        // test and its caller negates the result.
        if (Ops.APPROX == op)
        {
            patternStr = applyApproximationRules(matchStr);
            valStr = applyApproximationRules(testStr);
        }
        else if (Ops.EQ == op || Ops.NEQ == op)
        {
            patternStr = matchStr;
            valStr = testStr;
        }
        else
        {
            return false;
        }

        // The match string is the pattern, so its WILDCARD characters stand for any run of
        // characters in the value.
        return wcm.matches(patternStr, valStr);
    }

    private String applyApproximationRules(String in)
    {
        // Lower-cases the string and turns each run of whitespace followed by more text into one
        // space, dropping trailing whitespace; leading whitespace also becomes one space, so "
        // Foo  Bar " gives " foo bar".
        StringBuilder out = new StringBuilder(in.length());
        boolean white = false;
        for (int i = 0; i < in.length(); i++)
        {
            char ch = in.charAt(i);
            if (Character.isWhitespace(ch))
            {
                white = true;
            }
            else
            {
                if (white)
                {
                    out.append(" ");
                    white = false;
                }
                out.append(ch);
            }
        }
        // toLowerCase uses the default locale.
        return out.toString().toLowerCase();
    }

    @Override
    public void visit(ExprVisitor v)
    {
        v.visitSimple(this);
    }

    @Override
    public LDAPExpr[] getChildren()
    {
        return CHILDLESS;
    }

    @Override
    public int hashCode()
    {
        if (hash == -1)
        {
            // Uses only the fields that equals compares. The op's ordinal, unlike its identity
            // hash, is the same in every JVM, so a deserialized cached hash stays valid.
            hash = name.hashCode() + op.ordinal() * 37 + matchStr.hashCode() * 41;
        }
        return hash;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof SimpleTerm)
        {
            SimpleTerm that = (SimpleTerm)other;
            // Reference comparison works only because every instance interns both strings, at
            // construction and after deserialization.
            return name == that.name && op == that.op && matchStr == that.matchStr;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "(" + name + op.toString() + escape(matchStr) + ")";
    }

    private String escape(String raw)
    {
        StringBuffer buf = new StringBuffer(raw.length() + 10);
        for (int i = 0; i < raw.length(); i++)
        {
            char ch = raw.charAt(i);
            // For example a match string of a, WILDCARD, b, * is written as a*b\*.
            switch (ch)
            {
                case WILDCARD :
                    buf.append("*");
                    break;
                case '*' :
                case '(' :
                case ')' :
                    buf.append("\\").append(ch);
                    break;
                default :
                    buf.append(ch);
            }
        }
        return buf.toString();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Deserialization yields fresh String instances, so they are interned again to keep the
        // reference comparison in equals working.
        name = name.intern();
        matchStr = matchStr.intern();
    }

    private Boolean parseBoolean(String s)
    {
        if (s == null)
        {
            return null;
        }
        // Case-insensitive, so TRUE and False are accepted; anything else gives null.
        if (s.equalsIgnoreCase("true"))
        {
            return Boolean.TRUE;
        }
        else if (s.equalsIgnoreCase("false"))
        {
            return Boolean.FALSE;
        }
        return null;
    }
}
