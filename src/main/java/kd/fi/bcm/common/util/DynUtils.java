package kd.fi.bcm.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

/**
 * Reads values off data objects the same way whether they were loaded with their references
 * (the reference is a data object) or queried as rows (the reference is its id, under
 * {@code prop}, {@code prop.id} or {@code prop_id}).
 */
public class DynUtils {

    private DynUtils() {
    }

    /** The id of the base data referenced by {@code prop}; 0 when the reference is empty. */
    public static long getBaseId(DynamicObject dyn, String prop) {
        return getBaseId(DynUtils.class.getSimpleName(), dyn, prop);
    }

    /**
     * The id of the base data referenced by {@code prop}; 0 when the reference is empty. An object
     * without the property fails with a message naming {@code caller}.
     */
    public static long getBaseId(String caller, DynamicObject dyn, String prop) {
        Map<String, Object> values = dyn.values();
        String key = prop.toLowerCase();
        for (String k : new String[]{key, key + ".id", key + "_id"}) {
            if (values.containsKey(k)) {
                return LongUtil.toLong(id(values.get(k)));
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：%2$s没有属性%3$s。", "DynUtils_0", "fi-bcm-business", new Object[0]),
                caller, dyn.getDataEntityType().getName(), prop));
    }

    /** The property's value as text (a referenced object by its id); null when absent or empty. */
    public static String getProperty(DynamicObject dyn, String prop) {
        if (dyn == null || !dyn.containsProperty(prop)) {
            return null;
        }
        Object v = dyn.values().get(prop.toLowerCase());
        v = id(v);
        return v == null ? null : v.toString();
    }

    /** The names of the entity's properties, in schema order; a new set the caller may change. */
    public static Set<String> getDynamicTypeProperties(String entity) {
        return new LinkedHashSet<>(EntityMetadataCache.getDataEntityType(entity).fields());
    }

    private static Object id(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
