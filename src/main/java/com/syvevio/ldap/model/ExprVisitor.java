/*
 * One callback per expression node kind, invoked from each node's visit method.
 */
package com.syvevio.ldap.model;

public interface ExprVisitor 
{
    void visitAnd(And a);
    void visitOr(Or o);
    void visitNot(Not n);
    void visitSimple(SimpleTerm st);
    void visitAny(LDAPExpr ex);
}
