package kd.fi.bcm.common.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.service.ServiceFactory;

/**
 * Access to the platform's code rule service, which numbers new bills by the code rule set up
 * for their entity.
 */
public class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    public static ICodeRuleService getCodeRuleService() {
        return ServiceFactory.getService(ICodeRuleService.class);
    }
}
