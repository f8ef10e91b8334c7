/*
 * Sets the CM application type and app id on inherited fields, then runs the shared admin
 * permission upgrade.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class BcmFarPivotPermUpgradeService extends CommonAdminPermUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.CM;
        appId = "11H66HLOX4IC";
        return upgradeStart();
    }

}
