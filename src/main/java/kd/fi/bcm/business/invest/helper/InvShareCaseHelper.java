/*
 * Looks up the default share case of a model and returns it as an id-and-number pair.
 */
package kd.fi.bcm.business.invest.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The share cases of a model.
 */
public class InvShareCaseHelper {

    private InvShareCaseHelper() {
    }

    /**
     * The model's default share case (isdefault); a model without one is an error.
     */
    public static InvShareCase getDefaultCaseBy(long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        // The isdefault flag is matched as the string "1" and combined with the model filter.
        qfBuilder.add("isdefault", "=", "1");
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number", qfBuilder.toArray());
        // When no default row exists, queryOne yields null, which is turned into a business error,
        // so callers always get a case.
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("体系未设置默认共享方案。", "InvShareCaseHelper_0", "fi-bcm-business", new Object[0]));
        }
        return new InvShareCase(dy.getLong("id"), dy.getString("number"));
    }
}
