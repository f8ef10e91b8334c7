/*
 * Gathers the results of generating linkage adjustments for one model and then writes them in one
 * transactional call. Callers fill the source-to-linkage id map, the source entry rows, the
 * linkage rows to create or keep, and per-source success flags through putAdjustId.
 * saveLinkageData then deletes stale linkage entry rows, reconciles each source adjustment's link
 * to its linkage head by creating, stamping or deleting heads, rebuilds member entries over all
 * heads and rows, saves the rows and copies permission classes from the sources.
 * sourceId2LinkageIdMap and sourceDatas must be set before saving.
 */
package kd.fi.bcm.business.adjust.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkageDataCollector {

    private Long modelId;
    private DynamicObject[] retainHistoryLinkDatas;
    private List<DynamicObject> createLinkageDatas = new ArrayList<>(12);
    /**
     * Success flag per source adjustment id. createLinkageIsOk treats an id with no entry as
     * successful, but updateAdjustSourceAndLinkageHead treats a missing id as having no linkage.
     */
    private final Map<Long, Boolean> adjustIds = new HashMap<>(16);
    private Map<Long, Long> sourceId2LinkageIdMap;
    private OperationResult operationResult;
    private DynamicObjectCollection sourceDatas;

    public LinkageDataCollector(Long modelId) {
        operationResult = new OperationResult();
        this.modelId = modelId;
    }

    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }

    public void setSourceId2LinkageIdMap(Map<Long, Long> sourceId2LinkageIdMap) {
        this.sourceId2LinkageIdMap = sourceId2LinkageIdMap;
    }

    public DynamicObject[] getRetainHistoryLinkDatas() {
        return retainHistoryLinkDatas;
    }

    public void setRetainHistoryLinkDatas(DynamicObject[] retainHistoryLinkDatas) {
        this.retainHistoryLinkDatas = retainHistoryLinkDatas;
    }

    public List<DynamicObject> getCreateLinkageDatas() {
        return createLinkageDatas;
    }

    public void setCreateLinkageDatas(List<DynamicObject> createLinkageDatas) {
        this.createLinkageDatas = createLinkageDatas;
    }

    public void setSourceDatas(DynamicObjectCollection sourceDatas) {
        this.sourceDatas = sourceDatas;
    }

    public Map<Long, Boolean> getAdjustIds() {
        return adjustIds;
    }

    /**
     * Once false is recorded for an id it stays false: put(5, false) then put(5, true) leaves
     * false, because a true input is replaced by the stored value, or by true if nothing is stored
     * yet.
     */
    public void putAdjustId(Long adjustId, Boolean createLinkageIsOk) {
        createLinkageIsOk = createLinkageIsOk ? adjustIds.getOrDefault(adjustId, true) : createLinkageIsOk;
        adjustIds.put(adjustId, createLinkageIsOk);
    }

    public boolean createLinkageIsOk(Long adjustId) {
        return adjustIds.getOrDefault(adjustId, true);
    }

    public boolean hasLinkageData() {
        return !createLinkageDatas.isEmpty() || (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0);
    }

    /**
     * The steps run inside PlatUtil.executeWithTX in this order. Old linkage entry rows are
     * deleted first, so the rows saved later by updateLinkageData are not caught by that delete.
     */
    public void saveLinkageData() {
        PlatUtil.executeWithTX(e -> {
            clearLinkageAdjustData();
            updateAdjustSourceAndLinkageHead();
            updateLinkageData();
            AdjustOperationHelper.clonePermClassFromSrcAdjust(modelId, sourceId2LinkageIdMap);
        });
    }

    /**
     * Deletes bcm_rptadjustdata rows whose adjust is one of the sources or one of their non-zero
     * linkage ids and whose entrysource is 2, 4 or 6, sparing the retained history rows by id. An
     * empty map deletes nothing.
     */
    private void clearLinkageAdjustData() {
        if (!sourceId2LinkageIdMap.isEmpty()) {
            List<Long> adjusts = sourceId2LinkageIdMap.values()
                    .stream()
                    .filter(linkageId -> linkageId != 0L)
                    .collect(Collectors.toList());
            adjusts.addAll(sourceId2LinkageIdMap.keySet());
            QFBuilder qfBuilder = new QFBuilder("adjust", "in", adjusts);
            qfBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
            if (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0) {
                qfBuilder.add("id", "not in",
                        Arrays.stream(retainHistoryLinkDatas)
                                .map(e -> e.getLong("id"))
                                .collect(Collectors.toList()));
            }
            DeleteServiceHelper.delete("bcm_rptadjustdata", qfBuilder.toArray());
        }
    }

    /**
     * The new head is built from the source and copies its status. It takes the preassigned
     * linkage id as its primary key and points back to the source through linkagelinksource.
     */
    private DynamicObject createLinkageHead(Long linkageId, DynamicObject sourceHeader) {
        DynamicObject newLinkAdjust = LinkageMappingServiceHelper.createNewLinkAdjust(sourceHeader);
        newLinkAdjust.set("status", sourceHeader.getString("status"));
        newLinkAdjust.set("id", linkageId);
        newLinkAdjust.set("linkagelinksource", sourceHeader.getLong("id"));
        return newLinkAdjust;
    }

    private void updateAdjustSourceAndLinkageHead() {
        DynamicObject[] sourceAdjusts =
                BusinessDataServiceHelper.load(sourceId2LinkageIdMap.keySet().toArray(),
                        EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        List<Long> needDeleteLinkageIds = new ArrayList<>(10);
        List<DynamicObject> needCreateLinkages = new ArrayList<>(10);
        String userId = RequestContext.get().getUserId();
        Date now = TimeServiceHelper.now();
        Set<Long> createdLinkageIds = new HashSet<>(16);
        Map<Long, DynamicObject> checkExistsHead = new HashMap<>(16);
        for (DynamicObject sourceAdjust : sourceAdjusts) {
            Long sourceId = sourceAdjust.getLong("id");
            Long linkageId = sourceAdjust.getLong("linkagelinksource");
            Long replaceLinkageId = sourceId2LinkageIdMap.get(sourceId);
            // Each source falls into one of three cases. If it has no success entry or is mapped
            // to 0, it loses its link and its old head, if any, is deleted. If its current link
            // already equals the mapped id, head existence is checked below. Otherwise a new head
            // is built, at most once per linkage id even when several sources map to it. For
            // example, sources 1 and 2 both mapped to 9 with old link 0 yield one head 9, built
            // from source 1.
            if (!adjustIds.containsKey(sourceId) || replaceLinkageId == 0L) {
                if (linkageId != 0L) {
                    needDeleteLinkageIds.add(linkageId);
                }
                replaceLinkageId = 0L;
            } else {
                if (linkageId.equals(replaceLinkageId)) {
                    checkExistsHead.put(linkageId, sourceAdjust);
                } else {
                    if (createdLinkageIds.add(replaceLinkageId)) {
                        needCreateLinkages.add(createLinkageHead(replaceLinkageId, sourceAdjust));
                    }
                }
            }
            // Every source is saved with the resolved link, which is 0 when the link was dropped,
            // and is stamped with the current user and time.
            sourceAdjust.set("linkagelinksource", replaceLinkageId);
            sourceAdjust.set("modifier", userId);
            sourceAdjust.set("modifytime", now);
        }
        List<DynamicObject> existLinkHeadDyns = new ArrayList<>(16);
        if (!checkExistsHead.isEmpty()) {
            // Heads that still exist are only stamped; ids whose head row is missing are recreated
            // from their source.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
                    new QFilter("id", "in", checkExistsHead.keySet()).toArray(), null, -1);
            for (Map.Entry<Long, DynamicObject> entry : checkExistsHead.entrySet()) {
                Long k = entry.getKey();
                DynamicObject v = entry.getValue();
                if (ids.contains(k)) {
                    v.set("modifier", userId);
                    v.set("modifytime", now);
                } else {
                    needCreateLinkages.add(createLinkageHead(k, v));
                }
            }
            if (!CollectionUtil.isEmpty(ids)) {
                // stamp modifier and modify time of the existing linkage heads directly in the table
                SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
                df.applyPattern("yyyy-MM-dd HH:mm:ss");
                List<String> updateParams = new ArrayList<>(5);
                updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
                updateParams.add("fmodifytime = " + String.format("{ts'%s'}", df.format(TimeServiceHelper.now())));
                String sql = "update t_bcm_rptadjust set " + String.join(",", updateParams) + " where fid in (%s)";
                // The ids returned by the primary-key query are deduplicated and joined into the
                // IN list of the update.
                String[] succids = ids.stream().map(Object::toString).distinct().toArray(String[]::new);
                DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
                // The entity cache is cleared before the heads are reloaded just below, so the
                // load is not served from cached copies taken before the direct table update.
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
            }
            existLinkHeadDyns.addAll(Arrays.asList(BusinessDataServiceHelper.load(checkExistsHead.keySet().toArray(),
                    EntityMetadataCache.getDataEntityType("bcm_rptadjust"))));
        }
        if (!needDeleteLinkageIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"),
                    needDeleteLinkageIds.toArray());
        }
        // Member entries are rebuilt before any save, so sources, new heads and existing heads are
        // all written with the rebuilt entries.
        rebuildAdjustCommembEntry(sourceAdjusts, needCreateLinkages, existLinkHeadDyns);
        SaveServiceHelper.save(sourceAdjusts);
        if (!existLinkHeadDyns.isEmpty()) {
            SaveServiceHelper.save(existLinkHeadDyns.toArray(new DynamicObject[0]));
        }
        if (!needCreateLinkages.isEmpty()) {
            SaveServiceHelper.save(needCreateLinkages.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Passes every head (sources, new and existing linkage heads) and every entry row (source rows
     * and new linkage rows) to a single rebuild call; retained history rows are not included.
     * sourceDatas must be non-null here.
     */
    private void rebuildAdjustCommembEntry(DynamicObject[] sourceAdjusts,
                                           List<DynamicObject> needCreateLinkages,
                                           List<DynamicObject> existLinkHeads) {
        List<DynamicObject> allHead = new ArrayList<>(16);
        allHead.addAll(Arrays.asList(sourceAdjusts));
        allHead.addAll(needCreateLinkages);
        allHead.addAll(existLinkHeads);
        List<DynamicObject> allEntries = new ArrayList<>(16);
        allEntries.addAll(sourceDatas);
        allEntries.addAll(createLinkageDatas);
        AdjustmentServiceHelper.rebuildAdjustCommembEntry(modelId, allHead, allEntries);
    }

    /**
     * Retained history rows are updated in place and new rows are saved. Both steps run after
     * clearLinkageAdjustData, whose delete excluded the retained ids.
     */
    private void updateLinkageData() {
        if (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0) {
            SaveServiceHelper.update(retainHistoryLinkDatas);
        }
        if (createLinkageDatas != null && !createLinkageDatas.isEmpty()) {
            SaveServiceHelper.save(createLinkageDatas.toArray(new DynamicObject[0]));
        }
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult op) {
        this.operationResult = op;
    }
}
