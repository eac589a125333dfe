/*
 * Contract shared by filter nodes for map evaluation, visitor traversal and child access;
 * CHILDLESS is the shared empty array that leaves return.
 */
package com.syvevio.ldap.model;

import java.io.Serializable;
import java.util.Map;

public interface LDAPExpr extends Serializable
{
    LDAPExpr[] CHILDLESS = new LDAPExpr[] {};
    LDAPExpr ACCEPT_ALL = Expressions.T;
    
    LDAPExpr[] getChildren();
    void visit(ExprVisitor visitor);
    boolean equals(Object other);
    int hashCode();
    boolean eval(Map<String, ?> attrs);
}
