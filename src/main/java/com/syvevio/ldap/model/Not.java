package com.syvevio.ldap.model;

import java.util.Map;

public class Not implements LDAPExpr 
{
    private static final long serialVersionUID = 1L;
    private final LDAPExpr[] children;

    /**
     * Normalises the negation: Not(T) is F, Not(F) is T and Not(Not x) is x. A null term throws
     * NullPointerException.
     */
    public static LDAPExpr apply(LDAPExpr term) 
    {
        if (term.equals(Expressions.T)) 
        {
            return Expressions.F;
        }
        if (term.equals(Expressions.F)) 
        {
            return Expressions.T;
        }
        if (term instanceof Not) 
        {
            return ((Not) term).children[0];
        }
        return new Not(term);
    }

    private Not(LDAPExpr child) 
    {
        children = new LDAPExpr[] { child };
    }

    @Override
    public boolean eval(Map<String, ?> map) 
    {
        return !children[0].eval(map);
    }

    @Override
    public void visit(ExprVisitor v) 
    {
        v.visitNot(this);
        children[0].visit(v);
    }

    /**
     * The one child, in an array callers must not modify.
     */
    @Override
    public LDAPExpr[] getChildren() 
    {
        return children;
    }

    @Override
    public boolean equals(Object other) 
    {
        return other instanceof Not && children[0].equals(((Not) other).children[0]);
    }

    @Override
    public int hashCode() 
    {
        return children[0].hashCode() * 47;
    }

    @Override
    public String toString() 
    {
        return "(!" + children[0] + ")";
    }
}
