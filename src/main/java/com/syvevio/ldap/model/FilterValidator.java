/*
 * Decides whether a filter expression is acceptable; ACCEPT_ALL returns true for every argument,
 * null included.
 */
package com.syvevio.ldap.model;

public interface FilterValidator
{
    FilterValidator ACCEPT_ALL = new AcceptEverythingValidator();
    
    boolean validate(LDAPExpr filter);
    
    static class AcceptEverythingValidator implements FilterValidator
    {
        @Override
        public boolean validate(LDAPExpr filter)
        {
            return true;
        }
    }
}
