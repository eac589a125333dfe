package com.syvevio.ldap.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Or implements LDAPExpr 
{
    private static final long serialVersionUID = 1L;
    private final LDAPExpr[] children;
    private final int hash;

    /**
     * Normalises the terms: returns T as soon as any term equals T, drops F terms, and flattens
     * nested Or terms one level into this one. No terms gives F. A single term is returned as it
     * is, even when it is T or an Or. A null term throws NullPointerException from equals.
     */
    public static LDAPExpr apply(LDAPExpr... terms) 
    {
        if (terms == null) 
        {
            throw new NullPointerException("terms cannot be null");
        }
        if (terms.length == 1) 
        {
            return terms[0];
        }

        List<LDAPExpr> flat = new ArrayList<LDAPExpr>(terms.length);
        for (LDAPExpr term : terms) 
        {
            if (term.equals(Expressions.T)) 
            {
                return Expressions.T;
            }
            if (term instanceof Or) 
            {
                flat.addAll(Arrays.asList(((Or) term).children));
            } 
            else if (!term.equals(Expressions.F)) 
            {
                flat.add(term);
            }
        }

        // No terms, or every term was F.
        if (flat.isEmpty()) 
        {
            return Expressions.F;
        }
        // A lone survivor is returned unwrapped, so an Or always has at least two children.
        if (flat.size() == 1) 
        {
            return flat.get(0);
        }
        return new Or(flat.toArray(new LDAPExpr[flat.size()]));
    }

    /**
     * Callers of getChildren must not modify the returned array.
     */
    private Or(LDAPExpr... children) 
    {
        this.children = children;
        hash = Arrays.hashCode(children) * 43;
    }

    @Override
    public boolean eval(Map<String, ?> map) 
    {
        // Stops at the first child that evaluates to true.
        for (LDAPExpr c : children) 
        {
            if (c.eval(map)) 
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void visit(ExprVisitor v) 
    {
        // Pre-order traversal, as in And.
        v.visitOr(this);
        for (LDAPExpr c : children) 
        {
            c.visit(v);
        }
    }

    @Override
    public LDAPExpr[] getChildren() 
    {
        return children;
    }

    /**
     * The comparison is order sensitive, so (|ab) and (|ba) are not equal.
     */
    @Override
    public boolean equals(Object other) 
    {
        return other instanceof Or && Arrays.equals(children, ((Or) other).children);
    }

    @Override
    public int hashCode() 
    {
        return hash;
    }

    @Override
    public String toString() 
    {
        StringBuilder buf = new StringBuilder(256);
        buf.append("(|");
        for (LDAPExpr c : children) 
        {
            buf.append(c);
        }
        return buf.append(")").toString();
    }
}
