package kd.fi.bcm.computing.model;

import java.util.LinkedHashMap;

/**
 * A map handed back to rule scripts (keys in the order put); scripts read its entries by key.
 */
public class BcmMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
