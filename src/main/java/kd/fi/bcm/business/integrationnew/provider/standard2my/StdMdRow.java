/*
 * Row of the general extraction, backed by a string-keyed map, with an optional data-trace item
 * that the provider sets when tracing is on.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * 通用行对象
 */
public class StdMdRow implements IRow {
    
    private Map<String, Object> kvMap;

    private DataTraceFromItem traceFromItem;

    public StdMdRow(){
        this.kvMap = new HashMap<>();
    }

    /**
     * Stores the given map itself, so later changes made by the caller show through this row.
     */
    public StdMdRow(Map<String, Object> kvMap){
        this.kvMap = kvMap;
    }

    public void put(String k, Object v){
        this.kvMap.put(k, v);
    }

    @Override
    public <T> T get(String mappedKey) {
        // Unchecked cast: a missing key returns null, and a value of another type fails with
        // ClassCastException where the caller assigns it.
        return (T) kvMap.get(mappedKey);
    }

    @Override
    public String toString(){
        return kvMap.toString();
    }

    @Override
    public Set<String> getKeySet() {
        return kvMap.keySet();
    }

    public DataTraceFromItem getTraceFromItem() {
        return this.traceFromItem;
    }

    public void setTraceFromItem(DataTraceFromItem item) {
        this.traceFromItem = item;
    }
}
