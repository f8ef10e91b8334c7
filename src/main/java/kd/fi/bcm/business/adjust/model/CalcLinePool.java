/*
 * Collects calculation lines without duplicates, keyed by line id, and also groups them under a
 * group id. Both maps keep insertion order, so forEach visits lines in the order they were first
 * added.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.bcm.business.adjust.formula.ICalcLine;

public class CalcLinePool<T extends ICalcLine> {

    private final Map<String, T> calcLine = new LinkedHashMap<>(16);
    private final Map<Long, List<T>> groupCalcLineMap = new LinkedHashMap<>(16);

    public void add(T line) {
        add(0L, line);
    }

    /**
     * A line whose id is already present is ignored entirely, so the first line added for an id
     * wins and never appears in a second group.
     */
    public void add(Long groupId, T line) {
        if (!contains(line)) {
            calcLine.put(line.getLineId(), line);
            groupCalcLineMap.computeIfAbsent(groupId, key -> Lists.newArrayList())
                    .add(line);
        }
    }

    public boolean contains(T line) {
        return calcLine.containsKey(line.getLineId());
    }

    public T searchById(String lineId) {
        return calcLine.get(lineId);
    }

    /**
     * Reads the group map, so tmpId must be the group id passed to add; an unknown id returns null
     * rather than an empty list.
     */
    public List<T> searchByTmpId(Long tmpId) {
        return groupCalcLineMap.get(tmpId);
    }

    public void clear() {
        calcLine.clear();
    }

    public void forEach(Consumer<T> lineFunc) {
        calcLine.values().forEach(lineFunc);
    }

    public boolean isEmpty() {
        return calcLine.isEmpty();
    }
}
