package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * Starts business rules: each rule's script runs on the script engine with the parameter's common members
 * (entity, year, period, scenario, currency, process) as its scope. A run can be recorded (bcm_brexecrecord: the
 * rule, the scope numbers, status, reason, start and end time in milliseconds).
 */
public class BizRuleExecStarter {

    public static final String RECORD_ENTITY = "bcm_brexecrecord";

    private static final String ALLOCATE_FIELDS = "id,bizrule.id,bizrule.number,bizrule.content,bizrule.process,papertemplate";

    private BizRuleExecStarter() {
    }

    /**
     * The rule assignments of the given paper templates (bcm_brallocateentity), one per rule, in rule number order.
     */
    public static DynamicObject[] getRuleByTmp(List<Long> templateIds) {
        Set<Long> ruleIds = new HashSet<>(16);
        List<DynamicObject> rules = new ArrayList<>(16);
        for (DynamicObject allocate : QueryServiceHelper.query("bcm_brallocateentity", ALLOCATE_FIELDS,
                new QFilter[]{new QFilter("papertemplate", "in", templateIds)}, "bizrule.number")) {
            if (ruleIds.add(allocate.getLong("bizrule.id"))) {
                rules.add(allocate);
            }
        }
        return rules.toArray(new DynamicObject[0]);
    }

    /**
     * One unsaved-yet run record per rule assignment (field "bizrule.id"), for the scope of the parameter; saved.
     */
    public static DynamicObject[] createExecRecord(DynamicObject[] allocateRecords, BizRuleExecParam param, long modelId) {
        Map<String, Pair<Long, String>> scope = param.getCommonParam().getCommonParamPairs();
        DynamicObject[] records = new DynamicObject[allocateRecords.length];
        long now = System.currentTimeMillis();
        for (int i = 0; i < allocateRecords.length; i++) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD_ENTITY);
            record.set("model", modelId);
            record.set("bizrule", allocateRecords[i].getLong("bizrule.id"));
            record.set("entity", number(scope, PresetConstant.ENTITY_DIM));
            record.set("year", number(scope, PresetConstant.FY_DIM));
            record.set("period", number(scope, PresetConstant.PERIOD_DIM));
            record.set("scenario", number(scope, PresetConstant.SCENE_DIM));
            record.set("process", number(scope, PresetConstant.PROCESS_DIM));
            record.set("starttime", now);
            records[i] = record;
        }
        SaveServiceHelper.save(records);
        return records;
    }

    /**
     * Runs the rules of the assignments on the parameter's scope. With {@code record} each run is recorded; with
     * {@code throwOnFail} the failures end in one exception after all rules ran.
     *
     * @return rule id -> failure reason of each rule that failed
     */
    public static Map<Long, String> execBizRule(DynamicObject[] allocateRecords, BizRuleExecParam param, boolean record,
                                                boolean throwOnFail) {
        List<Pair<Long, String>> rules = new ArrayList<>(allocateRecords.length);
        for (DynamicObject allocate : allocateRecords) {
            rules.add(Pair.onePair(allocate.getLong("bizrule.id"), allocate.getString("bizrule.content")));
        }
        param.setBizRuleList(rules);
        DynamicObject[] records = record ? createExecRecord(allocateRecords, param, modelId(param)) : new DynamicObject[0];
        Map<Long, String> failures = execBizRule(param);
        if (record) {
            for (DynamicObject run : records) {
                String reason = failures.get(run.getLong("bizrule"));
                run.set("execstatus", reason == null ? BRExecStatusEnum.SUCCESS.getIndex() : BRExecStatusEnum.FAILED.getIndex());
                run.set("reason", reason == null ? "" : reason);
                run.set("endtime", System.currentTimeMillis());
            }
            SaveServiceHelper.update(records);
        }
        if (throwOnFail && !failures.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("业务规则执行失败：%s", "BizRuleExecStarter_0",
                    "fi-bcm-business", new Object[0]), String.join("; ", failures.values())));
        }
        return failures;
    }

    /**
     * Runs the parameter's rules (rule id, script) one after the other on its scope.
     *
     * @return rule id -> failure reason of each rule that failed
     */
    public static Map<Long, String> execBizRule(BizRuleExecParam param) {
        Map<Long, String> failures = new LinkedHashMap<>(16);
        Collection<Pair<Long, String>> rules = param.getBizRuleList();
        for (Pair<Long, String> rule : rules) {
            try {
                RuleExecuteServiceHelper.runScript(param.getModelNum(), param.getCommonParam().getCommonParamPairs(), rule.p2);
            } catch (RuntimeException e) {
                failures.put(rule.p1, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return failures;
    }

    private static String number(Map<String, Pair<Long, String>> scope, String dim) {
        Pair<Long, String> member = scope.get(dim);
        return member == null ? "" : member.p2;
    }

    private static long modelId(BizRuleExecParam param) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{new QFilter("number", "=", param.getModelNum())});
        return model == null ? 0L : model.getLong("id");
    }
}
