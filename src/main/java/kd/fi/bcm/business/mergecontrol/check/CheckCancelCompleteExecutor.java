/*
 * Reverses the check-complete step. It reuses the parent's init and org scope, accepts orgs whose
 * check status is not "B", and writes "B" back to their EC merge data in one transactional update.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.common.model.ResultBox;

public class CheckCancelCompleteExecutor extends CheckCompleteExecutor {

	@Override
	public ResultBox check() {
		ResultBox result = ResultBox.of();
		if (needOrgList.isEmpty()) {
			result.add(MergeMessage.EMPTY_DATA.getText());
			return result;
		}
		// 主体编码去重
		Set<String> dealOrgNumber = new HashSet<>(needOrgList.size());
		for (DynamicObject org : needOrgList) {
			long orgId = org.getLong("id");
			String orgNumber = org.getString("number");
			if (!dealOrgNumber.add(orgNumber)) {
				continue;
			}
			// CM012开启，检查数据状态=开启
			if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
				result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
				continue;
			}
			MergeData mergeData = mcStatusMap.get(orgId);
			McStatus mcStatus = mergeData.getMergeStatus();
			DynamicObject ecData = mergeData.getEcData();
			if (mcStatus.getFlow().isFlowSubmit()) {
				result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
				continue;
			}
			// Orgs already at "B" are rejected, mirroring the parent's rejection of "C"; the CM012
			// period test and the submitted-flow test stay as in the parent.
			if ("B".equals(ecData.getString("checkstatus"))) {
				result.addError(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
				continue;
			}
			checkedList.add(org);
		}
		return result;
	}
	
	@Override
	public ResultBox submit() {
		ResultBox result = ResultBox.of();
		List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
		for (DynamicObject dyn : checkedList) {
			long memberId = dyn.getLong("id");
			MergeData mergeData = mcStatusMap.get(memberId);
			DynamicObject mcData = mergeData.getEcData();
			// 更新勾稽状态为预制
			mcData.set("checkstatus", "B");
			mcList.add(mcData);
		}
		try (TXHandle tx = TX.required()) {
			try {
				OperateOption op = OperateOption.create();
				op.setVariableValue("updateModifyDate", "false");
				// Runs inside TX.required(), so a failure marks the whole batch for rollback; the
				// exception text is returned as an error rather than thrown.
				SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
			} catch (Exception e) {
				tx.markRollback();
				result.addError(e.toString());
			}
		}
		return result;
	}

}
