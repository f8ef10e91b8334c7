package kd.fi.bcm.business.invest.extdim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Writes the extended data of equity papers (bcm_extenddata_inv): one row per column of a save info.
 */
public class InvExtDataSaveService {

    /**
     * The column holding a value of the member's data type: 0, 1, 2 and 5 numext, 3 textext, 4 dateext; null
     * for any other type.
     */
    public static String getValueField(String dataType) {
        if (dataType == null) {
            return null;
        }
        switch (dataType) {
            case "0":
            case "1":
            case "2":
            case "5":
                return "numext";
            case "3":
                return "textext";
            case "4":
                return "dateext";
            default:
                return null;
        }
    }

    public Object[] saveData(InvEDSaveComInfo saveComInfo) {
        return saveData(Collections.singletonList(saveComInfo));
    }

    /**
     * Saves every column of every info in one go: a column with an id updates that row, one without gets a new
     * row and its id is set on the column. Returns the saved rows.
     */
    public Object[] saveData(List<InvEDSaveComInfo> saveComInfos) {
        List<DynamicObject> rows = new ArrayList<>(16);
        List<EDColumn> cols = new ArrayList<>(16);
        for (InvEDSaveComInfo info : saveComInfos) {
            if (info.getCols() == null) {
                continue;
            }
            for (EDColumn col : info.getCols()) {
                rows.add(toRow(info, col));
                cols.add(col);
            }
        }
        if (rows.isEmpty()) {
            return new Object[0];
        }
        DynamicObject[] saved = SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        for (int i = 0; i < saved.length; i++) {
            cols.get(i).setId(saved[i].getLong("id"));
        }
        return saved;
    }

    private DynamicObject toRow(InvEDSaveComInfo info, EDColumn col) {
        String valueField = getValueField(col.getDataType());
        if (valueField == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("扩展维成员%1$s的数据类型%2$s不支持保存。", "InvExtDataSaveService_0", "fi-bcm-business", new Object[0]), col.getMdName(), col.getDataType()));
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(InvExtDataConstant.ENTITY);
        if (col.getId() != null && col.getId() != 0L) {
            row.set("id", col.getId());
        }
        Map<String, String> fixDim = info.getfixedDimension();
        row.set("modelnumber", info.getShowNumber());
        row.set("extendsgroup", info.getExtGroup());
        row.set("datamodel", info.getDatamodel());
        row.set("templatenumber", info.getTemplateNumber());
        row.set("scenario", fixDim.get("Scenario"));
        row.set("year", fixDim.get("Year"));
        row.set("period", fixDim.get("Period"));
        row.set("org", info.getBelongOrg());
        row.set("merge", info.getMerge());
        row.set("internalcompany", info.getSharehold());
        row.set("entity", info.getInvestOrg());
        row.set("relationtype", info.getRelationType());
        row.set("categorized", info.getCategorized());
        row.set("account", col.getMdName());
        row.set("datatype", col.getDataType());
        row.set(valueField, col.getValue());
        return row;
    }

    /**
     * Deletes the rows of the info's relation (model, data model, scenario, year, period, belonging org, merge
     * node, shareholder, invested company, relation type and category), only those of its columns' members when
     * it has columns. Returns how many rows went.
     */
    public int deleteDataBySaveInfo(InvEDSaveComInfo saveComInfo) {
        Map<String, String> fixDim = saveComInfo.getfixedDimension();
        QFBuilder qb = new QFBuilder("modelnumber", "=", saveComInfo.getShowNumber())
                .add("datamodel", "=", saveComInfo.getDatamodel())
                .add("scenario", "=", fixDim.get("Scenario"))
                .add("year", "=", fixDim.get("Year"))
                .add("period", "=", fixDim.get("Period"))
                .add("org", "=", saveComInfo.getBelongOrg())
                .add("merge", "=", saveComInfo.getMerge())
                .add("internalcompany", "=", saveComInfo.getSharehold())
                .add("entity", "=", saveComInfo.getInvestOrg())
                .add("relationtype", "=", saveComInfo.getRelationType())
                .add("categorized", "=", saveComInfo.getCategorized());
        if (saveComInfo.getCols() != null) {
            qb.add("account", "in", Arrays.stream(saveComInfo.getCols()).map(EDColumn::getMdName).toArray(String[]::new));
        }
        return DeleteServiceHelper.delete(InvExtDataConstant.ENTITY, qb.toArray());
    }

    /** Deletes the rows with these ids; returns how many went. */
    public int deleteDataBySaveInfo(Collection<Long> pkIds) {
        if (pkIds == null || pkIds.isEmpty()) {
            return 0;
        }
        return DeleteServiceHelper.delete(InvExtDataConstant.ENTITY, new QFBuilder("id", "in", pkIds).toArray());
    }
}
