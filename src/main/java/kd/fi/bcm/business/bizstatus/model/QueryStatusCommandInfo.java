package kd.fi.bcm.business.bizstatus.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The cells whose business status is asked: the model, the members fixed for every cell, the cross dimensions and
 * one row of cross members per cell, and the status types (StatusCodeEnum codes) to check, in order.
 */
public class QueryStatusCommandInfo {

    private final String modelNumber;
    private final Map<String, String> fixDimension = new LinkedHashMap<>();
    private final Map<String, Object[]> commonDims = new LinkedHashMap<>();
    private List<String> crossDimensions = new ArrayList<>();
    private final List<List<String>> crossMembers = new ArrayList<>();
    private List<Integer> bizStatusQueryTypes = new ArrayList<>();
    private boolean bizGroupInMerge;
    private boolean fromNeedSum;

    public QueryStatusCommandInfo(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void addFixDimension(String dimNumber, String memberNumber) {
        fixDimension.put(dimNumber, memberNumber);
    }

    /** The members fixed for every cell, replacing those set before. */
    public void setFixDimension(Map<String, String> members) {
        fixDimension.clear();
        fixDimension.putAll(members);
    }

    public Map<String, String> getFixDimension() {
        return fixDimension;
    }

    /** A dimension common to the page (id, number), e.g. the org the page is opened for. */
    public void addCommonDim(String dimNumber, Long memberId, String memberNumber) {
        commonDims.put(dimNumber, new Object[]{memberId, memberNumber});
    }

    public Map<String, Object[]> getCommonDims() {
        return commonDims;
    }

    public void setCrossDimensions(List<String> crossDimensions) {
        this.crossDimensions = new ArrayList<>(crossDimensions);
    }

    public List<String> getCrossDimensions() {
        return crossDimensions;
    }

    /** One cell: its members of the cross dimensions, in their order. */
    public void addCrossMembers(List<String> members) {
        crossMembers.add(new ArrayList<>(members));
    }

    /** The cells, one list of cross members each, replacing those added before. */
    public void setCrossMembers(List<List<String>> rows) {
        crossMembers.clear();
        rows.forEach(this::addCrossMembers);
    }

    /** Whether there are cells to cross with the fixed members. */
    public boolean isExitFixMemCross() {
        return !crossMembers.isEmpty();
    }

    /** The members (fixed and cross) of the cell at the index. */
    public Map<String, String> getCompCrossMembs(int index) {
        Map<String, String> comb = new LinkedHashMap<>(fixDimension);
        List<String> members = crossMembers.get(index);
        for (int i = 0; i < crossDimensions.size(); i++) {
            comb.put(crossDimensions.get(i), members.get(i));
        }
        return comb;
    }

    /** Hands the members of each cell to the consumer, which may change them; the fixed members once without cross dimensions. */
    public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
        if (crossDimensions.isEmpty()) {
            consumer.accept(new LinkedHashMap<>(fixDimension));
            return;
        }
        for (int i = 0; i < crossMembers.size(); i++) {
            consumer.accept(getCompCrossMembs(i));
        }
    }

    /** The key of a cell: its members of the cross dimensions (all dimensions without cross ones) joined by "|". */
    public Function<Map<String, String>, String> getKeyPacker() {
        return comb -> {
            List<String> dims = crossDimensions.isEmpty() ? new ArrayList<>(fixDimension.keySet()) : crossDimensions;
            StringBuilder key = new StringBuilder();
            for (String dim : dims) {
                if (key.length() > 0) {
                    key.append('|');
                }
                key.append(comb.get(dim));
            }
            return key.toString();
        };
    }

    public List<Integer> getBizStatusQueryTypes() {
        return bizStatusQueryTypes;
    }

    public void setBizStatusQueryTypes(List<Integer> bizStatusQueryTypes) {
        this.bizStatusQueryTypes = new ArrayList<>(bizStatusQueryTypes);
    }


    public void setBizGroupInMerge(boolean bizGroupInMerge) {
        this.bizGroupInMerge = bizGroupInMerge;
    }

    /** Whether the extension group of the extended data asked takes part in merging. */
    public boolean isBizGroupInMerge() {
        return bizGroupInMerge;
    }


    public void setFromNeedSum(boolean fromNeedSum) {
        this.fromNeedSum = fromNeedSum;
    }
}
