package kd.fi.bcm.common.util;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Field-by-field text of objects, for logs and debugging.
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    /** The object's class and fields, its superclasses' fields included; nested objects by their own toString. */
    public static String reflectionToString(Object object) {
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * The object's class and fields, with nested objects of non-JDK classes written out field by
     * field too; collections and maps by their elements.
     */
    public static String deepToString(Object object) {
        return ReflectionToStringBuilder.toString(object, new RecursiveToStringStyle());
    }
}
