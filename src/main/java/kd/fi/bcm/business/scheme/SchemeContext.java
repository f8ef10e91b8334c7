package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of a model in their order ({@code bcm_dimension} by {@code dseq}), found by number
 * or short number. Each instance holds its own list, so a caller may narrow it ({@link #removeIf})
 * without touching other callers' instances.
 */
public class SchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String FIELDS = "id,number,name,shortnumber,membermodel,fieldmapped,issysdimension,dseq";

    private final long modelId;
    private final List<Dimension> dimensions;

    /** Reads the model's dimensions from the database. */
    public SchemeContext(long modelId) {
        this(modelId, load(modelId));
    }

    private SchemeContext(long modelId, List<Dimension> dimensions) {
        this.modelId = modelId;
        this.dimensions = new ArrayList<>(dimensions);
    }

    /** The model's dimensions, read once per thread; every call gets its own instance. */
    public static SchemeContext getInstance(long modelId) {
        List<Dimension> dims = ThreadCache.get(SchemeContext.class.getName() + "#" + modelId, () -> load(modelId));
        return new SchemeContext(modelId, dims);
    }

    private static List<Dimension> load(long modelId) {
        List<Dimension> dims = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", FIELDS,
                new QFilter("model", "=", modelId).toArray(), "dseq,id")) {
            dims.add(new Dimension(row));
        }
        return Collections.unmodifiableList(dims);
    }

    public long getModelId() {
        return modelId;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    /** The dimension with the number, null when the model has none. */
    public Dimension getDimensionByNumber(String number) {
        for (Dimension dim : dimensions) {
            if (dim.getNumber().equals(number)) {
                return dim;
            }
        }
        return null;
    }

    /** The dimension with the short number, null when the model has none. */
    public Dimension getDimensionByShortNum(String shortNum) {
        for (Dimension dim : dimensions) {
            if (dim.getShortnum() != null && dim.getShortnum().equals(shortNum)) {
                return dim;
            }
        }
        return null;
    }

    /** Number to dimension, in dimension order. */
    public Map<String, Dimension> getNumberMap() {
        Map<String, Dimension> map = new LinkedHashMap<>(dimensions.size() * 2);
        dimensions.forEach(dim -> map.putIfAbsent(dim.getNumber(), dim));
        return map;
    }

    /** Field a dimension maps to on the rows (entity, account, dim1 ...) to the dimension, in dimension order. */
    public Map<String, Dimension> getFieldMap() {
        Map<String, Dimension> map = new LinkedHashMap<>(dimensions.size() * 2);
        dimensions.forEach(dim -> map.putIfAbsent(dim.getFieldmapped(), dim));
        return map;
    }

    /** Drops the dimensions that match from this instance. */
    public boolean removeIf(Predicate<Dimension> filter) {
        return dimensions.removeIf(filter);
    }
}
