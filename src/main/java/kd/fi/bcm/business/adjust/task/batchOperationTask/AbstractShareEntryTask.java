/*
 * Copies ("shares") adjustment documents from their source organisation up to a common parent
 * organisation, and keeps the two-way links between source and copy in the t_bcm_adjustshareentry
 * table. beforeValidatorData caches links that already exist, and beforeDispose builds the
 * currency converters for the context's model, scenario, year and period. resolveCommonParentNode
 * then groups entries by parent node, and shareEntry clones a header and its entries for each
 * parent. prepareInsertShareRelation queues link rows, which batchUpdateNewShareRelation writes;
 * batchDeleteOldShareRelation removes earlier copies and updateAllShareOrg rebuilds each source's
 * list of share organisations. beforeDispose must run before a multi-currency share, because that
 * path uses the converters it creates.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/*
 * 共享分录公共方法
 */
abstract class AbstractShareEntryTask extends AbstractBatchOperationTask {

	/**
	 * Built on first use by getTarValidator and reused after that, so onTarAddValidators registers
	 * its validators only once.
	 */
	private AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> tarValidator;// 校验器

	// 共享分录缓存
	private Table<Long, String, Long> oldShareEntryTable; // 共享调整前查询已存在的数据

	// 转换器
	private AdjustConvertService adjConvert;
	private AdjustRateDiffCreateService rateDiffCreator;
	/**
	 * Queued link rows, each in the column order of the insert in batchUpdateNewShareRelation: new
	 * entry id, FID, FSHAREORGID, FSHAREADJUSTID.
	 */
	private List<Object[]> insertRelationParamList = new ArrayList<>();

	@Override
	void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
		super.beforeValidatorData(adjustDys, adjustDatas);
		// Runs after the parent's preparation and before validation, so searchOldRelationId can
		// see earlier copies while this batch is being handled.
		oldShareEntryTable = findOldShareEntryIds(adjustDys);
	}

	@Override
	protected void beforeDispose() {
		super.beforeDispose();
		// Both services are scoped to the current context's model, scenario, year and period;
		// shareMultiEntry uses them, so it fails if this method has not run first.
		adjConvert = new AdjustConvertService(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(),
				_ctx().getPeriodId());
		rateDiffCreator = new AdjustRateDiffCreateService(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(),
				_ctx().getPeriodId());
		rateDiffCreator.setFromDataBase(true);
	}

	@Override
	void onAddValidators(AdjustValidatorExecute validator) {
		super.onAddValidators(validator);
	}

	/**
	 * Empty hook that subclasses override to register validators for the target header/entry
	 * pairs; getTarValidator calls it once.
	 */
	protected void onTarAddValidators(AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> tarValidator) {
	}

	/**
	 * 共享分录处理，返回克隆出的调整单据及其分录
	 */
	protected Pair<DynamicObject, List<DynamicObject>> shareEntry(DynamicObject adjust, List<DynamicObject> adjustDatas,
			IDNumberTreeNode comParentNode) {
		// Returns null when there is no usable parent or no entries; groups that
		// resolveCommonParentNode filed under NotFoundTreeNode end here, so callers must handle
		// null.
		if (null == comParentNode || comParentNode == IDNumberTreeNode.NotFoundTreeNode
				|| CollectionUtil.isEmpty(adjustDatas)) {
			return null;
		}
		Pair<DynamicObject, List<DynamicObject>> resultPair;
		// The checks run in order: a header that is multi-currency or has a pre-conversion
		// currency takes the currency path even if its process is a related-transaction one.
		if (adjust.getBoolean("multiplecurrency")
				|| adjust.get("cvtbeforecurrency") instanceof DynamicObject) {
			// 多币种， 已经包含转换前币别
			resultPair = shareMultiEntry(adjust, adjustDatas, comParentNode);
		} else if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
			// 关联交易
			resultPair = shareOrgRelaEntry(adjust, adjustDatas, comParentNode);
		} else {
			// 单币种
			resultPair = shareSingleEntry(adjust, adjustDatas, comParentNode);
		}
		return resultPair;
	}

	/**
	 * 关联交易的共享
	 */
	private Pair<DynamicObject, List<DynamicObject>> shareOrgRelaEntry(DynamicObject oldAdjust,
																	   List<DynamicObject> adjustDatas, IDNumberTreeNode comParentNode) {
		// The clone gets a fresh id and reset state from initCloneAdjust, and both its belongorg
		// and its entity point at the parent organisation.
		DynamicObject adjustClone = AdjustOperationHelper.copyDynamicObject(oldAdjust, true);
		initCloneAdjust(oldAdjust, adjustClone);// 初始化调整克隆
		DynamicObject mergeDy = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree", comParentNode.getId());
		adjustClone.set("belongorg", mergeDy);
		adjustClone.set("entity", mergeDy);
		List<DynamicObject> resultList = new ArrayList<>(adjustDatas.size());
		// When the source header came from the linkage page, every cloned entry is marked with
		// entrysource 3.
		boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()
				.equalsIgnoreCase(oldAdjust.getString("entrysource"));
		for (DynamicObject adjustData : adjustDatas) {
			DynamicObject adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
			adjustDataClone.set("adjust", adjustClone);
			adjustDataClone.set("merge", mergeDy);
			adjustDataClone.set("isdefaultcurrency", "1");
			// Unlike the single-currency path, each entry keeps a detail organisation: the
			// effective organisation under the parent is looked up from the entry's own entity
			// number, and it replaces the entry's entity.
			IDNumberTreeNode newDetailOrgNode = InvestServiceHelper.queryEffectiveOrgNode(_ctx().getModelId(), _ctx().getScenarioId(),
					_ctx().getFyId(), _ctx().getPeriodId(), comParentNode.getId(), adjustDataClone.getString("entity.number"));
			adjustDataClone.set("entity", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree", newDetailOrgNode.getId()));
			if (isLinkPage) {
				adjustDataClone.set("entrysource", 3);
			}
			transformMyCompanyVar(oldAdjust, newDetailOrgNode.getId(), adjustDataClone);
			AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx().getModelNum(), adjustDataClone, true);
			resultList.add(adjustDataClone);
		}
		return Pair.onePair(adjustClone, resultList);
	}


	/**
	 * 多币别数据分摊
	 */
	private Pair<DynamicObject, List<DynamicObject>> shareMultiEntry(DynamicObject oldAdjust,
			List<DynamicObject> adjustDatas, IDNumberTreeNode comParentNode) {
		DynamicObject adjustClone = AdjustOperationHelper.copyDynamicObject(oldAdjust, true);
		initCloneAdjust(oldAdjust, adjustClone);

		DynamicObject mergeDy = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree",
				comParentNode.getId());
		adjustClone.set("belongorg", mergeDy);
		adjustClone.set("entity", mergeDy);
		// 设置为单币别数据
		adjustClone.set("multiplecurrency", "0");
		// The parent's currency number is resolved to a currency member, which becomes the
		// currency of the whole clone.
		IDNumberTreeNode tarCurrencyNode = MemberReader.findCurrencyMemberByNum(_ctx().getModelNum(), comParentNode.getCurrency());

		// The return inside the lambda only ends handling of the current element, so every
		// common-dimension row whose dimension is Currency is pointed at the parent's currency.
		adjustClone.getDynamicObjectCollection("commembentry").forEach(commEntry -> {
			if ("Currency".equals(commEntry.getDynamicObject("comdimension").getString("number"))) {
				commEntry.set("commembid", tarCurrencyNode.getId());
				return;
			}
		});
		// 合并方的currency
		DynamicObject tarCurrency = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_currencymembertree",
				MemberReader.findCurrencyMemberByNum(_ctx().getModelNum(), comParentNode.getCurrency()).getId());
		// The loaded currency object takes its number from the tree node, so the converted entries
		// carry the parent's currency number.
		tarCurrency.set("number", tarCurrencyNode.getNumber());

		DynamicObject adjustDataClone = null;
		Map<String, DynamicObject> resultMap = new HashMap<>(16);
		Map<String, DynamicObject> needConvertEntrys = new HashMap<>(16);
		boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()
				.equalsIgnoreCase(oldAdjust.getString("entrysource"));
		// Rows of type 1 or 2 are dropped. Other rows are keyed by group number and sequence, for
		// example group G1 with dseq 3 gives "G1_3". Rows already in the parent's currency are
		// copied as they are. Default-currency rows in another currency are copied with zero
		// amounts and rate, then queued for conversion. Any other row is dropped.
		for (DynamicObject adjustData : adjustDatas) {
			adjustDataClone = null;
			String entryRowType = adjustData.getString("entryrowtype");
			// 跳过行类型为1、2的分录
			if ("2".equals(entryRowType) || "1".equals(entryRowType)) {
				continue;
			} else {
				String specKey = adjustData.getString("groupnum") + "_"
						+ adjustData.getString("dseq");
				// 属于合并方货币，可以直接保存
				if (StringUtil.equals(adjustData.getString("currency.number"), comParentNode.getCurrency())) {
					adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
					resultMap.put(specKey, adjustDataClone);
				} else if (adjustData.getBoolean("isdefaultcurrency")) {
					// 默认货币的分录需要折算为合并方货币
					adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
					adjustDataClone.set("debit", BigDecimal.ZERO);
					adjustDataClone.set("credit", BigDecimal.ZERO);
					adjustDataClone.set("summoney", BigDecimal.ZERO);
					adjustDataClone.set("rate", BigDecimal.ZERO);
					adjustDataClone.set("currency", tarCurrency);
					needConvertEntrys.put(specKey, adjustDataClone);
				}
				if (null == adjustDataClone) {
					continue;
				}
			}
			// These settings apply to clones that are already stored in resultMap or
			// needConvertEntrys, because both maps hold the same objects.
			adjustDataClone.set("isdefaultcurrency", "1");
			adjustDataClone.set("adjust", adjustClone);
			adjustDataClone.set("merge", mergeDy);
			// As in the related-transaction path, each entry's entity becomes the effective
			// organisation under the parent that matches the entry's entity number.
			IDNumberTreeNode newDetailNode = InvestServiceHelper.queryEffectiveOrgNode(_ctx().getModelId(),
					_ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId(), comParentNode.getId(),
					adjustDataClone.getString("entity.number"));
			adjustDataClone.set("entity", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
					"bcm_entitymembertree", newDetailNode.getId()));
			if (isLinkPage) {
				adjustDataClone.set("entrysource", 3);
			}

			transformMyCompanyVar(oldAdjust, newDetailNode.getId(), adjustDataClone);
			AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx().getModelNum(), adjustDataClone, true);
		}
		// When a key has both a direct copy and one queued for conversion, the direct copy wins
		// and is not converted. For example, "G1_3" present in CNY (the parent's currency) and as
		// a default USD row keeps only the CNY row.
		needConvertEntrys.keySet().removeAll(resultMap.keySet());
		// 先转换，再汇兑差额分录处理
		adjConvert.batchConvert(needConvertEntrys.values());
		resultMap.putAll(needConvertEntrys);
		// The returned entries are whatever the rate-difference service builds from the combined
		// copies, not the copies themselves.
		return Pair.onePair(adjustClone, rateDiffCreator.createRateDiffSingleElim(new ArrayList<>(resultMap.values()), true));
	}

	/**
	 * 单币种共享分录
	 */
	private Pair<DynamicObject, List<DynamicObject>> shareSingleEntry(DynamicObject oldAdjust,
			List<DynamicObject> adjustDatas, IDNumberTreeNode comParentNode) {
		// For a single currency, the header and every entry are set to the parent organisation
		// itself, and the my-company variable is resolved from the parent's id.
		DynamicObject adjustClone = AdjustOperationHelper.copyDynamicObject(oldAdjust, true);
		initCloneAdjust(oldAdjust, adjustClone);
		DynamicObject detailOrg = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree",
				comParentNode.getId());
		adjustClone.set("belongorg", detailOrg);
		adjustClone.set("entity", detailOrg);
		List<DynamicObject> resultList = new ArrayList<>(adjustDatas.size());
		boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()
				.equalsIgnoreCase(oldAdjust.getString("entrysource"));
		for (DynamicObject adjustData : adjustDatas) {
			DynamicObject adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
			adjustDataClone.set("adjust", adjustClone);
			adjustDataClone.set("merge", detailOrg);
			adjustDataClone.set("isdefaultcurrency", "1");
			adjustDataClone.set("entity", detailOrg);
			if (isLinkPage) {
				adjustDataClone.set("entrysource", 3);
			}
			transformMyCompanyVar(oldAdjust, comParentNode.getId(), adjustDataClone);
			AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx().getModelNum(), adjustDataClone, false);
			resultList.add(adjustDataClone);
		}
		return Pair.onePair(adjustClone, resultList);
	}

	/**
	 * 批量解决共同父级
	 */
	protected Map<IDNumberTreeNode, List<DynamicObject>> resolveCommonParentNode(DynamicObject adjust,
			List<DynamicObject> adjustEntryList, IDNumberTreeNode mergeOrgNode) {
		// Entries are grouped by group number, and each group is resolved to its own common
		// parent.
		Map<IDNumberTreeNode, List<DynamicObject>> cpMap = new HashMap<>();
		if (!CollectionUtil.isEmpty(adjustEntryList)) {
			Map<String, List<DynamicObject>> groupByGroupNum = adjustEntryList.stream()
					.collect(Collectors.groupingBy(entry -> entry.getString("groupnum")));
			groupByGroupNum.forEach((groupNum, entrys) -> {
				IDNumberTreeNode commonParentNode;
				try {
					commonParentNode = AdjustOperationHelper.resolveCommonParentNode(_ctx(), entrys, mergeOrgNode);
					// Groups with no common parent are left out silently, with no warning.
					if (commonParentNode == IDNumberTreeNode.NotFoundTreeNode) {
						return;
					}
					// The parent is kept only if it is the merge organisation or lies below it.
					// The "!" separator stops false prefix matches: with merge long number "A!B",
					// "A!B!C" passes but "A!BC" does not.
					if (StringUtil.equals(mergeOrgNode.getNumber(), commonParentNode.getNumber())
							|| commonParentNode.getLongNumber()
									.startsWith(mergeOrgNode.getLongNumber() + "!")) {
						// The currencies must match unless the header is multi-currency or has a
						// pre-conversion currency, because only those cases are converted in
						// shareMultiEntry; otherwise a warning is logged and the group is skipped.
						if (StringUtil.equals(mergeOrgNode.getCurrency(), commonParentNode.getCurrency())
								|| adjust.getBoolean("multiplecurrency")
								|| adjust.get("cvtbeforecurrency") instanceof DynamicObject) {
							cpMap.computeIfAbsent(commonParentNode, key -> Lists.newArrayList()).addAll(entrys);
						} else {
							addWarnOper(
									String.format(
											ResManager.loadKDString("当前分录%1$s（%2$s）分组%3$s最小共同父级解析失败，原因为 ：%4$s",
													"AbstractShareEntryTask_4", "fi-bcm-business", new Object[0]),
											adjust.getString("number"), adjust.getString("name"),
											groupNum,
											ResManager.loadKDString("计算后最小共同父级和源分录币别不一致，无法进行共享。",
													"AbstractShareEntryTask_12", "fi-bcm-business", new Object[0])));
						}
					}
				} catch (Throwable t) {
					// On any error the group is logged and filed under NotFoundTreeNode, which
					// keeps the failed entries visible to the caller; shareEntry then returns null
					// for them.
					addWarnOper(String.format(
							ResManager.loadKDString("当前分录%1$s（%2$s）分组%3$s最小共同父级解析失败，原因为 ：%4$s",
									"AbstractShareEntryTask_4", "fi-bcm-business", new Object[0]),
							adjust.getString("number"), adjust.getString("name"), groupNum,
							AdjustmentServiceHelper.toString_Adj(t)));
					// 发生异常时也存一份
					cpMap.computeIfAbsent(IDNumberTreeNode.NotFoundTreeNode, key -> Lists.newArrayList())
							.addAll(entrys);
				}
			});
		}
		return cpMap;
	}

	/**
	 * 查询前一次分摊出去的关联单据
	 */
	protected Table<Long, String, Long> findOldShareEntryIds(List<DynamicObject> adjustDys) {
		// Builds a table of source header id by share organisation number, giving the id of the
		// copy made earlier.
		Table<Long, String, Long> table = HashBasedTable.create();
		for (DynamicObject adjust : adjustDys) {
			DynamicObjectCollection shareentrys = adjust.getDynamicObjectCollection("shareentry");
			if (CollectionUtil.isEmpty(shareentrys)) {
				continue;
			}
			for (DynamicObject shareentry : shareentrys) {
				IDNumberTreeNode shareOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(),
						"Entity", DynUtils.getBaseId(shareentry,"shareorg"));
				long shareadjust = DynUtils.getBaseId(shareentry, "shareadjust");
				// Links with no copy id, or whose organisation no longer resolves, are skipped; a
				// repeated source-and-organisation pair keeps the last copy id.
				if (shareadjust != 0 && shareOrgNode != IDNumberTreeNode.NotFoundTreeNode) {
					table.put(adjust.getLong("id"), shareOrgNode.getNumber(), shareadjust);
				}
			}
		}
		return table;
	}

	/**
	 * 缓存关联关系
	 * 
	 * @param srcAdjust 来源单据
	 * @param tarAdjust 目标单据
	 */
	protected void prepareInsertShareRelation(DynamicObject srcAdjust, DynamicObject tarAdjust) {
		// Both headers must already have ids; a clone gets its id in initCloneAdjust.
		long srcId = srcAdjust.getLong("id");
		long tarId = tarAdjust.getLong("id");
		// Two rows are written, one in each direction: the source points to the target's entity
		// and the target's id, and the target points back to the source's entity and id. Each row
		// gets a new id.
		insertRelationParamList.add(new Object[] { getIdDistributor().getLongId(), srcId,
				DynUtils.getBaseId(tarAdjust,"entity"), tarId });

		insertRelationParamList.add(new Object[] { getIdDistributor().getLongId(), tarId,
				DynUtils.getBaseId(srcAdjust,"entity"), srcId });
	}

	/**
	 * 批量更新关联关系表(中间表)
	 */
	protected void batchUpdateNewShareRelation() {
		// Nothing is inserted when the queue is empty.
		if (!CollectionUtil.isEmpty(insertRelationParamList)) {
			DB.executeBatch(BCMConstant.DBROUTE,
					"INSERT t_bcm_adjustshareentry (FEntryID,FID,FSHAREORGID,FSHAREADJUSTID) VALUES (?,?,?,?)",
					insertRelationParamList);
		}
		// The cache of the share-entry type is cleared every time, so later loads of the
		// shareentry collection read the table again.
		BusinessDataWriter.clearDataEntityCache(BusinessDataServiceHelper
				.newDynamicObject("bcm_rptadjust").getDynamicObjectCollection("shareentry").getDynamicObjectType());
	}

	/**
	 * 批量删除旧的关联关系(中间表)及分摊单据
	 */
	protected void batchDeleteOldShareRelation(List<Long> deleteRelationIdList) {
		if (!CollectionUtil.isEmpty(deleteRelationIdList)) {
			// Ids are made unique as strings before they are joined into the IN list.
			String[] succids = deleteRelationIdList.stream().map(Object::toString).distinct().toArray(String[]::new);
			// 删除中间表
			DB.execute(BCMConstant.DBROUTE, "DELETE FROM t_bcm_adjustshareentry WHERE FSHAREADJUSTID IN ("
					+ String.join(",", succids) + ")");
			// Runs before the headers and entries are deleted, with the same ids and the context's
			// model, scenario, year and period.
			AdjustCheckServiceHelper.doSysToMddSameProcess(_ctx().getModelId(), _ctx().getScenarioId(),
					_ctx().getFyId(), _ctx().getPeriodId(), deleteRelationIdList, false);
			//删除头上数据
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"), deleteRelationIdList.toArray());
			//删除分录数据
			DeleteServiceHelper.delete("bcm_rptadjustdata",
					new QFBuilder("adjust", "in", deleteRelationIdList).toArray());
		}
		// The cache is cleared even when nothing was deleted, as in batchUpdateNewShareRelation.
		BusinessDataWriter.clearDataEntityCache(BusinessDataServiceHelper
				.newDynamicObject("bcm_rptadjust").getDynamicObjectCollection("shareentry").getDynamicObjectType());
	}

	protected void initCloneAdjust(DynamicObject oldAdjust, DynamicObject adjustClone) {
		// The clone needs a new id before prepareInsertShareRelation can link it.
		adjustClone.set("id", getIdDistributor().getLongId());
		// The spread JSON and data fields are blanked with a single space, and the clone starts in
		// temp-save status owned by the context user.
		adjustClone.set("spreadjson", " ");
		adjustClone.set("data", " ");
		adjustClone.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
		adjustClone.set("creator", _ctx().getUser());
		adjustClone.set("createtime", _ctx().getNowTime());
		adjustClone.set("modifier", _ctx().getUser());
		adjustClone.set("modifytime", _ctx().getNowTime());
		adjustClone.set("linkagelinksource", 0L);
		adjustClone.set("multiplecurrency", "0");
		// The clone records the source's number as extendfrom and is tagged with the share source
		// type.
		adjustClone.set("extendfrom", oldAdjust.getString("number"));
		adjustClone.set("sourcetype", ElimRptAdjSourceTypeEnum.SHARE.getValue());
		adjustClone.set("entrysource", "1");
		// The share links are cleared so the clone does not inherit the source's link rows.
		adjustClone.set("allshareorg", oldAdjust.getString("entity.number"));// allshareorg存储源组织编码
		// 清空分摊信息
		adjustClone.getDynamicObjectCollection("shareentry").clear();
	}

	/**
	 * 清理分摊单据已删除的关联关系，并根据fid更新全部共享组织
	 * 
	 * @param oldAdjustHeaders
	 */
	protected void updateAllShareOrg(List<DynamicObject> oldAdjustHeaders) {
		String[] succids = new String[oldAdjustHeaders.size()];
		for (int i = 0; i < oldAdjustHeaders.size(); i++) {
			succids[i] = oldAdjustHeaders.get(i).getString("id");
		}
		// Link rows of these sources whose copy no longer exists in T_BCM_RPTADJUST are removed
		// first, so deleted copies drop out of the rebuilt list.
		DB.execute(BCMConstant.DBROUTE, "DELETE t_bcm_adjustshareentry WHERE fid IN (" + String.join(",", succids)
				+ ") and FSHAREADJUSTID NOT IN (SELECT FID FROM T_BCM_RPTADJUST)");

		Set<String> shareOrgSet = new HashSet<>(16);
		List<Object[]> paramList = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("updateAllShareOrg", BCMConstant.DBROUTE,
				"SELECT FID,FSHAREORGID,FSHAREADJUSTID FROM t_bcm_adjustshareentry WHERE fid IN ("
						+ String.join(",", succids) + ")")) {
			// Rows are grouped by FID; the FID is read from a copy of the group, leaving the group
			// itself for the loop over its rows.
			for (DataSet dsChild : ds.splitByGroup(new String[] { "FID" })) {
				Long fid = dsChild.copy().iterator().next().getLong("FID");
				dsChild.forEach(row -> {
					IDNumberTreeNode shareOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(),
							"Entity", row.getLong("FSHAREORGID"));
					if (shareOrgNode != IDNumberTreeNode.NotFoundTreeNode) {
						// Organisation ids that no longer resolve are skipped, and the set removes
						// duplicate numbers.
						shareOrgSet.add(shareOrgNode.getNumber());
					}
				});
				// fid对应的全部共享组织
				paramList.add(new Object[] { String.join(",", shareOrgSet.toArray(new String[0])), fid });
				shareOrgSet.clear();
			}
		}
		// Only FIDs that still have link rows get an update, so a header whose links are all gone
		// keeps its old FALLSHAREORG value.
		DB.executeBatch(BCMConstant.DBROUTE, "UPDATE t_bcm_rptadjust SET FALLSHAREORG = ? WHERE FID = ?", paramList);
		SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
	}

	protected void transformMyCompanyVar(DynamicObject oldAdjustHeader, long orgId, DynamicObject newEntry) {
		// Related-transaction headers keep their my-company value unchanged.
		if (OrgRelaProcessMembPool.isRelaProcess(oldAdjustHeader.getString("process"))) {
			return;
		}
		for (DynamicObject comEntry : oldAdjustHeader.getDynamicObjectCollection("commembentry")) {
			// 我的公司为“关联方”变量时，替换为分录组织对应的我的公司成员
			if (DimTypesEnum.MYCOMPANY.getNumber().equals(comEntry.getString("comdimension.number"))) {
				long commembid = comEntry.getLong("commembid");
				// A row with no member set means there is no variable to replace.
				if (commembid == 0) {
					break;
				}
				IDNumberTreeNode node = BcmThreadCache.findNodeById(_ctx().getModelNum(), "bcm_mycompanymembertree",
						commembid);
				// Only the related-entity system variable is replaced: the entry gets the
				// MyCompany member whose number matches the given organisation's number.
				if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
					IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity",
							orgId);
					IDNumberTreeNode mc = BcmThreadCache.findMemberByNum(_ctx().getModelNum(),
							"MyCompany", orgNode.getNumber());
					// 如果找到我的公司，则赋值我的公司，否则什么都不做
					if (IDNumberTreeNode.NotFoundTreeNode != mc) {
						newEntry.set("mycompany",
								AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
										"bcm_mycompanymembertree", mc.getId()));
					}
				}
				break;
			}
		}
	}

	protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getTarValidator() {
		// Built on the first call, with the record log attached and the subclass validators
		// registered; later calls return the same instance.
		if (tarValidator == null) {
			tarValidator = new AdjustValidatorExecute<>(_ctx());
			tarValidator.setAdjLog(getRecordLog());
			onTarAddValidators(tarValidator);
		}
		return tarValidator;
	}

	/**
	 * 从缓存中获取旧的关联关系
	 * 
	 * @param srcId
	 * @param belongorgNum
	 * @return
	 */
	protected Long searchOldRelationId(long srcId, String belongorgNum) {
		// Returns null before beforeValidatorData has built the cache, or when the source has no
		// earlier copy for that organisation.
		return oldShareEntryTable == null ? null : oldShareEntryTable.get(srcId, belongorgNum);
	}
}
