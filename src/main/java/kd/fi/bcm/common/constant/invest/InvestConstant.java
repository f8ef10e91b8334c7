package kd.fi.bcm.common.constant.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;

/**
 * Constants of the equity (investment) papers.
 */
public class InvestConstant {

    /**
     * Lines of the head block of an equity sheet without extra dimension settings: the relation type, the formula
     * line, then the org, the shareholder and the invested company (always the last three).
     */
    public static final int DEFAULT_SHEET_HEAD_LENGTH = 5;

    private InvestConstant() {
    }

    /**
     * The number of lines of a sheet's head block. The sheet's dimension setting (user object "dimSetting_V2.0",
     * a JSON array, or a JSON object keyed by dimension) lists the dimensions shown as extra head lines between
     * the formula line and the org line; each adds one line to the default five.
     */
    public static int getSheetHeadLength(String dimSetting) {
        if (StringUtils.isBlank(dimSetting)) {
            return DEFAULT_SHEET_HEAD_LENGTH;
        }
        Object setting = JSON.parse(dimSetting);
        if (setting instanceof JSONArray) {
            return DEFAULT_SHEET_HEAD_LENGTH + ((JSONArray) setting).size();
        }
        if (setting instanceof JSONObject) {
            return DEFAULT_SHEET_HEAD_LENGTH + ((JSONObject) setting).size();
        }
        return DEFAULT_SHEET_HEAD_LENGTH;
    }
}
