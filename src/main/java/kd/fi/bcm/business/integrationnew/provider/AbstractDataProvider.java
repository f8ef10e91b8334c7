package kd.fi.bcm.business.integrationnew.provider;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * A provider reading in two steps: checks before the load, then the load.
 */
public abstract class AbstractDataProvider implements IDataProvider<IDataSet<IRow>> {

    protected IIntegrateContext _ctx;

    public AbstractDataProvider(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public IDataSet<IRow> loadData() {
        beforeLoadData();
        return doLoadData();
    }

    /** Checks the context before the load. */
    protected void beforeLoadData() {
    }

    protected abstract IDataSet<IRow> doLoadData();
}
