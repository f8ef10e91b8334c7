package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;

/**
 * Builds adjustment heads (bcm_rptadjust) with their rows (bcm_rptadjustdata) in one model, scenario, year and
 * period. Heads are made one after another: rows are added to the current head, and when the next head is started
 * (or the build ends) the current one is finished by the after-handlers, which may still add rows to it.
 *
 * @param <T> the kind of head the factory makes
 */
public class AdjustBuilder<T extends IAdjustHead> {

    /** Makes a new head in a model, scenario, year and period. */
    @FunctionalInterface
    public interface HeadFactory<T> {
        T create(long modelId, long scenarioId, long yearId, long periodId);
    }

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final HeadFactory<T> headFactory;
    private final List<T> heads = new ArrayList<>(16);
    private final Set<Long> finished = new HashSet<>(16);
    private final List<Consumer<T>> afterHandlers = new ArrayList<>(2);
    private IntFunction<String[]> codeRuleFunc;
    private T current;

    public AdjustBuilder(long modelId, long scenarioId, long yearId, long periodId, HeadFactory<T> headFactory) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.headFactory = headFactory;
    }

    /** Adds a handler run once on each head when it is finished, while it is still the current head. */
    public AdjustBuilder<T> addSingleAdjustAfterHandler(Consumer<T> handler) {
        afterHandlers.add(handler);
        return this;
    }

    /**
     * Sets how the built heads get their numbers: given the number of heads, it returns their numbers in order; a
     * null or empty number leaves the head unnumbered (e.g. {@code String[]::new} when the caller numbers them
     * later). Without it no head is numbered here.
     */
    public AdjustBuilder<T> setCodeRuleFunc(IntFunction<String[]> codeRuleFunc) {
        this.codeRuleFunc = codeRuleFunc;
        return this;
    }

    /** Finishes the current head and starts a new one, which the initializer fills. */
    public T newAdjustHead(Consumer<T> initializer) {
        finish(current);
        T head = headFactory.create(modelId, scenarioId, yearId, periodId);
        heads.add(head);
        current = head;
        if (initializer != null) {
            initializer.accept(head);
        }
        return head;
    }

    /** The head rows are added to. */
    public T getCurrent() {
        return current;
    }

    /** Adds a row of the group to the current head (it is in the head's rows already when the filler runs). */
    public IAdjustEntry addEntry(String groupNum, BiConsumer<T, IAdjustEntry> filler) {
        if (current == null) {
            throw new KDBizException(ResManager.loadKDString("请先创建调整分录单据头，再添加分录行。",
                    "AdjustBuilder_0", "fi-bcm-business", new Object[0]));
        }
        IAdjustEntry entry = current.newEntry(groupNum);
        if (filler != null) {
            filler.accept(current, entry);
        }
        return entry;
    }

    /**
     * Finishes the current head and gives the heads that have rows, numbered by the code rule function, with their
     * rows by head key; heads without rows are left out.
     */
    public Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> buildDynamic() {
        finish(current);
        List<DynamicObject> headDys = new ArrayList<>(heads.size());
        Map<Long, Collection<DynamicObject>> entryDys = new LinkedHashMap<>(heads.size());
        for (T head : heads) {
            if (head.getEntrys().isEmpty()) {
                continue;
            }
            Pair<DynamicObject, Collection<DynamicObject>> pair = head.genDynamic();
            headDys.add(pair.p1);
            entryDys.put(head.getId(), new ArrayList<>(pair.p2));
        }
        if (codeRuleFunc != null && !headDys.isEmpty()) {
            String[] numbers = codeRuleFunc.apply(headDys.size());
            for (int i = 0; numbers != null && i < numbers.length && i < headDys.size(); i++) {
                if (StringUtils.isNotEmpty(numbers[i])) {
                    headDys.get(i).set("number", numbers[i]);
                }
            }
        }
        return Pair.onePair(headDys, entryDys);
    }

    private void finish(T head) {
        if (head == null || !finished.add(head.getId())) {
            return;
        }
        for (Consumer<T> handler : afterHandlers) {
            handler.accept(head);
        }
    }
}
