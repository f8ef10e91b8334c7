/*
 * Two values held together and compared by value: equals and hashCode both go by p1 and p2 through
 * null-tolerant Objects calls, so pairs can serve as keys of maps and sets.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together.
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable; changing a field of a pair already held in a hash set or map changes its
     * hash, and the pair can no longer be found there.
     */
    public A p1;
    public B p2;

    /** For the host's JSON reader. */
    private Pair() {
    }

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        // E.g. a pair of 7 and null prints as (7, null).
        return "(" + p1 + ", " + p2 + ")";
    }
}
