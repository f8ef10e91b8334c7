package kd.fi.bcm.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * The merge check-up service (fi/bcm MergeChkCheckService): checks one organization of a version in one currency
 * and records the result as its check status in the merge control.
 */
public class MergeChkCheckServiceImpl {

    /**
     * Runs the check formulas for the organization, version and currency of the context (the JSON text of a
     * MergeChkCheckContext: model, org, fy, period, scenario, parentOrg as {id, number}, currency as a number),
     * writing their check reports under the report process of that currency (ERpt in the organization's own
     * currency, Rpt in another, the parent's), and records the organization's check status in that currency
     * through the merge status: processing, then passed when every formula passes, else failed.
     *
     * @return the check status recorded
     */
    public String mergeChkCheck(String context) {
        JSONObject json = JSON.parseObject(context);
        JSONObject model = json.getJSONObject("model");
        JSONObject org = json.getJSONObject("org");
        JSONObject fy = json.getJSONObject("fy");
        JSONObject period = json.getJSONObject("period");
        JSONObject scenario = json.getJSONObject("scenario");
        String currency = json.getString("currency");
        Long modelId = model.getLong("id");
        Long orgId = org.getLong("id");
        CalContext ctx = new CalContext(model.getString("number"), org.getString("number"), fy.getString("number"),
                period.getString("number"), scenario.getString("number"), currency);
        ctx.setProperty(ICalContext.ORG_ID, orgId);
        boolean ownCurrency = currency != null && currency.equals(MemberReader.findEntityMemberById(modelId, orgId).getCurrency());
        ctx.setProperty(ICalContext.PROCESS, ownCurrency ? "ERpt" : "Rpt");
        MergeStatusHelper.updateChkStatusProcessing(modelId, scenario.getLong("id"), fy.getLong("id"), period.getLong("id"), orgId, currency);
        if (ChkCheckServiceHelper.check(ctx) == CheckResultenum.PASS) {
            MergeStatusHelper.updateChkStatusSuccess(modelId, scenario.getLong("id"), fy.getLong("id"), period.getLong("id"), orgId, currency);
            return ChkCheckStatusHelper.STATUS_PASS;
        }
        MergeStatusHelper.updateChkStatusFail(modelId, scenario.getLong("id"), fy.getLong("id"), period.getLong("id"), orgId, currency);
        return ChkCheckStatusHelper.STATUS_UNPASS;
    }
}
