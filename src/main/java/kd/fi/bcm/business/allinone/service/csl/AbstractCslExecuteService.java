package kd.fi.bcm.business.allinone.service.csl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.mc.AbstractMcExecuteService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * One org's part of a one-key merge: calculation, translation into the parent's currency and, for a merge node,
 * the merge of its children. The errors met are collected, not thrown.
 */
public abstract class AbstractCslExecuteService {

    protected static final Log logger = LogFactory.getLog(AbstractCslExecuteService.class);

    protected final OrgNode orgNode;
    protected ExecuteContext _ctx;
    protected McStatus status;
    /** Set when the org's data changed, so its translation must run again. */
    protected boolean needDoCvt;
    protected final StringBuilder logCollector = new StringBuilder();

    protected AbstractCslExecuteService(OrgNode orgNode) {
        this.orgNode = orgNode;
    }

    /** Runs the org's part of the merge in the context (the context's org is this org). */
    public void executeService(ExecuteContext ctx) {
        this._ctx = ctx;
        this.status = loadMergeData().getMergeStatus();
        doExecuteService();
    }

    protected abstract void doExecuteService();

    /** The members the org's business rules run on. */
    protected abstract ScopeBuilder genRunScriptScope();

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

    protected MergeData loadMergeData() {
        return MergeStatusService.getInstance().getOrInitMcData(_ctx.getModel().getId(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId(), orgNode.getId());
    }

    /** Sets the calculate status of the org's default-currency record, stamping begin or end time. */
    protected void updateCalculateStatus(String calculateStatus, boolean isBegin) {
        DynamicObject ecData = loadMergeData().getEcData();
        if (ecData == null) {
            return;
        }
        ecData.set("calculatestatus", calculateStatus);
        if (isBegin) {
            ecData.set("begintime", TimeServiceHelper.now());
            ecData.set("endtime", null);
        } else {
            ecData.set("endtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[]{ecData});
    }

    /** The org's calculation rules (processes EIRpt and ERAdj) in its default currency. */
    protected void doCalcBizRule() {
        Map<String, String> scope = genRunScriptScope().getScope();
        scope.put(PresetConstant.ENTITY_DIM, orgNode.getNumber());
        scope.put(PresetConstant.CURRENCY_DIM, orgNode.getEC());
        for (String process : new String[]{"EIRpt", "ERAdj"}) {
            scope.put(PresetConstant.PROCESS_DIM, process);
            AbstractMcExecuteService.runBizRules(_ctx.getModel(), scope);
        }
    }

    /** The parent/child rules (adjustments and eliminations, process "ADJ" of the parent) in the parent's currency. */
    protected void executeAdjAndElimBizRule() {
        Map<String, String> scope = genRunScriptScope().getScope();
        scope.put(PresetConstant.ENTITY_DIM, orgNode.getNumber());
        scope.put(PresetConstant.PROCESS_DIM, "ADJ");
        AbstractMcExecuteService.runBizRules(_ctx.getModel(), scope);
    }

    /** Generates the current-period (or year-to-date) data of the org in its default currency. */
    protected void generateDataOfCurrPeriodOrYDT() {
        String modelNum = _ctx.getModel().getNumber();
        long ecId = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getEC()).getId();
        ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(SimpleItem.toPair(_ctx.getModel()), Pair.onePair(orgNode.getId(), orgNode.getNumber()),
                SimpleItem.toPair(_ctx.getFy()), SimpleItem.toPair(_ctx.getPeriod()), SimpleItem.toPair(_ctx.getScenario()),
                Pair.onePair(ecId, orgNode.getEC()), false);
    }

    /**
     * The step before translation: when the org's translated data is not up to date (its convert status is not
     * calculated), the translation is due even if the calculation did not run.
     */
    protected void doExtDataConvert() {
        needDoCvt |= !status.getConvert().isSuccess();
    }

    /** Translates the org's data into the currency it is consolidated in when it changed; errors are collected. */
    protected void doConvert() {
        if (!needDoCvt && !_ctx.isForceExec() && status.getConvert().isSuccess()) {
            return;
        }
        try {
            for (String error : convertOrg(_ctx, orgNode, _ctx.isForceExec())) {
                collectLog(new IllegalStateException(error));
            }
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            collectLog(e);
        }
    }

    /**
     * Translates the org's default-currency data of the context's version along its convert path (default currency,
     * parent currency); nothing when the org converts automatically into no other currency. Returns the errors.
     */
    public static Set<String> convertOrg(ExecuteContext ctx, OrgNode org, boolean isForceExec) {
        FixedItem item = new FixedItem(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(),
                SimpleItem.newOne(org.getId(), org.getNumber()));
        PairList<Long, String> path = ConvertServiceHelper.getOrgConvertPath(item);
        if (path.size() != 2) {
            return new HashSet<>();
        }
        return ConvertServiceHelper.convertByPath(path.toList(), SimpleItem.toPair(ctx.getModel()), Pair.onePair(org.getId(), org.getNumber()),
                SimpleItem.toPair(ctx.getFy()), SimpleItem.toPair(ctx.getPeriod()), SimpleItem.toPair(ctx.getScenario()), false, isForceExec);
    }
}
