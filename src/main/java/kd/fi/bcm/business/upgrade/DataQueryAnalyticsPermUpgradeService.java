/*
 * Runs the shared admin permission upgrade for the CM application, using a fixed app id for data
 * query and analysis permissions.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 数据查询与分析权限历史数据升级服务
 */
public class DataQueryAnalyticsPermUpgradeService extends CommonAdminPermUpgradeService{

    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.CM;
        appId = "11H66HLOX4IC";//数据查询与分析权限
        return upgradeStart();
    }
}
