package kd.fi.bcm.spread.domain.view;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Reads a template's spread JSON (see {@link SpreadManager} for its form).
 */
public class JsonSerializerUtil {

    private JsonSerializerUtil() {
    }

    /**
     * The grid the JSON describes; blank JSON is a grid without areas, and JSON that is not a grid
     * throws.
     */
    public static SpreadManager toSpreadManager(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new SpreadManager();
        }
        try {
            SpreadManager sm = JSON.parseObject(json, SpreadManager.class);
            return sm == null ? new SpreadManager() : sm;
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("表样数据格式错误。", "JsonSerializerUtil_0",
                    "fi-bcm-business", new Object[0]));
        }
    }
}
