package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * The context of an operation on adjustment entries: the model, scenario, year and period the
 * entries belong to, with the user objects the operation and its validators pass along
 * (e.g. {@code isSysToMDD}: audited entries are written to the cube as they are saved).
 */
public class AdjustOperationContext extends AbstractContext {

    private static final long serialVersionUID = 1L;

    /** Cell references met while formulas are resolved: cell position to the positions it refers to. */
    private final HashMap<String, Set<String>> refPosPool = new HashMap<>(16);

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    /**
     * Records that the cell at {@code fromPos} refers to the cell at {@code toPos}; refused (false)
     * when that closes a circle of references.
     */
    public synchronized boolean addExrToRefPosPool(String fromPos, String toPos) {
        Deque<String> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>(16);
        todo.push(toPos);
        while (!todo.isEmpty()) {
            String pos = todo.pop();
            if (pos.equals(fromPos)) {
                return false;
            }
            if (seen.add(pos)) {
                refPosPool.getOrDefault(pos, Collections.emptySet()).forEach(todo::push);
            }
        }
        refPosPool.computeIfAbsent(fromPos, k -> new HashSet<>(4)).add(toPos);
        return true;
    }

    /**
     * Whether rows of this entry source may be changed on an automatic entry: rows made by rules
     * never; rows made from check records only with model parameter CM003, rows made from equity
     * sheets only with its child parameter for them; rows made by hand (or linked from them) always.
     */
    public boolean checkCanOperAutoElim(Integer entrySource) {
        if (entrySource == null) {
            return true;
        }
        if (EntrySourceEnum.RULECREATE.getValue() == entrySource) {
            return false;
        }
        if (EntrySourceEnum.CHECKAUTOCREATE.getValue() == entrySource || EntrySourceEnum.CHECKLINKAGECREATE.getValue() == entrySource) {
            return ConfigServiceHelper.getBoolParam(getModelId(), "CM003");
        }
        if (EntrySourceEnum.INVSHEETCREATE.getValue() == entrySource || EntrySourceEnum.INVLINKAGECREATE.getValue() == entrySource) {
            return ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue());
        }
        return true;
    }
}
