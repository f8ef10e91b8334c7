/*
 * Loads dynamic float data from the OLAP store for integration. Before loading, it asks the shared
 * OlapDataBulider to check the context, and throws when the dimension mapping is incomplete.
 * Loading then requests the query with the flag true, runs it through OlapServiceHelper.queryData
 * and converts the result with the same builder.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

/**
 * BCM动态浮动数据抽取
 */
public class DynaFloatDataProvider extends AbstractDataProvider {

    private OlapDataBulider qb;

    public DynaFloatDataProvider(IIntegrateContext ctx) {
        super(ctx);
        qb = new OlapDataBulider(_ctx);
    }

    @Override
    protected void beforeLoadData() {
        super.beforeLoadData();
        if(!qb.checkCtx()){
            throw new RuntimeException(ResManager.loadKDString("维度映射不完整，请检查映射关系。","DynaFloatDataProvider_0", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        SQLBuilder sb = qb.getOlapSql(true);
        // When no query is built, an empty BCMDataSet is returned and OLAP is not queried.
        if (sb == null) {
            return new BCMDataSet();
        }
        MDResultSet olpdataSet = OlapServiceHelper.queryData(sb);
        return qb.transToBcmDataSet(olpdataSet);
    }
}
