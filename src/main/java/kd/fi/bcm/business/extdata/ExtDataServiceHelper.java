package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.orm.query.QFilter;
import java.util.Collection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Saves extended data (bcm_extenddata, bcm_extenddata_bus for transaction groups).
 */
public class ExtDataServiceHelper {

    /**
     * Saves the rows of the save info under its fixed members. A row naming a member its model does not have, or,
     * unless unique values are ignored, a row whose members match a stored row of the data model, is not saved and
     * goes to the info's error values and leaves the info's rows, which then are the rows saved. Returns their number.
     */
    public static int saveData(EDSaveComInfo info) {
        String entity = ExtendDimGroupType.TRANSACTION.getIndex().equals(info.getGrouptype()) ? "bcm_extenddata_bus" : "bcm_extenddata";
        String cube = info.getModelNum();
        Map<String, String> colFields = info.getFieldMappedForCols(info.getCols());
        Map<String, String> dimFields = info.getFieldMappedForDims(info.getDims());
        List<DynamicObject> rows = new ArrayList<>(info.getValue().size());
        for (Iterator<Pair<Object[], String[]>> it = info.getValue().iterator(); it.hasNext(); ) {
            Pair<Object[], String[]> value = it.next();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("modelnumber", info.getShowNumber());
            row.set("extendsgroup", info.getExtGroup());
            row.set("datamodel", info.getDatamodel());
            row.set("src", info.getSrcStr());
            QFBuilder same = new QFBuilder("modelnumber", "=", info.getShowNumber()).and("datamodel", "=", info.getDatamodel());
            info.getFixDim().forEach((dim, member) -> {
                row.set(column(dim, null), member);
                same.and(column(dim, null), "=", member);
                if ("Entity".equals(dim)) {
                    row.set("org", member);
                }
            });
            boolean valid = true;
            for (int i = 0; i < info.getDims().length; i++) {
                String dim = info.getDims()[i];
                String member = value.p2[i];
                if (MemberReader.findMemberByNumber(cube, dim, member) == IDNumberTreeNode.NotFoundTreeNode) {
                    valid = false;
                }
                row.set(column(dim, dimFields), member);
                same.and(column(dim, dimFields), "=", member);
            }
            for (int i = 0; i < info.getCols().length; i++) {
                row.set(colFields.get(info.getCols()[i]), value.p1[i]);
            }
            if (valid && (info.isIgnoreuniquevalue() || !QueryServiceHelper.exists(entity, same.toArray()))) {
                rows.add(row);
            } else {
                Object[] error = new Object[info.getCols().length + info.getDims().length];
                System.arraycopy(value.p1, 0, error, 0, info.getCols().length);
                System.arraycopy(value.p2, 0, error, info.getCols().length, info.getDims().length);
                info.getErrorvalues().add(error);
                it.remove();
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }

    /** The column a dimension is stored in: its mapped field, else its number in lower case. */
    private static String column(String dim, Map<String, String> mapped) {
        String field = mapped == null ? null : mapped.get(dim);
        return field == null || field.isEmpty() ? dim.toLowerCase(Locale.ENGLISH) : field;
    }

    // Members below added by helper extdata (callers: ExtendService, ExtConvertServiceHelper).

    /** The rows of a query of extended data: its dimensions, then its extended fields, as columns. */
    public static EDResultSet queryData(EdQueryComInfo info) {
        EDResultSetMetaData metaData = new EDResultSetMetaData();
        for (String dim : info.getDimselects()) {
            metaData.addColumnMeta(dim);
        }
        for (String col : info.getExtselects()) {
            metaData.addColumnMeta(col);
        }
        return new EDResultSet(metaData, new ExtDataQueryService().populate(metaData, info));
    }

    /** Deletes rows of the save info's data by id; returns the number deleted. */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo info) {
        String entity = ExtendDimGroupType.COMMON.getIndex().equals(info.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
        return DeleteServiceHelper.delete(entity, new QFilter("id", "in", pkIds).toArray());
    }
}
