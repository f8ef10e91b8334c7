package kd.fi.bcm.business.bizrule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * Helpers of the script built-in functions.
 */
public class BizRuleUtil {

    private BizRuleUtil() {
    }

    /**
     * Parses a dimension string of a script, comma-separated DIM@MEMBER pairs with the dimension given by
     * number or short number, e.g. "Entity@C1,Y@FY2024" -> {Entity=C1, Year=FY2024}. An empty string gives an
     * empty map; a pair without @ or an unknown dimension fails.
     */
    public static Map<String, String> parseDimStr(String modelNum, String dimStr) {
        Map<String, String> dimMap = new LinkedHashMap<>(8);
        if (StringUtils.isEmpty(dimStr) || dimStr.trim().isEmpty()) {
            return dimMap;
        }
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        for (String pair : dimStr.split(",")) {
            String[] parts = pair.trim().split("@");
            if (parts.length != 2) {
                throw new BizRuleException(String.format(ResManager.loadKDString("维度成员“%s”的格式必须是“XX@XX”，请修改。", "BizRuleUtil_0", "fi-bcm-business", new Object[0]), pair));
            }
            String dim = parts[0].trim();
            if (short2Number.containsKey(dim)) {
                dim = short2Number.get(dim);
            } else if (!short2Number.containsValue(dim)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("维度“%s”不存在，请检查修正后重试。", "BizRuleUtil_1", "fi-bcm-business", new Object[0]), parts[0]));
            }
            dimMap.put(dim, parts[1].trim());
        }
        return dimMap;
    }

    /** Fails with the message when the map names a dimension outside the allowed ones. */
    public static void checkDimMap(List<String> allowedDims, Map<String, String> dimMap, String message) {
        for (String dim : dimMap.keySet()) {
            if (!allowedDims.contains(dim)) {
                throw new BizRuleException(message);
            }
        }
    }
}
