/*
 * Holds two values with value-based equality, so pairs can serve as hash keys; equals and hashCode
 * accept null values through Objects.
 */
package com.syvevio.types.criteria;

import java.util.Objects;

/**
 * An immutable pair of values, either of which may be null. Pairs are equal when both values are.
 */
public final class Pair<F, S> {
    private final F f;
    private final S s;

    private Pair(F f, S s) {
        this.f = f;
        this.s = s;
    }

    public static <F, S> Pair<F, S> pair(F f, S s) {
        return new Pair<F, S>(f, s);
    }

    public F getF() {
        return f;
    }

    public S getS() {
        return s;
    }

    @Override
    public int hashCode() {
        // Order matters: pair(a, b) and pair(b, a) usually hash differently, and pair(null, null)
        // hashes to 0.
        return 31 * Objects.hashCode(f) + Objects.hashCode(s);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof ignores type arguments, so pairs of differently declared types are equal when
        // their values are.
        if (!(obj instanceof Pair))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(f, other.f) && Objects.equals(s, other.s);
    }

    @Override
    public String toString() {
        return "(" + f + ", " + s + ")";
    }
}
