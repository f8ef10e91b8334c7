/*
 * Looks up the business rules of the context's model in bcm_bizrule, one process at a time, and
 * hands them to BizRuleExecStarter. The scope passed along is built from the context's org,
 * scenario, year and period plus the given currency and process. Errors reported by each pass are
 * gathered and raised together once every pass has run.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam.CommonParam;

/**
 * Runs the business rules (bcm_bizrule) of the context's model on the context's org, scenario, year and period.
 */
public class BizRuleExecuteService {

    private final ExecuteContext ctx;

    public BizRuleExecuteService(ExecuteContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Runs, for each process in turn, the model's rules of that process and those of every process (''), in rule
     * number order, in the currency; failures end in one exception after all rules ran.
     */
    public void executeRule(List<String> processes, String currency, BizRuleExecuteTypeEnum executeType) {
        String modelNum = ctx.getModel().getNumber();
        // Looked up once for all passes, since the currency does not change between processes.
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        List<String> failures = new ArrayList<>();
        for (String process : processes) {
            List<Pair<Long, String>> rules = new ArrayList<>();
            // Rules whose process is empty match every pass, so such a rule runs once per listed
            // process. With processes EIRpt and ERAdj it runs twice, each time under that pass's
            // process member.
            for (DynamicObject rule : QueryServiceHelper.query("bcm_bizrule", "id,content",
                    new QFBuilder("model", "=", ctx.getModel().getId()).and("process", "in", new String[]{process, ""}).toArray(),
                    "number")) {
                rules.add(Pair.onePair(rule.getLong("id"), rule.getString("content")));
            }
            // A process with no matching rules, not even common ones, gets no execution call.
            if (rules.isEmpty()) {
                continue;
            }
            BizRuleExecParam param = new BizRuleExecParam(modelNum);
            CommonParam scope = param.getCommonParam();
            scope.addCommonParamPair(PresetConstant.ENTITY_DIM, ctx.getOrg().getId(), ctx.getOrg().getNumber());
            scope.addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenario().getId(), ctx.getScenario().getNumber());
            scope.addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().getId(), ctx.getFy().getNumber());
            scope.addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().getId(), ctx.getPeriod().getNumber());
            scope.addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyNode.getId(), currency);
            // The process member changes with each pass, while the entity, scenario, year, period
            // and currency members stay the same.
            scope.addCommonParamPair(PresetConstant.PROCESS_DIM,
                    MemberReader.findMemberByNumber(modelNum, PresetConstant.PROCESS_DIM, process).getId(), process);
            param.setExecuteType(executeType);
            param.setBizRuleList(rules);
            Map<Long, String> failed = BizRuleExecStarter.execBizRule(param);
            // execBizRule returns the failed rules keyed by id. Only the messages are kept, and a
            // failure does not stop the later processes.
            failures.addAll(failed.values());
        }
        // An empty process list, or runs that all succeed, end without an exception. Otherwise all
        // messages are joined with "; " into one KDBizException.
        if (!failures.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("业务规则执行失败：%s", "BizRuleExecuteService_0",
                    "fi-bcm-business", new Object[0]), String.join("; ", failures)));
        }
    }
}
