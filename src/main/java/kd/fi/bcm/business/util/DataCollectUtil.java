package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Helpers of data collection by formulas.
 */
public class DataCollectUtil {

    private DataCollectUtil() {
    }

    /** The numbers (lower case) of the formula functions whose data can be fetched in batches. */
    public static Set<String> getCanBatchFormulaNums() {
        Set<String> nums = new HashSet<>(8);
        ResourcesLoaderUtil.getFormulas().forEach((num, f) -> {
            if (f.isBatch()) {
                nums.add(num);
            }
        });
        return nums;
    }

    /**
     * The numbers of the members of the dimension the current user holds no read or write permission on
     * (bcm_memberperm, permtype 2 or 3); none for an administrator of the model. Kept per thread.
     */
    public static Set<String> getNotPermNumsCache(Long modelId, String dimNumber) {
        long userId = RequestContext.get().getCurrUserId();
        return ThreadCache.get("notPermNums_" + modelId + "_" + dimNumber + "_" + userId, () -> {
            Set<String> result = new LinkedHashSet<>(16);
            if (MemberPermHelper.isModelAdmin(modelId)) {
                return result;
            }
            Set<Long> permitted = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "memberid", new QFilter[]{
                    new QFilter("model", QCP.equals, modelId), new QFilter("userid", QCP.equals, userId),
                    new QFilter("permtype", QCP.in, Arrays.asList("2", "3"))})) {
                permitted.add(row.getLong("memberid"));
            }
            for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimNumber, MemberReader.findModelNumberById(modelId))) {
                if (!permitted.contains(node.getId())) {
                    result.add(node.getNumber());
                }
            }
            return result;
        });
    }

    /**
     * A period of a common dimension mapping: a range "from~to" (or "from-to") goes to rangeHandle as
     * [from, to], a single period to singleHandle. commonDim is not used by this build.
     */
    public static void dealScopePeriodByCommonDim(String period, String commonDim, Consumer<List<String>> rangeHandle,
            Consumer<String> singleHandle) {
        String p = period == null ? "" : period.trim();
        String[] parts = p.contains("~") ? p.split("~", 2) : p.split("-", 2);
        if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
            rangeHandle.accept(Arrays.asList(parts[0].trim(), parts[1].trim()));
        } else {
            singleHandle.accept(p);
        }
    }
}
