package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.service.mc.AbstractMcExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McCalculateExecuteService;

/**
 * Calculates each selected org: its calculation rules and current-period generation.
 */
public class McCalculateDispatcher extends AbstractMcDispatcher {

    @Override
    protected AbstractMcExecuteService createExecuteService() {
        return new McCalculateExecuteService();
    }
}
