package kd.fi.bcm.business.extdata;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The columns of the extended-data tables that the dimensions (bcm_dimension.fieldmapped) and the extended fields
 * of a group (bcm_structofextend.fieldmapped) are stored in.
 */
public class ExtFieldMappedService {

    private final Long modelId;
    private final String extGroup;

    public ExtFieldMappedService(Long modelId, String extGroup) {
        this.modelId = modelId;
        this.extGroup = extGroup;
    }

    /** The group (bcm_dimension_ext) of the extended data. */
    public DynamicObject getParentObject() {
        return QueryServiceHelper.queryOne("bcm_dimension_ext", "id,number,name,grouptype,isparticipmerge",
                new QFilter("model", "=", modelId).and("number", "=", extGroup).toArray());
    }

    /** Extended field number to column, in the order given; unknown fields are left out. */
    public Map<String, String> getColsFieldMapped(String[] cols) {
        Map<String, String> byNumber = new LinkedHashMap<>(16);
        QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped", new QFilter("model", "=", modelId)
                .and("dimension.number", "=", extGroup).and("number", "in", Arrays.asList(cols)).toArray())
                .forEach(f -> byNumber.put(f.getString("number"), f.getString("fieldmapped")));
        return ordered(cols, byNumber);
    }

    /** Dimension number to column, in the order given; unknown dimensions are left out. */
    public Map<String, String> getDimsFieldMapped(String[] dims) {
        Map<String, String> byNumber = new LinkedHashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter("model", "=", modelId)
                .and("number", "in", Arrays.asList(dims)).toArray())
                .forEach(d -> byNumber.put(d.getString("number"), d.getString("fieldmapped")));
        return ordered(dims, byNumber);
    }

    private static Map<String, String> ordered(String[] numbers, Map<String, String> byNumber) {
        Map<String, String> result = new LinkedHashMap<>(numbers.length);
        for (String number : numbers) {
            if (byNumber.containsKey(number)) {
                result.put(number, byNumber.get(number));
            }
        }
        return result;
    }
}
