package kd.fi.bcm.fel.common;

/**
 * Array checks of the formula engine.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /** True for null or an empty array. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
