package kd.fi.bcm.business.integrationnew.output;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

import java.util.Map;

/**
 * An output of an integration run: prepares, hands each combined mapping group its results, then writes the
 * results to its target. With data trace on (global isOpenDataTrace) the traces of the written cells are kept.
 */
public abstract class AbstractOutput implements IOutput {

    protected IIntegrateContext _ctx;
    protected boolean isOpenTrace;
    protected DataTrace2FromService dtfs;
    protected Boolean multiCurrency = Boolean.FALSE;

    public AbstractOutput(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void output() {
        beforeOutput();
        for (MappedGroup group : _ctx.getCombineMappedGroup()) {
            handleGroupResult(group, _ctx.getResult());
        }
        doOutput();
    }

    protected void beforeOutput() {
        isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        if (isOpenTrace) {
            dtfs = new DataTrace2FromService(_ctx.getModel().p1, GlobalIdUtil.genGlobalLongId());
        }
    }

    /** Handles the results of one group of combined mappings. */
    protected abstract void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet);

    /** Writes the results to the target. */
    protected abstract void doOutput();

    /**
     * The target member a source member maps to in a dimension mapping (bcm_issinglemap), null when none does.
     */
    protected String getTargMembNumbBySourceItem(long dimMappedId, String sourceMember) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_issinglemap", "targmembnumber",
                new QFBuilder("dimmapid", "=", dimMappedId).and("issinglemapentry.srcmemnumber", "=", sourceMember).toArray());
        return row == null ? null : row.getString("targmembnumber");
    }
}
