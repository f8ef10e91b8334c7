package kd.fi.bcm.business.check;

import java.util.Map;

import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * What a reconciliation run knows of its model and organizations.
 */
public interface ICheckContext {

    CheckParam getCheckParam();

    /** The model: id and number. */
    Pair<Long, String> getModel();

    /** The organization checked: id, number and long number. */
    Tuple<Long, String, String> getEntity();

    /** True when the organization checked is a company (a leaf) rather than a merge organization. */
    boolean isCompany();

    /** True when the model has the MyCompany dimension, whose member then names the own company of a row. */
    boolean isSpptMyCompany();

    /** The companies taking part, by number: id and number. */
    Map<String, Pair<Long, String>> getSortedOrgByChangeType();

    /** Each company's currency number, by company number. */
    Map<String, String> getEntCurrencyMapped();

    /** The merge organization (id, number) of each pair of companies: their lowest common parent. */
    Map<EntityKey, Pair<Long, String>> getParentMap();

    /** The currency of the check: the one set in the parameters, else the organization's own. */
    String getCurrencyNumber();

    Object getProperty(String key);

    void putProperty(String key, Object value);
}
