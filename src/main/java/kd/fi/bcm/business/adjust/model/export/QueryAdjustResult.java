package kd.fi.bcm.business.adjust.model.export;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * What an export query of adjustment entries found, per year and period (key "year_period"):
 * the heads in query order with the belonging organizations (numbers) each was found under, the
 * rows of those heads as a DataSet, or the error that stopped the query of that year and period.
 * Year and period pairs are queried side by side, so every part is safe to fill from several
 * threads.
 */
public class QueryAdjustResult {

    private final Map<String, Map<Long, IDynamicObjectModel>> adjusts = new ConcurrentHashMap<>(8);
    private final Map<String, Map<Long, Set<String>>> belongOrgs = new ConcurrentHashMap<>(8);
    private final Map<String, DataSet> entryDataSets = new ConcurrentHashMap<>(8);
    private final Map<String, String> errorLogs = new ConcurrentHashMap<>(8);

    /** Adds a head found under the belonging organizations. */
    public void populate(String key, Set<String> orgNumbers, IDynamicObjectModel adjust) {
        long id = adjust.getBaseDataId("id");
        synchronized (this) {
            adjusts.computeIfAbsent(key, k -> new LinkedHashMap<>(16)).put(id, adjust);
            belongOrgs.computeIfAbsent(key, k -> new LinkedHashMap<>(16)).computeIfAbsent(id, k -> new LinkedHashSet<>(4))
                    .addAll(orgNumbers == null ? Collections.emptySet() : orgNumbers);
        }
    }

    /** The ids of the heads found for the year and period. */
    public synchronized Set<Long> getAdjustPkSet(String key) {
        return new LinkedHashSet<>(adjusts.getOrDefault(key, Collections.emptyMap()).keySet());
    }

    /** The heads found for the year and period, in query order. */
    public synchronized List<IDynamicObjectModel> getAdjusts(String key) {
        return new ArrayList<>(adjusts.getOrDefault(key, Collections.emptyMap()).values());
    }

    /** The belonging organizations a head was found under. */
    public synchronized Set<String> getBelongOrgs(String key, long adjustId) {
        return new LinkedHashSet<>(belongOrgs.getOrDefault(key, Collections.emptyMap()).getOrDefault(adjustId, Collections.emptySet()));
    }

    /** Keeps the rows of the heads of the year and period; the caller closes the DataSet. */
    public void cacheEntryDataSet(String key, DataSet ds) {
        entryDataSets.put(key, ds);
    }

    public DataSet getEntryDataSet(String key) {
        return entryDataSets.get(key);
    }

    public void populateErrorLog(String key, String error) {
        errorLogs.put(key, error);
    }

    /** The errors by year and period. */
    public Map<String, String> getErrorLogs() {
        return new LinkedHashMap<>(errorLogs);
    }

    /** The year and period keys with heads, rows or errors. */
    public Set<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>(adjusts.keySet());
        keys.addAll(entryDataSets.keySet());
        keys.addAll(errorLogs.keySet());
        return keys;
    }
}
