/*
 * Sets the CM application type and app id, then runs the shared admin permission upgrade from
 * CommonAdminPermUpgradeService.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 结转成员设置权限升级
 *
 */
public class CarryYearSettingPermUpgradeService extends CommonAdminPermUpgradeService {
	@Override
	public Map<String, Object> upgrade() {
		app = ApplicationTypeEnum.CM;
		appId = "11H66HLOX4IC";
		return upgradeStart();
	}
}
