/*
 * Each head that passes the validators is cloned with its rows by dealAdjustDatas into lists kept
 * until afterExcute. afterExcute numbers all the clones, saves them in one checked save in the
 * target version and maps each outcome back to its source. Sources are reported by their numbers
 * from before the operation. Permission classes and attachments are copied only for sources whose
 * copy was saved. createRecordParam points the validators at the target version, not the source
 * one.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Copies entries to a target scenario, year and period: each head with its rows becomes a new
 * temp-saved head (numbered by the code rule) in the target, saved through the checks of
 * {@link AdjustOperationHelper#saveDataWithCheck}; a source entry succeeds when its copy is saved.
 * Subclasses set what differs on the copies. The copies take the sources' permission classes and,
 * when asked, their attachments (also those of the link sources in {@link #src2DyMap}).
 */
public abstract class AdjustCopyOperation extends AbstractAdjustOperation {

    /**
     * Target members are loaded once in the constructor; their ids are written on every copied
     * head and row, and they name the version used by the validators and by the save.
     */
    protected final DynamicObject tarScene;
    protected final DynamicObject tarYear;
    protected final DynamicObject tarPeriod;
    /** Link-source heads loaded for the copied entries, by id. */
    protected final Map<Long, DynamicObject> src2DyMap = new HashMap<>(16);
    private final boolean copyAttachment;
    /**
     * Copies collected across dealAdjustDatas calls and saved together in afterExcute; newDatas
     * holds each copy's rows under the copy's id.
     */
    private final List<DynamicObject> newHeads = new ArrayList<>(16);
    private final Map<Long, List<DynamicObject>> newDatas = new HashMap<>(16);
    /**
     * Maps each source id to its copy in the order the heads were handled, so results are reported
     * in that order; src2LinkSource keeps each source's linkagelinksource for the attachment step.
     */
    private final Map<Long, DynamicObject> src2NewHead = new LinkedHashMap<>(16);
    private final Map<Long, Long> src2LinkSource = new HashMap<>(16);

    protected AdjustCopyOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids, boolean copyAttachment) {
        super(modelId, pkids);
        this.tarScene = BusinessDataServiceHelper.loadSingle(tarScene, "bcm_scenemembertree");
        this.tarYear = BusinessDataServiceHelper.loadSingle(tarYear, "bcm_fymembertree");
        this.tarPeriod = BusinessDataServiceHelper.loadSingle(tarPeriod, "bcm_periodmembertree");
        this.copyAttachment = copyAttachment;
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // A head that fails the permission check is left out of the copy, while the member and
        // non-empty checks are registered through the warning-only path.
        e.addValidator(new AdjustCheckPermValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
    }

    @Override
    public void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
    }

    @Override
    protected void beforeExcute() {
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas) {
        // The copy's id is read at once below to link its rows and key the maps, before anything
        // is saved.
        DynamicObject newElim = AdjustOperationHelper.copyDynamicObject(adjust, true);
        LoadDynamicModel newModel = new LoadDynamicModel("AdjustCopyOperation", newElim);
        AdjustOperationHelper.resetElim(newModel, false);
        newElim.set("scenario", tarScene.getLong("id"));
        newElim.set("year", tarYear.getLong("id"));
        newElim.set("period", tarPeriod.getLong("id"));
        // Runs after the target scenario, year and period are set on the copy, so it works on the
        // copy in its new version; resetElim runs before they are set.
        AdjustOperationHelper.resetElimCommonEntries(newModel);
        // The subclass hook sees both the source and the copy after the shared resets, so those
        // resets cannot overwrite what it sets.
        dealElimOtherProperities(adjust, newElim);

        List<DynamicObject> rows = new ArrayList<>(adjustDatas.size());
        for (DynamicObject data : adjustDatas) {
            DynamicObject entryClone = AdjustOperationHelper.copyDynamicObject(data, false);
            // Each row is pointed at the new head and the target version; nothing is saved here.
            entryClone.set("adjust", newElim.getLong("id"));
            entryClone.set("scenario", tarScene.getLong("id"));
            entryClone.set("year", tarYear.getLong("id"));
            entryClone.set("period", tarPeriod.getLong("id"));
            dealEntryOtherProperities(entryClone);
            rows.add(entryClone);
        }
        newHeads.add(newElim);
        newDatas.put(newElim.getLong("id"), rows);
        src2NewHead.put(adjust.getLong("id"), newElim);
        // Kept for the attachment step, which can also copy the link source's attachments onto
        // this copy.
        src2LinkSource.put(adjust.getLong("id"), adjust.getLong("linkagelinksource"));
    }

    @Override
    protected void afterExcute() {
        // No head survived validation, or none was loaded, so nothing is numbered or saved.
        if (newHeads.isEmpty()) {
            return;
        }
        // All copies are numbered together before the save, so the save sees their numbers.
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", newHeads);
        AdjustOperationContext tarCtx = new AdjustOperationContext(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"), tarPeriod.getLong("id"));
        Map<Long, String> srcNumbers = new HashMap<>(src2NewHead.size());
        // These are the source numbers as loaded before the operation; they prefix the error
        // messages of failed sources.
        srcNumbers.putAll(getAdjustNumbers());
        OperationResult saveResult = AdjustOperationHelper.saveDataWithCheck(tarCtx, newHeads, newDatas);
        // Save errors are grouped by the copy's id, with several messages joined by ';'. Errors
        // without a pk fall back to the overall message below.
        Map<Long, String> errors = saveResult.getAllErrorInfo().stream().filter(info -> info.getPkValue() != null)
                .collect(Collectors.groupingBy(info -> LongUtil.toLong(info.getPkValue()), Collectors.mapping(OperateErrorInfo::getMessage, Collectors.joining(";"))));
        Map<Long, Long> src2tar = new LinkedHashMap<>(src2NewHead.size());
        // The base class cleared the success list after validation, so a source counts as a
        // success only here, when its copy's id is among the save's successes. Otherwise the
        // source gets the copy's errors; for example, source 11 whose copy 91 failed is reported
        // with the messages under 91.
        src2NewHead.forEach((src, head) -> {
            long tarId = head.getLong("id");
            if (saveResult.getSuccessPkIds().contains(tarId)) {
                src2tar.put(src, tarId);
                addSuccessOper(src);
            } else {
                addErrorOper(srcNumbers.get(src), src, errors.getOrDefault(tarId, saveResult.getMessage()));
            }
        });
        // When no copy was saved, neither permission classes nor attachments are copied.
        if (src2tar.isEmpty()) {
            return;
        }
        AdjustOperationHelper.clonePermClassFromSrcAdjust(getModelId(), src2tar);
        if (copyAttachment) {
            // The map starts as source to copy and adds each loaded link source to the same copy.
            // For example, source 11 copied to 91, with link source 5 in src2DyMap, adds 5→91.
            // putIfAbsent keeps 5's own copy if 5 was itself copied.
            Map<Long, Long> attachments = new LinkedHashMap<>(src2tar);
            src2tar.forEach((src, tar) -> {
                long linkSource = src2LinkSource.getOrDefault(src, 0L);
                if (src2DyMap.containsKey(linkSource)) {
                    attachments.putIfAbsent(linkSource, tar);
                }
            });
            AdjustAttachmentHelper.copyAttachment(attachments);
        }
    }

    /** Sets what differs on the copy of a head; nothing by default. */
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
    }

    /** Sets what differs on the copy of a row; nothing by default. */
    protected void dealEntryOtherProperities(DynamicObject entryClone) {
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>(8);
        param.put("model", getModelId());
        param.put("scenario", tarScene.getLong("id"));
        param.put("year", tarYear.getLong("id"));
        param.put("period", tarPeriod.getLong("id"));
        return param;
    }
}
