package kd.fi.bcm.common.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads business rules (bcm_bizrule) through their assignments (bcm_brallocateentity).
 */
public class BizRuleServiceHelper {

    /** The assignments of business rules. */
    public static final String ALLOCATE_ENTITY = "bcm_brallocateentity";

    private static final String ALLOCATE_FIELDS = "id,bizrule.id,bizrule.number,bizrule.name,bizrule.content,"
            + "bizrule.process,papertemplate,execwhenopen,execwhensave";

    private BizRuleServiceHelper() {
    }

    /**
     * The assignments of the model's business rules to run for the given processes (a rule without a process runs
     * for every process), narrowed by the caller's further conditions, one per rule, in rule number order. Each row
     * holds the rule's key, number, name, content and process ("bizrule.id", "bizrule.content", ...).
     *
     * @param modelNum  the model's number
     * @param filter    adds further conditions on the assignment, e.g. {@code f.add("bizrule.id", "in", ids)}
     * @param processes the process numbers; none means every process
     */
    public static Collection<DynamicObject> getBizRule(String modelNum, Consumer<QFBuilder> filter, String[] processes) {
        QFBuilder qf = new QFBuilder();
        qf.add("bizrule.model.number", "=", modelNum);
        if (processes != null && processes.length > 0) {
            List<String> processList = new ArrayList<>(processes.length + 1);
            for (String process : processes) {
                processList.add(process);
            }
            processList.add("");
            qf.add("bizrule.process", "in", processList);
        }
        if (filter != null) {
            filter.accept(qf);
        }
        Collection<DynamicObject> result = new ArrayList<>(16);
        Set<Long> ruleIds = new HashSet<>(16);
        for (DynamicObject allocate : QueryServiceHelper.query(ALLOCATE_ENTITY, ALLOCATE_FIELDS, qf.toArray(),
                "bizrule.number")) {
            if (ruleIds.add(allocate.getLong("bizrule.id"))) {
                result.add(allocate);
            }
        }
        return result;
    }
}
