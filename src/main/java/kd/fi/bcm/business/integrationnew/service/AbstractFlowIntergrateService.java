package kd.fi.bcm.business.integrationnew.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * An integration run as a flow: the scheme's custom service (if any) is called first, then the rows of the
 * provider are matched against the mapping rows and the results handed to the output.
 */
public abstract class AbstractFlowIntergrateService {

    protected final WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    protected IIntegrateContext _ctx;
    protected IDataProvider<IDataSet<IRow>> _provider;
    protected IOutput _output;
    protected boolean isOpenTrace;

    public AbstractFlowIntergrateService(IIntegrateContext ctx) {
        this._ctx = ctx;
        this.isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
    }

    public abstract void execute();

    /** Matches one source row against one mapping row, putting the values it gives into the context's result. */
    public abstract void match(IRow row, MappedRow mappedRow);

    /** The mapping rows of the run, by group. */
    public abstract List<MappedGroup> getServiceMappedGroup();

    protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract IOutput getOutput();

    /** Makes the provider and the output of the run. */
    protected void beforeExecute() {
        this._provider = getDataProvider();
        this._output = getOutput();
    }

    protected void afterExecute() {
    }

    /**
     * Calls the custom service of the scheme (bcm_isscheme customservice: cloud, app, service, method) with the
     * run's scheme, organization, year, period and currency numbers; nothing when the scheme has none.
     */
    protected void callServiceflow(StopWatch sw, StringBuilder spendTimeMessage) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "customservice.number,customservice.cloudid,customservice.appid,customservice.method",
                new QFilter("id", "=", _ctx.getSchema().p1).toArray());
        if (scheme == null || scheme.getString("customservice.number") == null || scheme.getString("customservice.number").isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("scheme", _ctx.getSchema().p2);
        param.put("org", _ctx.getOrg().p2);
        param.put("year", _ctx.getFy().p2);
        param.put("period", _ctx.getPeriod().p2);
        param.put("currency", _ctx.getCurrency().p2);
        MsServiceHelper.invokeService(scheme.getString("customservice.cloudid"), scheme.getString("customservice.appid"),
                scheme.getString("customservice.number"), scheme.getString("customservice.method"), new Object[]{param});
        appendSpendTimeMessage(sw, spendTimeMessage, "serviceflow:");
    }

    /** Appends the time since the last split to the message. */
    protected void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.unsplit();
    }
}
