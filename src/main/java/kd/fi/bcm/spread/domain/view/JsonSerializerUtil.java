package kd.fi.bcm.spread.domain.view;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Reads a template's spread JSON (see {@link SpreadManager} for its form).
 */
public class JsonSerializerUtil {

    private JsonSerializerUtil() {
    }

    /**
     * The grid the JSON describes, or the grid serialised by ObjectSerialUtil (text not starting with
     * "{"); blank text is a grid without areas, and text that is neither throws. Whole numbers among the
     * user objects of the cells (member ids) are read as Long; those of a sheet (start row, counts) stay
     * Integer. The cells read count as unchanged.
     */
    public static SpreadManager toSpreadManager(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new SpreadManager();
        }
        try {
            if (!json.trim().startsWith("{")) {
                return (SpreadManager) ObjectSerialUtil.deSerializedBytes(json.trim());
            }
            SpreadManager sm = JSON.parseObject(json, SpreadManager.class);
            if (sm == null) {
                return new SpreadManager();
            }
            sm.getBook().getSheets().forEach(sheet -> sheet.getCells().forEach(cell -> {
                cell.getUserObject().replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
                cell.resetChangeVal();
            }));
            return sm;
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("表样数据格式错误。", "JsonSerializerUtil_0",
                    "fi-bcm-business", new Object[0]));
        }
    }
}
