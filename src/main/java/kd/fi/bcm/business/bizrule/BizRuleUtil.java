package kd.fi.bcm.business.bizrule;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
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
    /** Notes that the running rule reads the extension data model (kept for the thread of the run). */
    public static void setMethodNeed(String dataModelNum) {
        getMethodNeed().add(dataModelNum);
    }

    /** The extension data models the running rule reads. */
    public static Set<String> getMethodNeed() {
        return ThreadCache.get("BizRuleUtil.methodNeed", () -> new LinkedHashSet<String>(8));
    }

    /**
     * A rule's query of extended data sums the rows when it reads a parent member of the entity, process or
     * audit-trail dimension (the dimension filter's first member, else the rule's fixed member).
     */
    public static void updateQueryCommandNeedSum(QueryCommand queryCommand) {
        String cube = queryCommand.getOutline().getModelNum();
        boolean needSum = false;
        for (String dim : new String[]{DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber()}) {
            String[] members = queryCommand.getDimFilter().get(dim);
            String member = members != null && members.length > 0 ? members[0] : queryCommand.getFixDims().get(dim);
            if (member != null) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, dim, member);
                needSum |= node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf();
            }
        }
        queryCommand.setNeedSum(needSum);
    }
}
