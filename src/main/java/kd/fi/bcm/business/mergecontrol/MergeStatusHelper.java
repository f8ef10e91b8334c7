/*
 * Static façade over the singleton MergeStatusService for reading and updating the merge-control
 * status of organisations in a model, scenario, year and period. Reads fetch MergeData from the
 * service and keep only its McStatus, one per org or per key. The check-status updates first
 * resolve the org id to its entity tree node. They skip the call when that node is
 * NotFoundTreeNode, and otherwise pass the node's number and a one-letter code to the service.
 * getMergeControlStatus builds a MergeControlStatus from the EC or PC control record, chosen by
 * currency, plus the flow status of each lock stage.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class MergeStatusHelper {
	/**
	 * Only static members are used; the throwing constructor blocks instantiation, reflection
	 * included.
	 */
	private MergeStatusHelper() {
		throw new IllegalStateException("Illegal Class Constructor");
	}
	
	/**
	 * Taken once at class load; the helpers below delegate to this instance.
	 */
	private static final MergeStatusService msService = MergeStatusService.getInstance();
	
	/**
	 * No currency is passed, so which currency record backs the status is decided by getMergeData.
	 */
	public static McStatus getMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId){
		return msService.getMergeData(modelId, scenarioId, yearId, periodId, orgId).getMergeStatus();
	}
	
	public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber){
		return msService.getMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber).getMergeStatus();
	}

	/**
	 * Non-manual variant: forwards isManual=false and a null currency number.
	 */
	public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds){
		return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, false, null);
	}
	
	/**
	 * Same lookup with isManual=true and the given PC currency number.
	 */
	public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String pcCurrency){
			return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, true, pcCurrency);
	}
	
	/**
	 * Converts the service's org-id-to-MergeData map into org-id-to-McStatus; orgs the service
	 * leaves out are absent here, and an empty service result gives an empty map.
	 */
	private static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, boolean isManual, String currencyNumber) {
		Map<Long, MergeData> mcDataMap = msService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, isManual, currencyNumber);
		Map<Long, McStatus> mcMap = new HashMap<>(mcDataMap.size());
		for (Map.Entry<Long, MergeData> entry : mcDataMap.entrySet()) {
			mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
		}
		return mcMap;
	}
	
	/**
	 * Same conversion across several scenarios, years and periods; the String keys are passed
	 * through exactly as batchGetMcData4Periods builds them.
	 */
	public static Map<String, McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds){
		Map<String, MergeData> mcDataMap = msService.batchGetMcData4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
		Map<String, McStatus> mcMap = new HashMap<>(mcDataMap.size());
		for (Map.Entry<String, MergeData> entry : mcDataMap.entrySet()) {
			mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
		}
		return mcMap;
	}
	
	public static void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String orgNumber, String currencyNumber){
		msService.updateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId, orgNumber, currencyNumber);
	}
	
	/**
	 * Delegates to the service's batchUpdateMergeStatus, keyed by org ids rather than numbers.
	 */
	public static void batchUpdateCalcStatus(Long modelId, Long scenarioId, Long fyId, Long periodId, Collection<Long> orgIds){
		msService.batchUpdateMergeStatus(modelId, scenarioId, fyId, periodId, orgIds);
	}
	
	/**
	 * Number-based batch variant: orgs are given by number, all with one currency number.
	 */
	public static void batchUpdateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String currencyNum, Collection<String> orgNumbers){
		msService.batchUpdateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId, currencyNum, orgNumbers);
	}
	
	public static void updateChkStatusProcessing(Long modelId, Long scenarioId, Long fyId, Long periodId,
			Long orgId, String currencyNumber){
		// The service update is keyed by org number, so the id is resolved through the member
		// cache first; an unknown id makes the whole call a no-op.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
    	if (orgNode != IDNumberTreeNode.NotFoundTreeNode){
    		// getOrInitMcData is called before writing "Z"; the "C", "U" and "B" variants below
    		// skip it and call updateChkStatus alone.
    		MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, currencyNumber);
    		msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "Z");
    	}

	}
	
	public static void updateChkStatusSuccess(Long modelId, Long scenarioId, Long fyId, Long periodId,
			Long orgId, String currencyNumber){
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
    	if (orgNode != IDNumberTreeNode.NotFoundTreeNode){
    		// Writes "C"; an unknown org id skips the update without any error.
    		msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "C");
    	}

	}
	
	public static void updateChkStatusFail(Long modelId, Long scenarioId, Long fyId, Long periodId,
			Long orgId, String currencyNumber){
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
    	if (orgNode != IDNumberTreeNode.NotFoundTreeNode){
    		// Same shape, writing "U".
    		msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "U");
    	}
	}
	
	public static void updateChkStatusNeedChk(Long modelId, Long scenarioId, Long fyId, Long periodId,
			Long orgId, String currencyNumber){
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
    	if (orgNode != IDNumberTreeNode.NotFoundTreeNode){
    		// Same shape, writing "B".
    		msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "B");
    	}
	}
	
	/**
	 * get MergeControlStatus
	 *
	 * @param orgId    orgId
	 * @param scenarioId scenarioId
	 * @param yearId     yearId
	 * @param periodId   periodId
	 * @return MergeControlStatus
	 */
	public static MergeControlStatus getMergeControlStatus(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, String currencyNumber) {
		MergeControlStatus mergeControlStatus = new MergeControlStatus();
		IDNumberTreeNode orgTreeNode  = MemberReader.findEntityMemberById(modelId, orgId);
		// The "Entity" root number and an unknown org both return buildDefault without reading any
		// merge data.
		if ("Entity".equals(orgTreeNode.getNumber())||IDNumberTreeNode.NotFoundTreeNode==orgTreeNode){
			return mergeControlStatus.buildDefault();
		}
		MergeData mergeData = msService.getMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber);
		DynamicObject mergeControlData;
		List<DynamicObject> stageMergeDataList;
		// currencyNumber must be non-null. When it equals the org's own currency the EC control
		// record and EC stage list are used, otherwise the PC pair; e.g. org currency CNY with
		// currencyNumber USD reads PC data.
		if(currencyNumber.equals(orgTreeNode.getCurrency())) {
			mergeControlData = mergeData.getEcData();
			stageMergeDataList = mergeData.getEcStageMergeDataList();
		}else {
			mergeControlData = mergeData.getPcData();
			stageMergeDataList = mergeData.getPcStageMergeDataList();
		}
		// Archive status always comes from the EC record, whichever branch was chosen above, and
		// is "B" when there is no EC record.
		mergeControlStatus.setArchive(mergeData.getEcData()==null?"B":mergeData.getEcData().getString("archivestatus"));
		// A missing control record gives action "", flow task id 0 and org status "B".
		mergeControlStatus.setAction(mergeControlData ==null?"":mergeControlData.getString("flowtask.action"));
		mergeControlStatus.setFlowTaskId(mergeControlData ==null?0L: mergeControlData.getLong("flowtask.id"));
		mergeControlStatus.setOrgMergeStatus(mergeControlData ==null?"B" : mergeControlData.getString("flowstatus"));
		Map<String,String> stageMergeNumberMapForNumber = new HashMap<>(16);
		Map<Long,String> stageMergeNumberMapForId = new HashMap<>(16);
		// stageMergeDataList must not be null. Each stage record is indexed by both lock-stage
		// number and lock-stage id; a later record for the same stage overwrites the earlier one.
		for (DynamicObject record :stageMergeDataList) {
			stageMergeNumberMapForNumber.put(record.getString("lockstage.number"),record.getString("flowstatus"));
			stageMergeNumberMapForId.put(record.getLong("lockstage.id"), record.getString("flowstatus"));
		}
		mergeControlStatus.setStageMergeStatusMapForId(stageMergeNumberMapForId);
		mergeControlStatus.setStageMergeStatusMapForNumber(stageMergeNumberMapForNumber);
		return mergeControlStatus;
	}
	
	
	
}
