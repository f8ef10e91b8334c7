/*
 * Combines, for one org node, its ec and pc merge-status records, its conversion records, and a
 * map from merge-status record id to stage control records. The constructor does all the work
 * once. It derives the overall McStatus and the conversion flow code, then picks the ec and pc
 * stage lists by record id. It groups conversion stage records by lock stage, builds one
 * StageMcStatus per lock stage, and indexes the ec and pc stage records by lock stage id. The
 * getters return these stored collections directly, so caller changes show through.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.StageOpTypeEnum;

public class MergeData {
    IDNumberTreeNode orgNode;

    DynamicObject ecData;

    DynamicObject pcData;

    List<DynamicObject> allConvertData;

    McStatus mergeStatus;

    Map<Long, StageMcStatus> stageMergeStatusMap = new HashMap<>(16);
    Map<Long, DynamicObject> ecStageDataMap = new HashMap<>(16);
    Map<Long, DynamicObject> pcStageDataMap = new HashMap<>(16);
    Map<Long, List<DynamicObject>> stageAllConvertDataMap = new HashMap<>(16);
    List<DynamicObject> ecStageMergeDataList = new ArrayList<>(5);
    List<DynamicObject> pcStageMergeDataList = new ArrayList<>(5);

    /**
     * allConvertData, orgNode and stageMergeControlMap are dereferenced unconditionally, while
     * ecDyn and pcDyn may be null and fall back to defaults below.
     */
    public MergeData(DynamicObject ecDyn, DynamicObject pcDyn, List<DynamicObject> allConvertData,
                     IDNumberTreeNode orgNode, Map<Long, List<DynamicObject>> stageMergeControlMap) {
        this.orgNode = orgNode;
        this.ecData = ecDyn;
        this.pcData = pcDyn;
        this.allConvertData = allConvertData;

        String convertStatus = "";

        // convertStatus becomes "C" when any conversion record is submitted ("C") or is in
        // approval (APPR action with "B").
        boolean isAny = allConvertData.stream().anyMatch(o -> "C".equals(o.getString("flowstatus")) || (StageOpTypeEnum.APPR.getCode().equals(o.getString("flowtask.action")) && "B".equals(o.getString("flowstatus"))));
        if (isAny) {
            convertStatus = "C";
        } else {
            // This is reached only when no record is submitted or in approval, so the negated test
            // holds for every record and matches whenever the list is non-empty. One record with
            // any other flowstatus gives "B"; an empty list leaves "".
            isAny = allConvertData.stream().anyMatch(o -> !(StageOpTypeEnum.APPR.getCode().equals(o.getString("flowtask.action")) && "B".equals(o.getString("flowstatus"))));
            if (isAny) {
                convertStatus = "B";
            }
        }

        //管报计算状态: 上级为Entity时为A，否则取管报数据的计算状态，无管报数据时为B
        String pcStatus;
        if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
            pcStatus = "A";
        } else if (pcData != null) {
            pcStatus = pcData.getString("calculatestatus");
        } else {
            pcStatus = "B";
        }
        // Defaults for a missing ec record are "B" for merge, calculation and check, "" for
        // action, and null for flow and archive. For a missing pc record they are "" for action,
        // null for flow and "B" for check.
        this.mergeStatus = new McStatus(ecData == null ? "B" : ecData.getString("mergestatus"), ecData == null ? "B" : ecData.getString("calculatestatus"), pcStatus,
                ecData == null ? "" : ecData.getString("flowtask.action"),
                ecData == null ? null : ecData.getString("flowstatus"),
                pcData == null ? "" : pcData.getString("flowtask.action"),
                pcData == null ? null : pcData.getString("flowstatus"),
                convertStatus,
                ecData == null ? null : ecData.getString("archivestatus"),
                ecData == null ? "B" : ecData.getString("chkstatus"),
                pcData == null ? "B" : pcData.getString("chkstatus"));

        if (ecData != null) {
            // When ecData is null the field keeps its initial empty list. When ecData has no stage
            // controls, a new empty list is used, so the field is never null.
            ecStageMergeDataList = stageMergeControlMap.getOrDefault(ecData.getLong("id"), new ArrayList<>(5));
        }
        if (pcData != null) {
            pcStageMergeDataList = stageMergeControlMap.getOrDefault(pcData.getLong("id"), new ArrayList<>(5));
        }

        // This must run before buildStageMergeStatus, which reads the grouped conversion data to
        // set each stage's conversion flag.
        this.stageAllConvertDataMap = buildStageAllConvertDataMap(allConvertData, stageMergeControlMap);
        this.stageMergeStatusMap = buildStageMergeStatus(ecData, pcData, stageMergeControlMap, stageAllConvertDataMap);
        // When two records share a lockstage.id, the merge function keeps the first in list order.
        // For example, two stage-7 records leave only the earlier one under key 7.
        this.ecStageDataMap = ecStageMergeDataList.stream().collect(Collectors.toMap(e -> e.getLong("lockstage.id"), v -> v, (v1, v2) -> v1));
        this.pcStageDataMap = pcStageMergeDataList.stream().collect(Collectors.toMap(e -> e.getLong("lockstage.id"), v -> v, (v1, v2) -> v1));
    }

    /**
     * 构造一个根据阶段存储转换状态的map
     */
    private Map<Long, List<DynamicObject>> buildStageAllConvertDataMap(List<DynamicObject> allConvertData, Map<Long, List<DynamicObject>> stageMergeControlMap) {
        // For every conversion record, this finds its stage controls by the record's id, groups
        // them by lockstage.id, and appends each group to that stage's list. Conversion records 1
        // and 2 each holding a stage-7 control therefore end up together under key 7.
        Map<Long, List<DynamicObject>> returnDataMap = new HashMap<>(16);
        for (DynamicObject convertRecord : allConvertData) {
            long mergeStatusId = convertRecord.getLong("id");
            List<DynamicObject> stageControlList = stageMergeControlMap.getOrDefault(mergeStatusId, new ArrayList<>());
            Map<Long, List<DynamicObject>> stageDataMap = stageControlList.stream().collect(Collectors.groupingBy(m -> m.getLong("lockstage.id")));
            for (Map.Entry<Long, List<DynamicObject>> entry : stageDataMap.entrySet()) {
                long lockStageId = entry.getKey();
                List<DynamicObject> tmpList = returnDataMap.getOrDefault(lockStageId, new ArrayList<>());
                tmpList.addAll(entry.getValue());
                returnDataMap.put(lockStageId, tmpList);
            }
        }
        return returnDataMap;
    }


    /**
     * 以阶段分组构建合并状态
     */
    private Map<Long, StageMcStatus> buildStageMergeStatus(DynamicObject ecData, DynamicObject pcData, Map<Long, List<DynamicObject>> stageMergeControlMap, Map<Long, List<DynamicObject>> stageAllConvertDataMap) {

        Map<Long, StageMcStatus> stageMcStatusMap = new HashMap<>(16);
        // An empty control map returns at once, so no StageMcStatus is created and no conversion
        // flag is set.
        if (stageMergeControlMap.isEmpty()) {
            return stageMcStatusMap;
        }

        if (ecData != null) {
            long ecMergeStatusId = ecData.getLong("id");
            // Ids of 0 or below are skipped, as are records with no entry in the control map.
            if (ecMergeStatusId > 0) {
                List<DynamicObject> stageControlList = stageMergeControlMap.getOrDefault(ecMergeStatusId, new ArrayList<>());
                for (DynamicObject stageControl : stageControlList) {
                    long lockStageId = stageControl.getLong("lockstage.id");
                    String lockStageNumber = stageControl.getString("lockstage.number");

                    // Stages are looked up before being created, so ec and pc controls for the
                    // same lock stage end up in one shared StageMcStatus.
                    StageMcStatus stageMcStatus = stageMcStatusMap.get(lockStageId);
                    if (stageMcStatus == null) {
                        stageMcStatus = new StageMcStatus(lockStageId);
                    }
                    String ecStageFlow = stageControl.getString("flowstatus");


                    stageMcStatus.setStageNumber(lockStageNumber);
                    stageMcStatus.setEcAction(stageControl.getString("flowtask.action"));
                    stageMcStatus.setEcFlowStatus(ecStageFlow);
                    stageMcStatus.setEcFlowTaskId(stageControl.getLong("flowtask.id"));
                    stageMcStatusMap.put(lockStageId, stageMcStatus);
                }
            }

        }

        if (pcData != null) {
            long pcMergeStatusId = pcData.getLong("id");
            if (pcMergeStatusId > 0) {
                List<DynamicObject> stageControlList = stageMergeControlMap.getOrDefault(pcMergeStatusId, new ArrayList<>());
                for (DynamicObject stageControl : stageControlList) {
                    long lockStageId = stageControl.getLong("lockstage.id");
                    String lockStageNumber = stageControl.getString("lockstage.number");

                    // The pc pass runs after the ec pass and reuses its entries. For a stage
                    // present in both, the pc record's lockstage.number overwrites the one set by
                    // ec.
                    StageMcStatus stageMcStatus = stageMcStatusMap.get(lockStageId);
                    if (stageMcStatus == null) {
                        stageMcStatus = new StageMcStatus(lockStageId);
                    }
                    String pcStageFlow = stageControl.getString("flowstatus");


                    stageMcStatus.setStageNumber(lockStageNumber);
                    stageMcStatus.setPcAction(stageControl.getString("flowtask.action"));
                    stageMcStatus.setPcFlowStatus(pcStageFlow);
                    stageMcStatus.setPcFlowTaskId(stageControl.getLong("flowtask.id"));
                    stageMcStatusMap.put(lockStageId, stageMcStatus);
                }
            }
        }

        // Only stages already created from ec or pc controls receive the flag. A stage found only
        // in conversion data gets no entry, and when no conversion data exists the flag keeps its
        // default false.
        if (!stageAllConvertDataMap.isEmpty()) {
            for (Map.Entry<Long, StageMcStatus> entry : stageMcStatusMap.entrySet()) {
                Long lockStageId = entry.getKey();
                StageMcStatus stageMcStatus = entry.getValue();
                List<DynamicObject> convertDataList = stageAllConvertDataMap.getOrDefault(lockStageId, new ArrayList<>(10));

                // This is the same submitted-or-in-approval rule as the overall conversion code in
                // the constructor, limited to the conversion controls of this one lock stage.
                boolean isAny = convertDataList.stream().anyMatch(o -> "C".equals(o.getString("flowstatus"))
                        || (StageOpTypeEnum.APPR.getCode().equals(o.getString("flowtask.action")) && "B".equals(o.getString("flowstatus"))));
                stageMcStatus.setExistOneConvertSubmit(isAny);
            }
        }

        return stageMcStatusMap;
    }


    public DynamicObject getEcData() {
        return ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    /**
     * The internal list is returned as is, so changes made by a caller alter this object's state.
     */
    public List<DynamicObject> getAllConvertData() {
        return allConvertData;
    }

    public Map<Long, StageMcStatus> getStageMergeStatusMap() {
        return stageMergeStatusMap;
    }

    public Map<Long, DynamicObject> getEcStageDataMap() {
        return ecStageDataMap;
    }

    public Map<Long, DynamicObject> getPcStageDataMap() {
        return pcStageDataMap;
    }

    public Map<Long, List<DynamicObject>> getStageAllConvertDataMap() {
        return stageAllConvertDataMap;
    }

    public McStatus getMergeStatus() {
        return mergeStatus;
    }

    public IDNumberTreeNode getOrgNode() {
        return orgNode;
    }

    public List<DynamicObject> getEcStageMergeDataList() {
        return ecStageMergeDataList;
    }

    public List<DynamicObject> getPcStageMergeDataList() {
        return pcStageMergeDataList;
    }


}
