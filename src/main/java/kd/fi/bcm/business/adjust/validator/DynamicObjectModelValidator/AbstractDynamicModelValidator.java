package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.validator.AbstractValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * A validator of adjustment entries held as data models (loaded objects, query or DataSet rows):
 * the heads and their rows by head id. As the validators of whole objects, it runs
 * {@link #beforeValidate()} once and {@link #validateSingle} per head, and takes a head that got
 * an error out of the data with its rows, unless it only warns.
 */
public abstract class AbstractDynamicModelValidator
        extends AbstractValidator<Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>>> {

    private final Set<Long> errorPkIds = new HashSet<>(16);

    @Override
    public void validate() {
        if (getCheckData() == null || getCheckData().p1 == null || getCheckData().p1.isEmpty()) {
            return;
        }
        errorPkIds.clear();
        beforeValidate();
        Map<Long, List<IDynamicObjectModel>> datas = getCheckData().p2;
        for (IDynamicObjectModel adjust : getCheckData().p1) {
            validateSingle(adjust, datas == null ? Collections.emptyList() : datas.getOrDefault(adjust.getLong("id"), Collections.emptyList()));
        }
        if (!isOnlyWarning() && !errorPkIds.isEmpty()) {
            getCheckData().p1.removeIf(adjust -> errorPkIds.contains(adjust.getLong("id")));
            if (datas != null) {
                errorPkIds.forEach(datas::remove);
            }
        }
    }

    /** Prepares what the checks of the single heads share; nothing by default. */
    protected void beforeValidate() {
    }

    protected abstract void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList);

    @Override
    protected String getValidatorKey() {
        return getClass().getName();
    }

    /** An error of one row, reported on its head with the row's group number and sequence. */
    protected void addRowErrorMsg(IDynamicObjectModel rowData, String msg) {
        long pkId = rowData.getBaseDataId("adjust");
        addMessage(pkId, String.format(ResManager.loadKDString("分组号%1$s序号%2$s：%3$s", "AbstractValidator_0", "fi-bcm-business", new Object[0]),
                rowData.getString("groupnum"), rowData.getString("dseq"), msg), ErrorLevel.Error);
        errorPkIds.add(pkId);
    }

    /** Rows generated from other rows (by linkage, or as a rate difference) follow their sources and are not checked. */
    protected boolean needCheck(IDynamicObjectModel rowData) {
        if (EntrySourceEnum.getLinkListToString().contains(String.valueOf(rowData.getInt("entrysource")))) {
            return false;
        }
        return !String.valueOf(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()).equals(rowData.getString("entryrowtype"));
    }
}
