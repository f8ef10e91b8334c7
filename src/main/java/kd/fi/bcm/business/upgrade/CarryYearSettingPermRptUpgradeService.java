/*
 * Runs the shared admin permission upgrade like the CM variants, but for the RPT application type
 * and its own app id.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class CarryYearSettingPermRptUpgradeService extends CommonAdminPermUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.RPT;
        appId = "L/B5N23NCFS";
        return upgradeStart();
    }
}
