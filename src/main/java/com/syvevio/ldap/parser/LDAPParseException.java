package com.syvevio.ldap.parser;

/**
 * Thrown when a filter string is not a well-formed LDAP filter. The message names the problem,
 * the position (0-based) where it was found, and the whole filter.
 */
public class LDAPParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LDAPParseException(String problem, String filter, int pos)
    {
        super(problem + " at position " + pos + " in filter: " + filter);
    }
}
