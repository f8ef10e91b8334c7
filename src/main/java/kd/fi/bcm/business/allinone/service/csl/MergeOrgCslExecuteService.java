/*
 * Runs one merge node in a one-key merge. It marks the node's default-currency merge record as
 * processing and rebuilds the node's own-currency data from its children when the merge source is
 * SIRpt. It then records done or failed and translates the node through the inherited doConvert.
 * Each status change reloads the record through updateMergeStatus. Errors are collected in the
 * inherited log rather than thrown, so the caller reads isSuccess and getLog afterwards.
 */
package kd.fi.bcm.business.allinone.service.csl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * A merge node's part of a one-key merge: its data in its own currency becomes the sum of its merged children's
 * data in that currency (children translated before), member by member of the other dimensions; then it is
 * translated into its parent's currency. A node whose data source is CSTE keeps its own data.
 */
public class MergeOrgCslExecuteService extends AbstractCslExecuteService {

    public MergeOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    protected void doExecuteService() {
        // A submitted or approved flow freezes the node: there is no status change, no merge and
        // no translation.
        if (status.getFlow().isSubmitOrApproval()) {
            return;
        }
        long modelId = _ctx.getModel().getId();
        // Z marks processing and clears the old end time before any data is touched.
        updateMergeStatus("Z", true);
        try {
            MergeDataSourceEnum source = MergeControlHelper.getMergeSource(modelId, _ctx.getScenario().getId(), _ctx.getFy().getId(),
                    _ctx.getPeriod().getId(), orgNode.getId());
            // Any other source, such as CSTE, leaves the node's data as it is, yet the node is
            // still marked done.
            if (source == MergeDataSourceEnum.SIRpt) {
                sumChildren();
            }
            updateMergeStatus("C", false);
            // Makes doConvert translate, since the merged data may have changed.
            needDoCvt = true;
        } catch (RuntimeException e) {
            logger.error(String.format(ResManager.loadKDString("智能合并：组织[%s]合并失败", "MergeOrgCslExecuteService_0", "fi-bcm-business", new Object[0]), orgNode.getNumber()), e);
            collectLog(e);
            // On failure needDoCvt stays as it was, so doConvert still runs when the run is forced
            // or the stored translation is not up to date.
            updateMergeStatus("E", false);
        }
        // The parent-side flow is checked separately. Once that flow is submitted or approved,
        // translation is skipped even after a successful merge.
        if (!status.getPcFlow().isSubmitOrApproval()) {
            doConvert();
        }
    }

    private void sumChildren() {
        String cube = _ctx.getModel().getNumber();
        String currency = orgNode.getEC();
        // The five fixed dimensions are removed, so every remaining dimension becomes part of a
        // cell key.
        List<String> crossDims = new ArrayList<>(DimensionServiceHelper.getAllDim(_ctx.getModel().getId()));
        for (String fixed : new String[]{PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.FY_DIM,
                PresetConstant.PERIOD_DIM, PresetConstant.CURRENCY_DIM}) {
            crossDims.remove(fixed);
        }
        List<String> children = new ArrayList<>();
        orgNode.getChildren().forEach(child -> children.add(child.getNumber()));
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        if (!children.isEmpty()) {
            SQLBuilder sql = new SQLBuilder(cube);
            sql.addSelectField(crossDims.toArray(new String[0]));
            sql.addFilter(PresetConstant.ENTITY_DIM, children.toArray(new String[0]));
            sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().getNumber());
            sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().getNumber());
            sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().getNumber());
            sql.addFilter(PresetConstant.CURRENCY_DIM, currency);
            sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            // Entity is not among the selected fields, so cells of different children that share a
            // key add up. For example, child A with 100 and child B with 50 on one key give 150.
            for (Map.Entry<String, Object> cell : rs.asMap().entrySet()) {
                if (cell.getValue() != null) {
                    sums.merge(cell.getKey(), new BigDecimal(cell.getValue().toString()), BigDecimal::add);
                }
            }
        }
        SQLBuilder own = new SQLBuilder(cube);
        own.addSelectField(crossDims.toArray(new String[0]));
        own.addFilter(PresetConstant.ENTITY_DIM, orgNode.getNumber());
        own.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().getNumber());
        own.addFilter(PresetConstant.FY_DIM, _ctx.getFy().getNumber());
        own.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().getNumber());
        own.addFilter(PresetConstant.CURRENCY_DIM, currency);
        own.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Every key the node already has gets zero unless a child supplied it, so an old value
        // with no child counterpart is cleared. With no children, all of the node's cells become
        // zero.
        for (String key : OlapServiceHelper.queryData(own).asMap().keySet()) {
            sums.putIfAbsent(key, BigDecimal.ZERO);
        }
        OlapSaveBuilder saveBuilder = new OlapSaveBuilder(cube);
        saveBuilder.setNeedMonitorDataStatus(false);
        saveBuilder.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        saveBuilder.addFixedDimension(PresetConstant.ENTITY_DIM, orgNode.getNumber());
        saveBuilder.addFixedDimension(PresetConstant.SCENE_DIM, _ctx.getScenario().getNumber());
        saveBuilder.addFixedDimension(PresetConstant.FY_DIM, _ctx.getFy().getNumber());
        saveBuilder.addFixedDimension(PresetConstant.PERIOD_DIM, _ctx.getPeriod().getNumber());
        saveBuilder.addFixedDimension(PresetConstant.CURRENCY_DIM, currency);
        saveBuilder.setCrossDimensions(crossDims.toArray(new String[0]));
        List<Pair<String[], Object>> cells = new ArrayList<>(sums.size());
        // The -1 limit keeps trailing empty parts, so a key that ends in an empty member still
        // splits into one part per cross dimension.
        sums.forEach((key, value) -> cells.add(Pair.onePair(key.split("\\|", -1), value)));
        saveBuilder.setCellSet(cells);
        saveBuilder.doSave();
    }

    private void updateMergeStatus(String mergeStatus, boolean isBegin) {
        DynamicObject ecData = loadMergeData().getEcData();
        // Without a default-currency record nothing is written, and the status stays as it was.
        if (ecData == null) {
            return;
        }
        ecData.set("mergestatus", mergeStatus);
        if (isBegin) {
            ecData.set("begintime", TimeServiceHelper.now());
            ecData.set("endtime", null);
        } else {
            ecData.set("endtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[]{ecData});
    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        // The inherited rule runners add entity and process to this map, so it fixes only year,
        // period, scenario and the default currency as their base.
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getEC());
        return ss;
    }
}
