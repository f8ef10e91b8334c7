package kd.fi.bcm.business.util;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.HWModelTypeEnum;

/**
 * The kind of preset integration template a model uses (model parameter HWModelType: LG or FIN).
 */
public class HWModelParamUtil {

    public static final String MODEL_TYPE_PARAM = "HWModelType";

    /** The model's kind; non-financial (LG) when the parameter is not set. */
    public static String getModelType(Long modelId) {
        String type = ConfigServiceHelper.getStringParam(modelId, MODEL_TYPE_PARAM);
        return type == null || type.isEmpty() ? HWModelTypeEnum.LG.getNumber() : type;
    }
}
