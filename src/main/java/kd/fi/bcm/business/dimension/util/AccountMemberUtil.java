package kd.fi.bcm.business.dimension.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;

/**
 * Validity settings of accounts: the members of other dimensions an account may be entered with
 * ({@code bcm_accountmembertree.dimvalentry}: a dimension and one of its members per row).
 */
public class AccountMemberUtil {

    private AccountMemberUtil() {
    }

    /**
     * The members the account may be entered with, by dimension number; empty when the account
     * restricts no dimension. Read once per thread.
     */
    public static Map<String, Set<Long>> getAccountDimValMapWithGlobalCache(Long accountId, long modelId) {
        return BcmThreadCache.get("getAccountDimValMap", modelId, accountId, () -> {
            Map<String, Set<Long>> result = new HashMap<>(8);
            QueryServiceHelper.query("bcm_accountmembertree", "dimvalentry.dimension.number,dimvalentry.member",
                    new QFilter("id", "=", accountId).and("model", "=", modelId).toArray()).forEach(row -> {
                String dimNum = row.getString("dimvalentry.dimension.number");
                if (dimNum != null && !dimNum.isEmpty()) {
                    result.computeIfAbsent(dimNum, k -> new LinkedHashSet<>(8)).add(row.getLong("dimvalentry.member"));
                }
            });
            return result;
        });
    }
}
