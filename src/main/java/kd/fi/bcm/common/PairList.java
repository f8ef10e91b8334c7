package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of pairs, e.g. a conversion path of (currency id, currency number) or the children of a member
 * with their aggregation.
 */
public class PairList<A, B> implements Iterable<Pair<A, B>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Pair<A, B>> pairs = new ArrayList<>();

    /** A list holding the one pair (p1, p2). */
    public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
        PairList<A, B> list = new PairList<>();
        list.addPair(p1, p2);
        return list;
    }

    /** Appends the pair (p1, p2). */
    public PairList<A, B> addPair(A p1, B p2) {
        pairs.add(Pair.onePair(p1, p2));
        return this;
    }

    public int size() {
        return pairs.size();
    }

    public boolean isEmpty() {
        return pairs.isEmpty();
    }

    public Pair<A, B> get(int index) {
        return pairs.get(index);
    }

    /** The backing list: changes to it change this list. */
    public List<Pair<A, B>> toList() {
        return pairs;
    }

    @Override
    public Iterator<Pair<A, B>> iterator() {
        return pairs.iterator();
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
