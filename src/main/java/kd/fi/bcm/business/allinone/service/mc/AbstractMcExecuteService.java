package kd.fi.bcm.business.allinone.service.mc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * One merge-console operation (calculate, translate ...) on one org of the run: before, do (unless skipped) and
 * after steps; the errors met are collected in logCollector.
 */
public abstract class AbstractMcExecuteService {

    protected static final Log logger = LogFactory.getLog(AbstractMcExecuteService.class);

    protected ExecuteContext _ctx;
    protected McStatus status;
    protected OrgNode orgNode;
    protected final StringBuilder logCollector = new StringBuilder();

    /** Runs the operation for the org of the context. */
    public void executeService(ExecuteContext ctx) {
        this._ctx = ctx;
        this.orgNode = new OrgNode(ctx.getModel().getId(), ctx.getOrg().getId());
        this.status = loadMergeData().getMergeStatus();
        beforeExecuteService();
        if (!willSkipExecuteService()) {
            doExecuteService();
        }
        afterExecuteService();
    }

    protected void beforeExecuteService() {
    }

    protected abstract void doExecuteService();

    /** Writes the operation log of the org: the operation and whether it succeeded. */
    protected void afterExecuteService() {
        String result = logCollector.length() == 0 ? ResultStatusEnum.SUCCESS.getName() : ResManager.loadKDString("失败", "AbstractMcExecuteService_0", "fi-bcm-business", new Object[0]);
        OperationLogUtil.writeOperationLog(operateType(), orgNode.getNumber() + " " + orgNode.getName() + " " + operateType() + result,
                _ctx.getModel().getId(), "bcm_mergecontrollist");
    }

    protected abstract String operateType();

    protected boolean willSkipExecuteService() {
        return false;
    }

    /** Whether the operation met errors. */
    public boolean isSuccess() {
        return logCollector.length() == 0;
    }

    public String getLog() {
        return logCollector.toString();
    }

    protected void collectLog(Exception e) {
        if (logCollector.length() > 0) {
            logCollector.append('\n');
        }
        logCollector.append(orgNode.getNumber()).append(": ").append(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /** The merge records of the org in the version, created when missing. */
    protected MergeData loadMergeData() {
        return MergeStatusService.getInstance().getOrInitMcData(_ctx.getModel().getId(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId(), _ctx.getOrg().getId());
    }

    /** The parents of the org need merging again in the currency. */
    protected void updateParentStatus(String currencyNumber) {
        MergeStatusService.getInstance().updateParentMergeStatusByCurrencyNum(_ctx.getModel().getId(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId(), orgNode.getNumber(), currencyNumber);
    }

    /** Runs the model's business rules of each process on the org of the context in the currency. */
    protected void executeBizRule(List<String> processes, String currencyNumber) {
        Map<String, String> scope = new LinkedHashMap<>();
        scope.put(PresetConstant.ENTITY_DIM, orgNode.getNumber());
        scope.put(PresetConstant.FY_DIM, _ctx.getFy().getNumber());
        scope.put(PresetConstant.PERIOD_DIM, _ctx.getPeriod().getNumber());
        scope.put(PresetConstant.SCENE_DIM, _ctx.getScenario().getNumber());
        scope.put(PresetConstant.CURRENCY_DIM, currencyNumber);
        for (String process : processes) {
            scope.put(PresetConstant.PROCESS_DIM, process);
            runBizRules(_ctx.getModel(), scope);
        }
    }

    /**
     * Runs the model's business rules of the scope's process (and those of every process) through the rule starter,
     * on the scope's members (dimension number -> member number).
     */
    public static void runBizRules(SimpleItem model, Map<String, String> scope) {
        String process = scope.get(PresetConstant.PROCESS_DIM);
        List<Pair<Long, String>> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("bcm_bizrule", "id,content", new QFilter[]{
                new QFilter("model", "=", model.getId()), new QFilter("process", "in", new String[]{"", process})}, "number")) {
            rules.add(Pair.onePair(rule.getLong("id"), rule.getString("content")));
        }
        if (rules.isEmpty()) {
            return;
        }
        BizRuleExecParam param = new BizRuleExecParam(model.getNumber());
        scope.forEach((dim, member) -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(model.getNumber(), dim, member);
            param.getCommonParam().addCommonParamPair(dim, node.getId(), member);
        });
        param.setBizRuleList(rules);
        Map<Long, String> failures = BizRuleExecStarter.execBizRule(param);
        if (!failures.isEmpty()) {
            throw new KDBizException(String.join("\n", failures.values()));
        }
    }
}
