package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The currency (default currency) of orgs in a year and period: the currency set on the entity member.
 */
public class OrgCurrencyServiceHelper {

    private static final String ORG_CURRENCY_FIELDS = "id,number,name,model,parent,currency,currency.number,currency.name";

    private OrgCurrencyServiceHelper() {
    }

    /** The orgs matching the filters, each with its currency (currency, currency.number, currency.name). */
    public static DynamicObjectCollection getOrgsCurrency(QFilter[] filters, Long yearId, Long periodId) {
        return QueryServiceHelper.query("bcm_entitymembertree", ORG_CURRENCY_FIELDS, filters);
    }

    /** The org with its model and currency; null when there is no such org. */
    public static DynamicObject getOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        DynamicObjectCollection rows = getOrgsCurrency(new QFBuilder("id", "=", orgId).toArray(), yearId, periodId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The parent of the org with its model and currency; null when the org has no parent. */
    public static DynamicObject getParentOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        DynamicObject org = getOrgModelAndCurrency(orgId, yearId, periodId);
        return org == null || org.getLong("parent") == 0L ? null : getOrgModelAndCurrency(org.getLong("parent"), yearId, periodId);
    }

    /** The currency member (id, number, name) of the org; null when the org has none. */
    public static DynamicObject getCurrencyDynById(Long orgId, Long yearId, Long periodId) {
        DynamicObject org = getOrgModelAndCurrency(orgId, yearId, periodId);
        if (org == null || org.getLong("currency") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", new QFBuilder("id", "=", org.getLong("currency")).toArray());
    }
}
