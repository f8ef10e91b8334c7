/*
 * Runs two permission upgrades on the bcm_carrylist entity through UpgradeServiceHelper.doUpgrade,
 * sharing one watch logger, and then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 结转成员设置权限升级
 *
 */
public class CarryYearSettingAuthUpgradeService extends BcmUpgradeService {

	@Override
	public Map<String, Object> upgrade() {
		WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
		UpgradeServiceHelper.doUpgrade(logger, "46K/=K6A2MYX"
				, "bcm_carrylist", "/=NAF=U/PB06"
				, "bcm_carrylist");

		// Differs from the first call only in its first id argument.
		UpgradeServiceHelper.doUpgrade(logger, "46K/C30PQ/HP"
				, "bcm_carrylist", "/=NAF=U/PB06"
				, "bcm_carrylist");

		return success();
	}

}
