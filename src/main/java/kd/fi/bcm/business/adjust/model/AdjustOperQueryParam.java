package kd.fi.bcm.business.adjust.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;

/**
 * What an operation on adjustment entries reads: the fields of the heads and of the rows, and how
 * both are loaded. Load type 1 reads flat rows ({@link AdjustLoadTypeEnum#DataSetRow}), 2 whole
 * objects with the fields ({@link AdjustLoadTypeEnum#LoadWithFields}); by default whole objects
 * with every field ({@link AdjustLoadTypeEnum#LoadNoFields}).
 */
public class AdjustOperQueryParam {

    private final Set<String> adjustFields = new LinkedHashSet<>(16);
    private final Set<String> entryFields = new LinkedHashSet<>(32);
    private AdjustLoadTypeEnum loadType = AdjustLoadTypeEnum.LoadNoFields;

    public AdjustOperQueryParam() {
        adjustFields.add("id");
        entryFields.add("id");
        entryFields.add("adjust");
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

    public String getAdjustFieldStr() {
        return String.join(",", adjustFields);
    }

    public String getEntryFieldStr() {
        return String.join(",", entryFields);
    }
}
