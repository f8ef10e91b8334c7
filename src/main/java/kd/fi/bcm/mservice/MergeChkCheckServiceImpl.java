package kd.fi.bcm.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * The merge check-up service (fi/bcm MergeChkCheckService): checks one organization of a version in one currency
 * and records the result as its check status in the merge control.
 */
public class MergeChkCheckServiceImpl {

    /**
     * Runs the check formulas for the organization, version and currency of the context (the JSON text of a
     * MergeChkCheckContext: model, org, fy, period, scenario, parentOrg as {id, number}, currency as a number),
     * writing their check reports, and sets the organization's check status in that currency: passed when every
     * formula passes, else not passed.
     *
     * @return the check status set
     */
    public String mergeChkCheck(String context) {
        JSONObject json = JSON.parseObject(context);
        JSONObject model = json.getJSONObject("model");
        JSONObject org = json.getJSONObject("org");
        JSONObject fy = json.getJSONObject("fy");
        JSONObject period = json.getJSONObject("period");
        JSONObject scenario = json.getJSONObject("scenario");
        String currency = json.getString("currency");
        CalContext ctx = new CalContext(model.getString("number"), org.getString("number"), fy.getString("number"),
                period.getString("number"), scenario.getString("number"), currency);
        ctx.setProperty(ICalContext.ORG_ID, org.getLong("id"));
        String status = ChkCheckServiceHelper.check(ctx) == CheckResultenum.PASS ? ChkCheckStatusHelper.STATUS_PASS
                : ChkCheckStatusHelper.STATUS_UNPASS;
        MergeStatusService.getInstance().updateChkStatus(model.getLong("id"), scenario.getLong("id"), fy.getLong("id"),
                period.getLong("id"), org.getString("number"), currency, status);
        return status;
    }
}
