package kd.fi.bcm.business.adjust.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;

/**
 * What an operation on adjustment entries reads: the fields of the heads and of the rows, and how
 * both are loaded. Load type 1 reads flat rows ({@link AdjustLoadTypeEnum#DataSetRow}), 2 whole
 * objects with the fields ({@link AdjustLoadTypeEnum#LoadWithFields}); by default whole objects
 * with every field ({@link AdjustLoadTypeEnum#LoadNoFields}), whose field lists then name every property.
 * The lists always hold a head's id and number and a row's id, head and org (entity, process, merge).
 */
public class AdjustOperQueryParam {

    private final Set<String> adjustFields = new LinkedHashSet<>(16);
    private final Set<String> entryFields = new LinkedHashSet<>(32);
    private AdjustLoadTypeEnum loadType = AdjustLoadTypeEnum.LoadNoFields;

    public AdjustOperQueryParam() {
        adjustFields.add("id");
        adjustFields.add("number");
        entryFields.add("id");
        entryFields.add("adjust");
        entryFields.add("entity");
        entryFields.add("process");
        entryFields.add("merge");
    }

    public void addAdjustField(String field) {
        adjustFields.add(field);
    }

    public void addEntryField(String field) {
        entryFields.add(field);
    }

    /** 1: flat rows; 2: whole objects with the fields; any other: whole objects with every field. */
    public void setLoadType(int loadType) {
        this.loadType = loadType == 1 ? AdjustLoadTypeEnum.DataSetRow
                : loadType == 2 ? AdjustLoadTypeEnum.LoadWithFields : AdjustLoadTypeEnum.LoadNoFields;
    }

    public AdjustLoadTypeEnum getAdjustLoadType() {
        return loadType;
    }

    public AdjustLoadTypeEnum getEntryLoadType() {
        return loadType;
    }

    /** The heads' fields; with every field, all properties of the head (its entry collections too). */
    public String getAdjustFieldStr() {
        return loadType == AdjustLoadTypeEnum.LoadNoFields ? allProperties("bcm_rptadjust") : String.join(",", adjustFields);
    }

    /** The rows' fields; with every field, all properties of the row. */
    public String getEntryFieldStr() {
        return loadType == AdjustLoadTypeEnum.LoadNoFields ? allProperties("bcm_rptadjustdata") : String.join(",", entryFields);
    }

    private static String allProperties(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperties().stream().map(IMetadata::getName).collect(Collectors.joining(","));
    }
}
