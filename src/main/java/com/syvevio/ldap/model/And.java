/*
 * Builds and evaluates the conjunction node of a filter expression tree. The only way to create
 * one is apply, which drops terms equal to Expressions.T, returns Expressions.F as soon as any
 * term equals it, and splices in the children of nested And terms so the tree stays one level
 * flat. eval, visit, equals and toString then work over the resulting children array, whose hash
 * is fixed at construction.
 */
package com.syvevio.ldap.model;

import java.util.Arrays;
import java.util.Map;

public class And implements LDAPExpr 
{
    private static final long serialVersionUID = 1L;
    /**
     * Holds at least two entries when built by apply; getChildren hands out this array itself, so
     * the cached hash assumes nobody changes it.
     */
    private final LDAPExpr[] children;
    private int hash;

    public static LDAPExpr apply(LDAPExpr... terms) 
    {
        if (terms == null) {
            throw new NullPointerException("terms cannot be null");
        }

        if (terms.length == 0) 
        {
            return Expressions.T;
        } 
        else if (terms.length == 1) 
        {
            return terms[0];
        }

        // The first pass only counts the flattened size so the result array can be allocated
        // exactly. Example: apply(a, Expressions.T, And(b, c)) counts 0 for the second term and 2
        // for the third, giving flatLen 3 and the filter (&abc).
        int flatLen = 0;
        for (int i = 0; i < terms.length; i++) 
        {
            if (terms[i].equals(Expressions.F)) 
            {
                return Expressions.F;
            }

            if (!terms[i].equals(Expressions.T)) 
            {
                if (terms[i] instanceof And) 
                {
                    And and = (And) terms[i];
                    flatLen += and.children.length;
                } 
                else 
                {
                    flatLen++;
                }
            }
        }

        // Reached when every term equalled Expressions.T.
        if (flatLen == 0) 
        {
            return Expressions.T;
        }

        LDAPExpr[] filtered = new LDAPExpr[flatLen];
        int ctr = 0;
        for (int i = 0; i < terms.length; i++) 
        {
            if (!terms[i].equals(Expressions.T)) 
            {
                if (terms[i] instanceof And) 
                {
                    And and = (And) terms[i];
                    System.arraycopy(and.children, 0, filtered, ctr, and.children.length);
                    ctr += and.children.length;
                } 
                
                else 
                {
                    filtered[ctr++] = terms[i];
                }
            }
        }

        // A single surviving term is returned bare rather than wrapped.
        if (flatLen == 1) 
        {
            return filtered[0];
        }

        return new And(filtered);
    }

    private And(LDAPExpr... children) 
    {
        this.children = children;
        hash = Arrays.hashCode(children) * 41; 
    }

    @Override
    public boolean eval(Map<String, ?> map) 
    {
        // Stops at the first child that evaluates false.
        for (int i = 0; i < children.length; i++) 
        {
            if (!children[i].eval(map)) 
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public void visit(ExprVisitor v) 
    {
        v.visitAnd(this);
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

    @Override
    public boolean equals(Object other) 
    {
        if (other instanceof And) 
        {
            And that = (And)other;
            if (children.length != that.children.length)
            {
                return false;
            }
            // Order matters: the same children in a different order are not equal.
            for (int i=0; i < children.length; i++) 
            {
                if (!children[i].equals(that.children[i])) 
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() 
    {
        return hash;
    }
    
    @Override
    public String toString() 
    {
        StringBuffer buf = new StringBuffer(256);
        buf.append("(&");
        for (int i = 0; i < children.length; i++) 
        {
            buf.append(children[i]);
        }
        buf.append(")");
        return buf.toString();
    }
}
