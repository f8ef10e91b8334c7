/*
 * The fields are public and mutable alongside the getters. The factory methods only forward to the
 * constructors, and both toPair and toString use only the id and number, leaving the name out.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

/**
 * A member picked on a form: id, number and name.
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long id;
    public String number;
    public String name;

    /**
     * The name stays null.
     */
    public SimpleItem(Long id, String number) {
        this(id, number, null);
    }

    public SimpleItem(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public static SimpleItem newOne(Long id, String number) {
        return new SimpleItem(id, number);
    }

    public static SimpleItem newOne(Long id, String number, String name) {
        return new SimpleItem(id, number, name);
    }

    /**
     * The item must not be null; its name is not carried into the pair.
     */
    public static Pair<Long, String> toPair(SimpleItem item) {
        return Pair.onePair(item.id, item.number);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // For example id 12 and number "A01" give "12,A01"; a null field prints as "null".
        return id + "," + number;
    }
}
