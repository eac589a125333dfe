package com.syvevio.ldap.model;

import java.util.Map;

/**
 * The constant expressions: T matches every attribute map and F none. Being enum constants, they
 * stay equal to themselves after serialisation. T prints as "(&)" and F as "(|)", the empty And
 * and Or they stand for, so LDAPParser reads them back.
 */
public enum Expressions implements LDAPExpr 
{
    T(true, "(&)"),
    F(false, "(|)");

    private final boolean value;
    private final String text;

    private Expressions(boolean value, String text) 
    {
        this.value = value;
        this.text = text;
    }

    @Override
    public boolean eval(Map<String, ?> attrs) 
    {
        return value;
    }

    @Override
    public void visit(ExprVisitor v) 
    {
        v.visitAny(this);
    }

    @Override
    public LDAPExpr[] getChildren() 
    {
        return CHILDLESS;
    }

    @Override
    public String toString() 
    {
        return text;
    }
}
