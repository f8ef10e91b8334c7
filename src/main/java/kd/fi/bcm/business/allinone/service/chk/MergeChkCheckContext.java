/*
 * Bundles the coordinates of one merge check-up and serializes them with fastjson into an ordered
 * JSON object. Each SimpleItem is written as its id and number.
 */
package kd.fi.bcm.business.allinone.service.chk;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * What one merge check-up runs on: the version, the org, its parent and the currency; handed to the check-up
 * service as JSON text (toString).
 */
public class MergeChkCheckContext {

    private final SimpleItem model;
    private final SimpleItem org;
    private final SimpleItem fy;
    private final SimpleItem period;
    private final SimpleItem scenario;
    private final SimpleItem parentOrg;
    /**
     * The only mutable field: setCurrencyNum changes what the next toString writes, while the
     * other members stay fixed.
     */
    private String currencyNum;

    public MergeChkCheckContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario,
                                SimpleItem parentOrg, String currencyNum) {
        this.model = model;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.parentOrg = parentOrg;
        this.currencyNum = currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    @Override
    public String toString() {
        // The true flag makes fastjson keep keys in insertion order, so the text lists model, org,
        // fy, period, scenario, parentOrg and currency in that order.
        JSONObject json = new JSONObject(true);
        json.put("model", item(model));
        json.put("org", item(org));
        json.put("fy", item(fy));
        json.put("period", item(period));
        json.put("scenario", item(scenario));
        json.put("parentOrg", item(parentOrg));
        json.put("currency", currencyNum);
        return json.toJSONString();
    }

    /**
     * Reads id and number from the item directly, so each of the six items must be non-null when
     * toString runs.
     */
    private static JSONObject item(SimpleItem item) {
        JSONObject json = new JSONObject(true);
        json.put("id", item.getId());
        json.put("number", item.getNumber());
        return json;
    }
}
