package kd.fi.bcm.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.MiddleLibIntegrationService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * The collect service (fi/bcm IntegrateCollectService): collects the data of one scheme for one organization into
 * the model, through the integration service of the scheme's source system.
 */
public class IntegrateCollectServiceImpl {

    /**
     * Runs the collection the parameters name (ids of model, scenario, year, period, currency, org and scheme,
     * and isEntryIntegrate). The middle library (MIDLIB) is read by the source system id of the scheme (its
     * isscheme); a scheme from any other source cannot be collected here.
     */
    public void collect(Map<String, Object> param) {
        long schemeId = ((Number) param.get("scheme")).longValue();
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,number,issrc.number,isscheme",
                new QFilter("id", "=", schemeId).toArray());
        String source = scheme.getString("issrc.number");
        if (!IntegrateProductEnum.MIDLIBProduct.getNumber().equals(source)) {
            throw new KDBizException(String.format(ResManager.loadKDString("集成方案%1$s的来源系统%2$s不支持组织集中。",
                    "IntegrateCollectServiceImpl_0", "fi-bcm-business", new Object[0]), scheme.getString("number"), source));
        }
        IntegrateContext ctx = new IntegrateContext(schemeId, id(param, "org"), id(param, "year"), id(param, "period"),
                id(param, "currency"), id(param, "scenario"));
        ctx.putCustomParam("ssid", scheme.getLong("isscheme"));
        ctx.putCustomParam("scene", ctx.getScene());
        ctx.putCustomParam("lockDim", IntegrationUtil.getLockDim(ctx.getModel().p1));
        ctx.putCustomParam("isEntryIntegrate", param.get("isEntryIntegrate"));
        new MiddleLibIntegrationService(ctx).execute();
    }

    private static long id(Map<String, Object> param, String key) {
        return ((Number) param.get(key)).longValue();
    }
}
