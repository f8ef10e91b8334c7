/*
 * Switches event subscriptions off by passing false to
 * EventSubscriptionServiceHelper.setEventEnableAndDisEnableStatus, then reports success.
 */
package kd.fi.bcm.business.upgrade.wfsevent;

import java.util.Map;

import kd.fi.bcm.business.event.EventSubscriptionServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;

/**
 * @implNote  调整EventSubscription事件订阅
 */
public class WFSEventSubscriptionUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        EventSubscriptionServiceHelper.setEventEnableAndDisEnableStatus( false);
        return success();
    }
}
