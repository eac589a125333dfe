package com.syvevio.ldap.model;

/**
 * The comparison operators of a SimpleTerm. toString gives the operator text printed between the
 * attribute name and the value, e.g. ">=" for GE.
 */
public enum Ops 
{
    EQ("="),
    NEQ("!="),
    APPROX("~="),
    GE(">="),
    LE("<="),
    GT(">"),
    LT("<");

    private final String text;

    private Ops(String text) 
    {
        this.text = text;
    }

    @Override
    public String toString() 
    {
        return text;
    }
}
