/*
 * Checks how the Or and Not factories normalise their input. It also checks that the constant
 * expressions evaluate and survive Java serialisation, and that a visitor reaches each node
 * parent-first and left to right.
 */
package com.syvevio.ldap.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionsTest
{
    private final LDAPExpr a = new SimpleTerm("a", Ops.EQ, "1");
    private final LDAPExpr b = new SimpleTerm("b", Ops.GT, "2");
    private final LDAPExpr c = new SimpleTerm("c", Ops.LT, "3");

    @Test
    void orAndNotNormalise()
    {
        // An Or with no children is the F constant, and a single child is returned as it is.
        assertSame(Expressions.F, Or.apply());
        assertSame(a, Or.apply(a));
        // A T child absorbs the whole Or, while F children are dropped.
        assertSame(Expressions.T, Or.apply(a, Expressions.T));
        assertSame(a, Or.apply(Expressions.F, a, Expressions.F));
        assertSame(Expressions.F, Or.apply(Expressions.F, Expressions.F));
        // A nested Or is flattened into its parent, keeping child order.
        assertArrayEquals(new LDAPExpr[] { a, b, c }, Or.apply(a, Or.apply(b, c)).getChildren());
        assertEquals(Or.apply(a, b), Or.apply(a, b));
        // Child order is part of equality, so swapped children give unequal expressions.
        assertNotEquals(Or.apply(a, b), Or.apply(b, a));
        assertNotEquals(Or.apply(a, b), And.apply(a, b));
        assertThrows(NullPointerException.class, () -> Or.apply(a, null));

        assertSame(Expressions.F, Not.apply(Expressions.T));
        assertSame(Expressions.T, Not.apply(Expressions.F));
        // Double negation gives back the same instance, not just an equal one.
        assertSame(a, Not.apply(Not.apply(a)));
        assertEquals(Not.apply(a), Not.apply(new SimpleTerm("a", Ops.EQ, "1")));
        assertNotEquals(Not.apply(a), Not.apply(b));
        assertEquals("(!(a=1))", Not.apply(a).toString());
        assertEquals("(|(a=1)(!(b>2)))", Or.apply(a, Not.apply(b)).toString());
    }

    @Test
    void constantsEvaluateAndSurviveSerialisation() throws Exception
    {
        assertTrue(Expressions.T.eval(Map.of()));
        assertFalse(Expressions.F.eval(Map.of()));
        // Constants return the shared CHILDLESS array, not a fresh empty one.
        assertSame(LDAPExpr.CHILDLESS, Expressions.T.getChildren());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(LDAPExpr.ACCEPT_ALL);
            out.writeObject(Or.apply(a, Not.apply(b)));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            // Deserialised objects are compared with assertEquals, so only equality is required,
            // not identity.
            assertEquals(LDAPExpr.ACCEPT_ALL, in.readObject());
            assertEquals(Or.apply(a, Not.apply(b)), in.readObject());
        }
    }

    @Test
    void visitGoesParentFirstIntoEveryChild()
    {
        List<String> seen = new ArrayList<String>();
        ExprVisitor v = new ExprVisitorAdaptor()
        {
            @Override
            public void visitAnd(And x) { seen.add("&"); }
            @Override
            public void visitOr(Or x) { seen.add("|"); }
            @Override
            public void visitNot(Not x) { seen.add("!"); }
            @Override
            public void visitSimple(SimpleTerm x) { seen.add(x.getName()); }
            @Override
            public void visitAny(LDAPExpr x) { seen.add(x.toString()); }
        };
        And.apply(Or.apply(a, Not.apply(b)), c).visit(v);
        Expressions.F.visit(v);
        // F is handed to visitAny and prints as "(|)" instead of going to visitOr; within the
        // tree, each parent is seen before its children, from left to right.
        assertEquals(List.of("&", "|", "a", "!", "b", "c", "(|)"), seen);
    }
}
