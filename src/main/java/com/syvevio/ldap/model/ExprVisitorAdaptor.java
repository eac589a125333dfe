/*
 * Implements every ExprVisitor callback as an empty method, so a subclass overrides only the node
 * kinds it cares about.
 */
package com.syvevio.ldap.model;

public class ExprVisitorAdaptor implements ExprVisitor
{

	@Override
	public void visitAnd(And a) {}

	@Override
	public void visitAny(LDAPExpr ex) {}

	@Override
	public void visitNot(Not n) {}

	@Override
	public void visitOr(Or o) {}

	@Override
	public void visitSimple(SimpleTerm st) {}
	
}
