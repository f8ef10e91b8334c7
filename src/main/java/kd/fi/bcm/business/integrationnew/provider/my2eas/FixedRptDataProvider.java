/*
 * Loads fixed-report data from the OLAP store with the same check-then-query flow as the dynamic
 * float provider, but it asks OlapDataBulider for the query with the flag false. beforeLoadData
 * throws when the builder reports incomplete dimension mapping. doLoadData returns an empty
 * BCMDataSet when no query is built.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

public class FixedRptDataProvider extends AbstractDataProvider {
    private OlapDataBulider qb;

    public FixedRptDataProvider(IIntegrateContext ctx) {
        super(ctx);
        qb = new OlapDataBulider(_ctx);
    }

    @Override
    protected void beforeLoadData() {
        super.beforeLoadData();
        if(!qb.checkCtx()){
            throw new RuntimeException(ResManager.loadKDString("维度映射不完整，请检查映射关系。","FixedRptDataProvider_0", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        SQLBuilder sb = qb.getOlapSql(false);
        if (sb == null) {
            return new BCMDataSet();
        }
        MDResultSet olpdataSet = OlapServiceHelper.queryData(sb);
        return qb.transToBcmDataSet(olpdataSet);
    }

    /**
     * Maps each row that queryISBaseDataList returns for the current scheme id from its id to its
     * number. A repeated id keeps the number of the last row read, and the try block closes the
     * DataSet even if reading fails.
     */
    private Map<Long, String> getEasDim(){
        Map<Long, String> easDim = new HashMap<>();
        try(DataSet ds = IntegrationUtil.queryISBaseDataList(_ctx.getSchema().p1)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                easDim.put(r.getLong("id"), r.getString("number"));
            }
        }
        return easDim;
    }
}
