package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Members of the extended dimension (bcm_structofextend) as extension models use them.
 */
public class ExtDimensionHelper {

    private ExtDimensionHelper() {
    }

    /**
     * The extended members (id, number, name, datatype) an extension model takes (bcm_extmodelfield), in the
     * model's field order; dimensionId, when given, keeps only the members of that extended dimension.
     */
    public static List<DynamicObject> getSheetExtMemberByExtModel(long modelId, Long dimensionId, Long extModelId) {
        List<Long> fieldIds = new ArrayList<>();
        QueryServiceHelper.query("bcm_extmodelfield", "extfield", new QFilter[]{new QFilter("extmodel", "=", extModelId)}, "seq")
                .forEach(row -> fieldIds.add(row.getLong("extfield")));
        List<DynamicObject> members = new ArrayList<>(fieldIds.size());
        if (fieldIds.isEmpty()) {
            return members;
        }
        QFBuilder qb = new QFBuilder("model", "=", modelId).add("id", "in", fieldIds);
        if (dimensionId != null) {
            qb.add("dimension", "=", dimensionId);
        }
        List<DynamicObject> found = QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype", qb.toArray());
        for (Long id : fieldIds) {
            found.stream().filter(m -> m.getLong("id") == id).findFirst().ifPresent(members::add);
        }
        return members;
    }

    /**
     * Number to data type of the numeric members among fieldNumbers of the model's extended dimension (group)
     * extGroupNumber: those of data type 2, and of data type 6 stored in a numeric column (fieldmapped numext...).
     */
    public static Map<String, String> getExtMemberDataType(Long modelId, String extGroupNumber, List<String> fieldNumbers) {
        Map<String, String> dataTypes = new LinkedHashMap<>();
        if (fieldNumbers == null || fieldNumbers.isEmpty()) {
            return dataTypes;
        }
        QFBuilder qb = new QFBuilder("model", "=", modelId).add("dimension.number", "=", extGroupNumber)
                .add("number", "in", fieldNumbers);
        for (DynamicObject member : QueryServiceHelper.query("bcm_structofextend", "number,datatype,fieldmapped", qb.toArray(), "seq")) {
            String dataType = member.getString("datatype");
            String mapped = member.getString("fieldmapped");
            if ("2".equals(dataType) || "6".equals(dataType) && mapped != null && mapped.startsWith("numext")) {
                dataTypes.put(member.getString("number"), dataType);
            }
        }
        return dataTypes;
    }

    /**
     * Number to rate type (exchange, ExchangeEnum) of the numeric members among fieldNumbers of the model's extended
     * dimension (group) extGroupNumber that the rates affect (exchange set and not '0').
     */
    public static Map<String, String> getExtMemberForNumberType(Long modelId, String extGroupNumber, Set<String> fieldNumbers) {
        Map<String, String> rateTypes = new LinkedHashMap<>();
        Set<String> numeric = getExtMemberDataType(modelId, extGroupNumber, new ArrayList<>(fieldNumbers)).keySet();
        if (numeric.isEmpty()) {
            return rateTypes;
        }
        QFBuilder qb = new QFBuilder("model", "=", modelId).add("dimension.number", "=", extGroupNumber)
                .add("number", "in", numeric);
        for (DynamicObject member : QueryServiceHelper.query("bcm_structofextend", "number,exchange", qb.toArray(), "seq")) {
            String exchange = member.getString("exchange");
            if (exchange != null && !exchange.isEmpty() && !"0".equals(exchange)) {
                rateTypes.put(member.getString("number"), exchange);
            }
        }
        return rateTypes;
    }
}
