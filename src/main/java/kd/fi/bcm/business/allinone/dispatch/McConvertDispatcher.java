package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.service.mc.AbstractMcExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McConvertExecuteService;

/**
 * Translates each selected org into the currency it is consolidated in.
 */
public class McConvertDispatcher extends AbstractMcDispatcher {

    @Override
    protected AbstractMcExecuteService createExecuteService() {
        return new McConvertExecuteService();
    }
}
