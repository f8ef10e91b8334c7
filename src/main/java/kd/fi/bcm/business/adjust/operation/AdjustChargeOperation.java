/*
 * Creates reversing entries from selected adjustments by reusing the copy flow of
 * AdjustCopyOperation into a target scenario, year and period. Before validation it places the
 * target year and period ids in the validator context and registers the permission,
 * dimension-member, not-null and charge checks. It also adds linkage-source entries to the data
 * being checked. Each new head is marked as a charge-against journal that points back to its
 * source. Every cloned entry row has its amounts negated so that it offsets the original.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustChargeCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 冲销
 */
public class AdjustChargeOperation extends AdjustCopyOperation {


    public AdjustChargeOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids){
        super(modelId, tarScene, tarYear, tarPeriod, pkids, true);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // tarYear and tarPeriod are objects held by the superclass; only their ids are placed in
        // the context, under the keys "tarYear" and "tarPeriod".
        e.getCtx().addUserObject("tarYear", tarYear.getLong("id"));
        e.getCtx().addUserObject("tarPeriod", tarPeriod.getLong("id"));

        e.addValidator(new AdjustCheckPermValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustChargeCheckValidator());
    }

    @Override
    public void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        // Insertion-ordered map of the selected adjustments by id, used to tell whether a linkage
        // source is itself among the selection.
        Map<Long, DynamicObject> adjustDyMap = new LinkedHashMap<>(adjustDys.size());
        adjustDys.forEach(adjustDy -> adjustDyMap.put(adjustDy.getLong("id"), adjustDy));

        Map<Long, Long> link2SrcMap = new HashMap<>(adjustDys.size());
        List<Long> srcAdjustIdList = new ArrayList<>(adjustDys.size());
        // link2SrcMap is keyed by the linkage source id and maps to the selected adjustment that
        // refers to it; if two selected adjustments share a source, the later one in list order is
        // kept. Only LINK-type adjustments whose source is outside the selection are queued for
        // loading.
        adjustDys.forEach(p-> {

            long linkSourceId = DynUtils.getBaseId(p, "linkagelinksource");
            boolean isLink = p.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.LINK.getValue();
            if (linkSourceId != 0) {
                link2SrcMap.put(linkSourceId, DynUtils.getBaseId(p, "id"));
                if (isLink && !adjustDyMap.containsKey(linkSourceId)) {
                    srcAdjustIdList.add(linkSourceId);
                }
            }

        });

        if(!link2SrcMap.isEmpty()) {
            srcAdjustIdList.removeAll(link2SrcMap.values());
            // The loaded source heads go into the superclass map src2DyMap, keyed by their own id.
            DynamicObject[] srcAdjustDys = BusinessDataServiceHelper.load(srcAdjustIdList.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType());
            Arrays.stream(srcAdjustDys).forEach(srcAdjustDy -> src2DyMap.put(srcAdjustDy.getLong("id"), srcAdjustDy));

            //查询联动来源分录下已审核的分录数据，按源分录归集
            DynamicObject[] linkEntries = BusinessDataServiceHelper.load("bcm_rptadjustdata", getQueryParam().getEntryFieldStr(),
                    new QFilter("adjust", "in", link2SrcMap.keySet())
                            .and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status())
                            .toArray());
            // Groups the audited source rows under the selected adjustment that links to them. For
            // example, if selected adjustment 10 has linkage source 5, the audited rows of 5 are
            // added to adjustDatas under key 10. If no mapping is found, the group key falls back
            // to 0.
            Map<Long, List<DynamicObject>> src2LinkEntries = Arrays.stream(linkEntries).collect(Collectors.groupingBy(p -> link2SrcMap.getOrDefault(DynUtils.getBaseId(p, "adjust"), 0L)));
            src2LinkEntries.forEach((srcId, entries) -> adjustDatas.computeIfAbsent(srcId, a -> Lists.newArrayList()).addAll(entries));
        }
    }


    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        // The extend field keeps the source adjustment id, and sourcetype CHARGE marks the new
        // entry as a reversal.
        newElim.set("journaltype", JournalTypeEnum.CHARGE_AGAINST.getKey());
        newElim.set("extend", adjustDy.getLong("id"));
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CHARGE.getValue());

        String[] strings = {adjustDy.getString("number"), adjustDy.getString("name"),
                adjustDy.getString("year.number"), adjustDy.getString("period.number")};

        // The description lists the source number, name, year number and period number, joined by
        // ", ", inside the localized "源分录信息" template.
        newElim.set("description", String.format(ResManager.loadKDString("源分录信息:%s", "AdjustChargeOperation_3", "fi-bcm-business", new Object[0]), String.join(", ", strings)));
    }

    @Override
    protected void dealEntryOtherProperities(DynamicObject entryClone) {
        // Negating every amount, including the pre-conversion ones, makes the clone cancel the
        // original; for example, debit 100 and credit 0 become debit -100 and credit 0.
        entryClone.set("debit", entryClone.getBigDecimal("debit").negate());
        entryClone.set("credit", entryClone.getBigDecimal("credit").negate());

        entryClone.set("summoney", entryClone.getBigDecimal("summoney").negate());
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").negate());
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").negate());
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").negate());
    }


    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHARGEOPERATION;
    }
}
