/*
 * Marks the check step complete for a set of consolidation units. doSubmit runs init, check and
 * submit in that order, and they share state through fields. init fills needOrgList, mcStatusMap,
 * periodStatusOpenOrgNumbers and OPEN_CM012. check copies eligible orgs into checkedList, and
 * submit sets checkstatus "C" on each one's EC merge data and saves them all in one transaction.
 * Subclasses override check and submit to change the rule and the written value while reusing
 * init.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 合并单元，勾稽完成检查
 *
 */
public class CheckCompleteExecutor implements IMergeExecutor {

	// 服务
	protected MergeControlService mergeService = MergeControlService.getInstance();
	// 上下文
	protected McContext ctx;
	// 选择合并单元id
	private Set<Long> orgIds = new HashSet<>();
	// 选择合并单元编码
	private Set<String> orgNumbers = new HashSet<>();
	// 余额表合并实体
	protected Map<Long, MergeData> mcStatusMap = new HashMap<>();
	// 变更合并范围
	protected List<DynamicObject> needOrgList = new ArrayList<>();
	// 应该进入proc的成员
	protected List<DynamicObject> checkedList = new ArrayList<>();
	// 数据状态配置开关
	protected boolean OPEN_CM012 = false;
	// 有效期数据状态开启的合并单元
	protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>();

	/**
	 * submit runs even when check reported errors, but it only touches orgs that check accepted;
	 * the returned box holds submit's messages with check's appended.
	 */
	@Override
	public ResultBox doSubmit(McContext mcContext) {
		this.ctx = mcContext;
		this.init();
		ResultBox check = this.check();
		ResultBox result = this.submit();
		result.append(check);
		return result;
	}

	public void init() {
		// 参数
		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long fyId = ctx.getFyId();
		long periodId = ctx.getPeriodId();
		Map<String, Object> dataMap = ctx.getDataMap();
		// The value is unboxed into a boolean parameter below, so dataMap must hold a Boolean
		// under "includeChildren"; a missing key throws NullPointerException.
		Boolean includeAllChildren = (Boolean) dataMap.get("includeChildren");

		Collection<SimpleItem> orgList = this.ctx.getOrgList();
		List<Long> selectOrgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());

		// 1.获取选择合并单元范围
		this.needOrgList = this.getOrgListByScope(modelId, selectOrgIds, includeAllChildren);
		// 合并关系
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId,
				this.ctx.getFyNum(), periodId);
		// orgIds and orgNumbers below are derived after this call, from whatever needOrgList holds
		// by then.
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, needOrgList);
		// 获取合并单元ID和编码
		this.orgIds = this.needOrgList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		this.orgNumbers = this.needOrgList.stream().map(e -> e.getString("number")).collect(Collectors.toSet());

		// 4.获取合并实体数据
		// 初始化合并数据
		MergeStatusService.getInstance().batchInitMcData(modelId, scenarioId, fyId, periodId, this.orgIds);
		// 获取最新状态
		this.mcStatusMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId,
				this.orgIds);

		// 5.配置开启数据状态
		periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, fyId,
				periodId, "datastatus");

		// 6.配置开关：CM012-主体期间数据状态为开时才允许操作数据
		OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");

	}

	/**
	 * An empty scope returns one plain message, not an error. An org reaches checkedList only if
	 * it passes, in order, the CM012 open-period test, the not-yet-submitted flow test and the
	 * not-already-"C" test. The first failing test adds its message and skips the org. Example:
	 * two rows numbered "A", CM012 off, flow not submitted, checkstatus "B": the first is added,
	 * the second is skipped as a duplicate.
	 */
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
			// Set.add returns false for a number already seen, so rows sharing a number are
			// checked once.
			if (!dealOrgNumber.add(orgNumber)) {
				continue;
			}
			// CM012开启，检查数据状态=开启
			if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
				result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
				continue;
			}
			// Relies on init having loaded an entry for every org id in scope.
			MergeData mergeData = mcStatusMap.get(orgId);
			McStatus mcStatus = mergeData.getMergeStatus();
			DynamicObject ecData = mergeData.getEcData();
			if (mcStatus.getFlow().isFlowSubmit()) {
				result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
				continue;
			}
			if ("C".equals(ecData.getString("checkstatus"))) {
				result.addError(String.format(MergeMessage.HAS_CHECKED.getText(), orgNumber));
				continue;
			}
			checkedList.add(org);
		}
		return result;
	}
	
	public ResultBox submit() {
		ResultBox result = ResultBox.of();
		List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
		for (DynamicObject dyn : checkedList) {
			long memberId = dyn.getLong("id");
			MergeData mergeData = mcStatusMap.get(memberId);
			DynamicObject mcData = mergeData.getEcData();
			// 更新勾稽状态为完成
			mcData.set("checkstatus", "C");
			mcList.add(mcData);
		}
		try (TXHandle tx = TX.required()) {
			try {
				OperateOption op = OperateOption.create();
				// Saves with updateModifyDate set to "false"; an empty checkedList saves an empty
				// array.
				op.setVariableValue("updateModifyDate", "false");
				SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
			} catch (Exception e) {
				// The exception becomes an error message, and the transaction is marked so the
				// batch rolls back as a whole.
				tx.markRollback();
				result.addError(e.toString());
			}
		}
		return result;
	}

	/**
	 * 获取合并范围
	 * 
	 * @param orgIds             维度成员
	 * @param includeAllChildren 包含子节点
	 * @return 单元成员
	 */
	private DynamicObjectCollection getOrgListByScope(long modelId, List<Long> orgIds, boolean includeAllChildren) {
		
		Set<Long> scopeOrgIds = new HashSet<>(orgIds.size());
		// With the flag, each selected id whose node has a positive id contributes itself plus, if
		// it is not a leaf, every id from getAllChildrenIds; ids resolving to a non-positive node
		// id are dropped. Example: parent P with leaf children C1 and C2 gives {P, C1, C2}.
		// Without the flag the ids are used as given, with no lookup.
		if (includeAllChildren) {
			orgIds.forEach(orgId -> {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
				if (orgNode.getId() > 0) {
					if (orgNode.isLeaf()) {
						scopeOrgIds.add(orgId);
					} else {
						scopeOrgIds.add(orgId);
						scopeOrgIds.addAll(orgNode.getAllChildrenIds());
					}
				}
			});
		} else {
			scopeOrgIds.addAll(orgIds);
		}

		// Keeps members of this model that are in scope, have isexchangerate "0" and pass the
		// entity dimension's read-or-write permission filter; rows come back ordered by level,
		// then dseq.
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("id", "in", scopeOrgIds);
		filter.and("isexchangerate", "=", "0");
		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		filter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId,
				"bcm_entitymembertree", "id"));
		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", filter.toArray(),
				"level,dseq");
	}

}
