package kd.fi.bcm.common.encrypt;

/**
 * A one-way encoding of text, e.g. to turn a long business key into a short, fixed-length lock
 * or cache key.
 */
public interface Encrypt {

    /** The encoded text; the same input always gives the same output. */
    String ecode(String text);
}
