package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query conditions. All conditions held are joined with AND when the builder is turned
 * into the {@code QFilter[]} or list that the query services take; {@link #or} widens what has
 * been collected so far.
 */
public class QFBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    /** A builder holding the condition {@code property cp value}. */
    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    /** Adds the condition {@code property cp value}. */
    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    /** Adds a condition; null is ignored. */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /** Adds every condition of the list; nulls are ignored. */
    public QFBuilder add(Collection<QFilter> list) {
        if (list != null) {
            list.forEach(this::add);
        }
        return this;
    }

    /** The same as {@link #add(String, String, Object)}: every condition held must hold. */
    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    /** Adds every condition of the other builder. */
    public QFBuilder and(QFBuilder other) {
        if (other != null && other != this) {
            filters.addAll(other.filters);
        }
        return this;
    }

    /**
     * Widens the conditions collected so far: afterwards a row matches when it met all of them or
     * meets {@code property cp value}. On an empty builder this just adds the condition.
     */
    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Widens the conditions collected so far by the alternative condition, as {@link #or(String, String, Object)}. */
    public QFBuilder or(QFilter alternative) {
        if (alternative == null) {
            return this;
        }
        if (filters.isEmpty()) {
            filters.add(alternative);
            return this;
        }
        QFilter all = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            all = all.and(filters.get(i));
        }
        filters.clear();
        filters.add(all.or(alternative));
        return this;
    }

    /** Drops every condition. */
    public QFBuilder clear() {
        filters.clear();
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** The conditions as a new list; changing it does not change the builder. */
    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
