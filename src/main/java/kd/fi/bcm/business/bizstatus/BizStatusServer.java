/*
 * Works out, for each cell combination of a report query, which business status (lock) applies,
 * and gives a localized message explaining a status. queryStatus and queryExtStatus run the same
 * three passes over the access objects built by BizStatusAccessFactory. First each access prepares
 * its data, then each one sees every cross-dimension combination in beforeCheckSingle, and finally
 * each checks the combination, where the first matching access other than the redirect-member one
 * stops the rest. Matched keys become StatusResult entries keyed by the packed cell key, and cells
 * the redirect-member access also matched lose the status codes listed in hasRedirectMember.
 * getLockMsg turns one status code into text, reading the first cross combination or the fixed
 * dimensions of the same context.
 */
package kd.fi.bcm.business.bizstatus;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.AbstractBizStatusAccess;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.bizstatus.access.IBizStatusAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.bizstatus.utils.BizStatusUtil;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.datalock.LockScope;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BizStatusServer {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BizStatusServer.class);

	/**
	 * Status codes that are removed from a cell's result when the redirect-member access also
	 * matched that cell; the static block below fills it.
	 */
	public final static List<Integer> hasRedirectMember = new ArrayList<>(16);

	static {
		hasRedirectMember.add(StatusCodeEnum.NoPermControl.getCode());
		hasRedirectMember.add(StatusCodeEnum.ValidCrossControl.getCode());
		hasRedirectMember.add(StatusCodeEnum.MemberSelfControl.getCode());
		hasRedirectMember.add(StatusCodeEnum.ValidCalAccControl.getCode());
	}

	/**
	 *
	 * @Description 解析服务
	 * @param ctx 状态上下文
	 * @return Map<String, StatusResult>
	 */
	public static Map<String, StatusResult> queryStatus(BizStatusContext ctx) {
		// Returns an empty map when the context has no query command, or when it has cross
		// dimensions but isExitFixMemCross is false. Otherwise it holds one StatusResult per
		// matched packed key, plus the unconverted key for cells whose currency was DC.
		Map<String, StatusResult> results = new HashMap<String, StatusResult>(16);
		if (ctx.getQueryCommandInfo() == null)
			return results;
		QueryStatusCommandInfo commandInfo = ctx.getQueryCommandInfo();
		if (!commandInfo.getCrossDimensions().isEmpty() && !commandInfo.isExitFixMemCross())
			return results;

		Map<Integer, String> statusAndColorInfo = BizStatusUtil.getStatusAndColorInfo();
		List<IBizStatusAccess> acclist = BizStatusAccessFactory.getAccessService(ctx);
		acclist.forEach(e -> {
			log.startWatch();
			e.addOtherAccess(acclist);
			// Accesses ranked after the stop code skip preparation entirely; see checkStatus.
			if (!checkStatus(ctx, e))
				e.perPareData();
			log.info(String.format("status perPareData -->%s", e.getClass().getName()));
		});

		log.startWatch();
		ctx.getQueryCommandInfo().iterateCrossDims(comb -> {
			for (IBizStatusAccess access : acclist) {
				// The loop stops at the first access that checkStatus rules out, so that access
				// and every later one in acclist skip beforeCheckSingle for this combination.
				if (checkStatus(ctx, access))
					break;
				access.beforeCheckSingle(comb);
			}
		});
		log.info("access status beforeCheckSingle -->spantime");

		log.startWatch();
		Map<String, String> keyMap = new HashMap<String, String>(16);
		String modelNumber = ctx.getQueryCommandInfo().getModelNumber();
		long modelId = MemberReader.findModelIdByNum(modelNumber);

		// 取上下文开放不体现到合并报表范围组织
		Pair<Object, Set<String>> isOpen2ExtOrgs = (Pair<Object, Set<String>>) ThreadCache.get("isOpen2ExtOrgs",
				() -> ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM043"));
		@SuppressWarnings("unchecked")
		Recorder<Boolean> isextorg = new Recorder<Boolean>(false);
		// The flag is held in a Recorder because a local boolean assigned conditionally here would
		// not be effectively final and could not be read inside the checkSingle lambda below. It
		// turns true only when config CM043 resolves to enabled, the common dimensions include the
		// entity, and that entity's real number is in the configured exception set.
		if (ConfigServiceHelper.resolverConfigParam(isOpen2ExtOrgs.p1)
				&& commandInfo.getCommonDims() != null
				&& commandInfo.getCommonDims().containsKey(DimTypesEnum.ENTITY.getNumber())) {
			// Element 1 of the entity's common-dimension array is resolved to the member's number,
			// and the result is cached in the thread cache under "on" plus that value.
			String par_sonNum = (String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
			String orgRealNum = (String) ThreadCache.get("on" + par_sonNum,
					() -> MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());
			if (isOpen2ExtOrgs.p2.contains(orgRealNum))
				isextorg.setRecord(true);
		}

		ctx.getQueryCommandInfo().iterateCrossDims(comb -> {
			// key1 is packed before convertEcOrDc rewrites a DC currency in place, and key2 after
			// it; when they differ, keyMap maps converted to original. For example, a combination
			// with Currency DC for an entity whose currency resolves to CNY gives key2 with CNY
			// and key1 with DC.
			String key1 = ctx.getQueryCommandInfo().getKeyPacker().apply(comb);
			convertEcOrDc(comb, modelNumber);
			String key2 = ctx.getQueryCommandInfo().getKeyPacker().apply(comb);
			if (!key1.equals(key2))
				keyMap.put(key2, key1);
			for (IBizStatusAccess access : acclist) {
				// True for every access except the redirect-member one.
				boolean isNotRedirectAccess = StatusCodeEnum.RedirectMemberAccess.getCode() != access.getStatusCode();
				// With the exception-organisation flag set, the redirect-member access is not
				// checked at all for any combination.
				if (!isNotRedirectAccess && isextorg.getRecord())
					continue;
				// A redirect-member match never ends the loop, so later accesses still check the
				// same combination; the first other access that matches stops it.
				if (access.checkSingle(comb) && isNotRedirectAccess)
					break;
			}
		});
		log.info("access status checkSingle -->spantime");

		log.startWatch();
		Map<String, StatusResult> redirectResults = new HashMap<>(16);
		// Because results.put overwrites, when two accesses match the same key the later one in
		// acclist decides the cell's status.
		acclist.forEach(access -> {
			access.getMatchKey().forEach(key1 -> {
				StatusResult sr = new StatusResult(key1, access.getStatusCode());
				String color = BizStatusUtil.getColorByStatusCode(statusAndColorInfo, access.getStatusCode());
				// A per-key colour from the access takes precedence over the colour configured for
				// its status code; if neither exists, no colour is set here.
				if (access.getSpecialColor().containsKey(key1))
					sr.setColor(access.getSpecialColor().get(key1));
				else if (StringUtils.isNotEmpty(color))
					sr.setColor(color);
				// Redirect-member matches go to a separate map and are used only to strip the
				// hasRedirectMember codes from the same keys once all accesses are collected.
				if (StatusCodeEnum.RedirectMemberAccess.getCode() == access.getStatusCode()) {
					// 二次匹配到的重定向键不记录
					if (!((AbstractBizStatusAccess) access).getTwiceMatchKey().contains(key1))
						redirectResults.put(key1, sr);
				} else {
					// The status is also stored under the original, unconverted key, so a lookup
					// that uses the DC currency finds it.
					results.put(key1, sr);
					if (keyMap.get(key1) != null)
						results.put(keyMap.get(key1), sr);
				}
			});
		});
		// 重定向成员的单元格不保留这几类锁定状态
		for (String key : redirectResults.keySet())
			if (results.get(key) != null && hasRedirectMember.contains(results.get(key).getStatusCode()))
				results.remove(key);
		log.info("access status StatusResult -->spantime");

		return results;
	}


	/**
	 *
	 * @Description 获取状态服务
	 * @param ctx 状态上下文
	 * @return Map<String, StatusResult>
	 */
	public static Map<String, StatusResult> queryExtStatus(BizStatusContext ctx) {
		// Runs the same passes as queryStatus, but without handing the access list to each access,
		// without the exception-organisation check, without colours, and without filtering
		// twice-matched redirect keys. Only a missing query command yields an empty map early.
		Map<String, StatusResult> results = new HashMap<String, StatusResult>(16);
		if (ctx.getQueryCommandInfo() == null)
			return results;

		List<IBizStatusAccess> acclist = BizStatusAccessFactory.getAccessService(ctx);
		acclist.forEach(e -> {
			log.startWatch();
			if (!checkStatus(ctx, e))
				e.perPareData();
			log.info(String.format("status perPareData -->%s", e.getClass().getName()));
		});

		log.startWatch();
		ctx.getQueryCommandInfo().iterateCrossDims(comb -> {
			for (IBizStatusAccess access : acclist) {
				if (checkStatus(ctx, access))
					break;
				access.beforeCheckSingle(comb);
			}
		});
		log.info("access status beforeCheckSingle -->spantime");

		log.startWatch();
		Map<String, String> keyMap = new HashMap<String, String>(16);
		ctx.getQueryCommandInfo().iterateCrossDims(comb -> {
			String key1 = ctx.getQueryCommandInfo().getKeyPacker().apply(comb);
			convertEcOrDc(comb, ctx.getQueryCommandInfo().getModelNumber());
			String key2 = ctx.getQueryCommandInfo().getKeyPacker().apply(comb);
			if (!key1.equals(key2))
				keyMap.put(key2, key1);
			// As in queryStatus, a redirect-member match does not stop the loop.
			for (IBizStatusAccess access : acclist)
				if (access.checkSingle(comb) && StatusCodeEnum.RedirectMemberAccess.getCode() != access.getStatusCode())
					break;
		});
		log.info("access status checkSingle -->spantime");

		log.startWatch();
		Map<String, StatusResult> redirectResults = new HashMap<>(16);
		acclist.forEach(access -> {
			access.getMatchKey().forEach(key1 -> {
				StatusResult sr = new StatusResult(key1, access.getStatusCode());
				if (StatusCodeEnum.RedirectMemberAccess.getCode() == access.getStatusCode())
					redirectResults.put(key1, sr);
				else {
					results.put(key1, sr);
					if (keyMap.get(key1) != null)
						results.put(keyMap.get(key1), sr);
				}
			});
		});
		// Keys matched by the redirect-member access lose any result whose code is in
		// hasRedirectMember.
		for (String key : redirectResults.keySet())
			if (results.get(key) != null && hasRedirectMember.contains(results.get(key).getStatusCode()))
				results.remove(key);
		log.info("access status StatusResult -->spantime");

		return results;
	}

	/**
	 * True when preparation should stop: the context's stop flag is set and the access's code sits
	 * later in getBizStatusQueryTypes than the stop code. With types [3, 7, 5] and stop code 7, an
	 * access with code 5 (index 2 > 1) is skipped and one with code 3 is not. An access code
	 * absent from the list gives index -1 and is never skipped, while an absent stop code (index
	 * -1) skips every listed access.
	 */
	private static boolean checkStatus(BizStatusContext ctx, IBizStatusAccess access) {
		return ctx.isStopPreData() && ctx.getQueryCommandInfo().getBizStatusQueryTypes()
				.indexOf(access.getStatusCode()) > ctx.getQueryCommandInfo().getBizStatusQueryTypes().indexOf(ctx.getStopBizCode());
	}

	/**
	 * 针对DC录数做特殊处理，转化为实际币别
	 */
	private static void convertEcOrDc(Map<String, String> dimAndmem, String modelNumber) {
		// Rewrites in place every entry whose value is exactly "DC" to the currency
		// TransMemberUtil resolves from the combination's Entity, Year, Period, Process and
		// Currency members; other values, EC included, stay as they are. Nothing changes when the
		// ENTITY_DIM entry holds the ENTITY_DIM constant itself.
		if (dimAndmem.containsKey(PresetConstant.ENTITY_DIM) && PresetConstant.ENTITY_DIM.equals(dimAndmem.get(PresetConstant.ENTITY_DIM)))
			return;
		long modelId = MemberReader.findModelIdByNum(modelNumber);
		for (Map.Entry<String, String> m : dimAndmem.entrySet()) {
			String currency = null;
			if ("DC".equals(m.getValue())) {
				Long orgId = MemberReader.findMemberByNumber(modelNumber, "Entity", dimAndmem.get("Entity")).getId();
				Long yearId = MemberReader.findMemberByNumber(modelNumber, "Year", dimAndmem.get("Year")).getId();
				Long periodId = MemberReader.findMemberByNumber(modelNumber, "Period", dimAndmem.get("Period")).getId();
				currency = TransMemberUtil
						.transOrgAndCurbyOrgId(modelId, orgId, dimAndmem.get("Process"), dimAndmem.get("Currency"), yearId, periodId).p2;
			}
			// setValue changes only the entry's value, not the map's structure, so it does not
			// disturb the ongoing iteration.
			if (currency != null)
				m.setValue(currency);
		}
	}

	/**
	 * Maps a status code to a localized message explaining the lock, using the first cross
	 * combination or the fixed dimensions of the context. Codes with no case give the empty
	 * string, and so does any exception, which is logged.
	 */
	public static String getLockMsg(BizStatusContext _ctx, int code) {
		String lockMsg = "";
		try {
			// TODO 需要梳理不同状态下对应拼接的Msg
			String modelNumber = _ctx.getQueryCommandInfo().getModelNumber();
			long modelId = MemberReader.findModelIdByNum(modelNumber);
			Map<String, String> dimNum2Names = MemberReader.getDimNumberMapNameById(modelId);

			StatusCodeEnum bizcode = StatusCodeEnum.of(code);

			switch (bizcode) {
			case RootEntity:
				lockMsg = ResManager.loadKDString("组织根节点不能编辑。", "BizStatusServer_1", "fi-bcm-business", new Object[0]);
				break;
			case ValidEntityControl:
			case ValidCrossControl:
				lockMsg = ResManager.loadKDString("有效组合已锁定。", "BizStatusServer_2", "fi-bcm-business", new Object[0]);
				break;
			case NoPermControl:
				lockMsg = ResManager.loadKDString("当前用户无权限。", "BizStatusServer_3", "fi-bcm-business", new Object[0]);
				break;
			case MemberSelfControl:
				String orgNumber = _ctx.getQueryCommandInfo().getCompCrossMembs(0).get(DimTypesEnum.ENTITY.getNumber());
				QFilter qFilter = new QFilter("model", "=", modelId);
				qFilter.and(new QFilter("number", "=", orgNumber));
				DynamicObject org = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "isexchangerate",
						new QFilter[] { qFilter });
				// An exchange-rate organisation gets its own message and skips the member scan
				// below.
				if (org != null && org.getBoolean("isexchangerate")) {
					lockMsg = ResManager.loadKDString("汇率组织无法修改数据。", "BizStatusServer_4", "fi-bcm-business", new Object[0]);
					break;
				}
				// assoMembs maps a (dimension, member number) pair to another member number that
				// is looked up instead; it stays empty unless the entity is a common dimension.
				// The full table is used only for the CWP audit trail with the ERAdj process;
				// otherwise the table excluding this organisation is used.
				Table<String, String, String> assoMembs = HashBasedTable.create();
				if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
					String par_sonNum = (String) _ctx.getQueryCommandInfo().getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
					String orgRealNum = (String) ThreadCache.get("on" + par_sonNum,
							() -> MemberReader
									.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum)
									.getNumber());
					boolean isCWP = "CWP".equals(_ctx.getQueryCommandInfo().getFixDimension().get(DimTypesEnum.AUDITTRIAL.getNumber()))
							&& "ERAdj".equals(_ctx.getQueryCommandInfo().getFixDimension().get(DimTypesEnum.PROCESS.getNumber()));
					// The full table is cached per model; the table without the organisation is
					// cached per model and organisation.
					if (isCWP)
						assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel" + modelId,
								() -> AssoStorageMemUtil.getAllAssoMembers(_ctx.getQueryCommandInfo().getModelNumber()));
					else
						assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembExOrgInModel" + modelId + "_" + orgRealNum,
								() -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(), orgRealNum));
				}

				// The template takes the dimension name and member number of the first member in
				// the first cross combination that is not a leaf or is stored as a label; the scan
				// stops there.
				lockMsg = ResManager.loadKDString("%1$s %2$s非明细或标签类等本身属性控制锁定。", "BizStatusServer_5", "fi-bcm-business", new Object[0]);
				for (Map.Entry<String, String> entry : _ctx.getQueryCommandInfo().getCompCrossMembs(0).entrySet()) {
					String dim = entry.getKey();
					String memNum = entry.getValue();
					if (assoMembs.contains(dim, memNum))
						memNum = assoMembs.get(entry.getKey(), entry.getValue());
					IDNumberTreeNode member = MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), dim, memNum);
					if (!member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType()) {
						lockMsg = String.format(lockMsg, dimNum2Names.get(dim), memNum);
						break;
					}
				}
				break;
			case ValidCalAccControl:
				lockMsg = ResManager.loadKDString("科目计算属性锁定", "BizStatusServer_6", "fi-bcm-business", new Object[0]);
				break;
			case InnerLogicGenerate:
				lockMsg = ResManager.loadKDString("倒挤逻辑控制锁定。", "BizStatusServer_7", "fi-bcm-business", new Object[0]);
				break;
			case PCControl:
				Map<String, String> dimMenNumMap;
				// The fixed dimensions are used when there are no cross dimensions, otherwise the
				// first cross combination, the same choice made in ContextFilterData,
				// getDataStageStatus and isDC.
				if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty())
					dimMenNumMap = _ctx.getQueryCommandInfo().getFixDimension();
				else
					dimMenNumMap = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.ENTITY.getNumber()));
				IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.SCENARIO.getNumber()));
				IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.YEAR.getNumber()));
				IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.PERIOD.getNumber()));
				lockMsg = ResManager.loadKDString("折算币锁定。", "BizStatusServer_8", "fi-bcm-business", new Object[0]);
				BaseData baseData = new BaseData(modelId, sceneNode, yearNode, periodNode);
				// The translated-currency message stands unless automatic translation is off for
				// the organisation in this scenario, year and period, in which case the generic
				// not-enterable message replaces it.
				if (!ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(orgNode)))
					lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_9", "fi-bcm-business", new Object[0]);
				break;
			case BLFYControl:
				lockMsg = ResManager.loadKDString("年初数结转不可修改控制锁定。", "BizStatusServer_10", "fi-bcm-business", new Object[0]);

				// When model parameter CM001 is on, the generic not-enterable message replaces the
				// year-opening carry-forward one.
				if (ConfigServiceHelper.getBoolParam(modelId, "CM001"))
					lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_9", "fi-bcm-business", new Object[0]);
				break;
			case InitPeriodControl:
				lockMsg = ResManager.loadKDString("期间初始化期初数控制锁定。", "BizStatusServer_11", "fi-bcm-business", new Object[0]);
				break;
			case PeriodManageControl:
				lockMsg = ResManager.loadKDString("当前期间未开启或已关闭，无法修改数据。", "BizStatusServer_12", "fi-bcm-business", new Object[0]);
				break;
			case AdjustPeriodControl:
				Map<String, String> dimMemNumMap = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
				// Fills the adjustment-period message with the period and year numbers of the
				// first cross combination.
				lockMsg = String.format(
						ResManager.loadKDString("调整期%1$s在财年%2$s未启用，不允许录入或保存数据。", "BizStatusServer_19", "fi-bcm-business", new Object[0]),
						dimMemNumMap.get(DimTypesEnum.PERIOD.getNumber()), dimMemNumMap.get(DimTypesEnum.YEAR.getNumber()));
				break;
			case DataFlowControl:
				ContextFilterData filterData = ContextFilterData.getContextFilterData(_ctx);
				McStatus mcStatus = DataFlowControlStatusAccess.getMcStatus(filterData.model.id, filterData.org.id, filterData.scene.id,
						filterData.year.id, filterData.period.id);
				// Archiving takes precedence. A submitted default-currency flow counts only when
				// the cell is in default currency (see isDC), and a submitted translation flow is
				// checked last. If none holds, the message stays empty.
				if (mcStatus.getArchive().isArchive()) {
					lockMsg = String.format(
							ResManager.loadKDString("该组织的智能合并默认币流程已归档，数据不可编辑。", "BizStatusServer_25", "fi-bcm-business", new Object[0]));
				} else if (mcStatus.getFlow().isSubmit() && isDC(_ctx)) {
					lockMsg = String.format(ResManager.loadKDString("该组织的智能合并默认币流程已锁定，数据不可编辑。", "BizStatusServer_14", "fi-bcm-business", new Object[0]));
				} else if (mcStatus.getPcFlow().isSubmit()) {
					lockMsg = String.format(ResManager.loadKDString("该组织的智能合并折算币流程已锁定，数据不可编辑。", "BizStatusServer_24", "fi-bcm-business", new Object[0]));
				}
				break;
			case DataStageArchiveAccess:
				lockMsg = String.format(ResManager.loadKDString("当前情景财年期间已归档，数据不可编辑。", "BizStatusServer_21", "fi-bcm-business", new Object[0]));
				break;
			case DataStageStatusAccess:
				Pair<Boolean, List<Pair<String, String>>> lock;
				// Both branches query the same lock status; isDC only selects the default-currency
				// or translation-currency wording, and the stage name is p1 of the first pair in
				// the lock's list.
				if (isDC(_ctx)) {
					lock = getDataStageStatus(_ctx, modelId);
					lockMsg = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程%s阶段已锁定，数据不可编辑。", "BizStatusServer_22", "fi-bcm-business", new Object[0]), lock.p2.get(0).p1);
				} else {
					lock = getDataStageStatus(_ctx, modelId);
					lockMsg = String.format(ResManager.loadKDString("当前组织的智能合并折算币流程%s阶段已锁定，数据不可编辑。", "BizStatusServer_23", "fi-bcm-business", new Object[0]),lock.p2.get(0).p1);
				}
				break;
			case ReportStatusControl:
				lockMsg = ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business", new Object[0]);
				break;
			case InputMemberControl:
				lockMsg = ResManager.loadKDString("当前审计线索或者过程不能直接录数。", "BizStatusServer_13", "fi-bcm-business", new Object[0]);
				break;
			case OnlyReadTemplate:
				lockMsg = ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business", new Object[0]);
				break;
			case LockInTemplateStyle:
				lockMsg = ResManager.loadKDString("模板内设置锁定。", "BizStatusServer_17", "fi-bcm-business", new Object[0]);
				break;
			case PermissionControl:
				lockMsg = ResManager.loadKDString("成员权限只读控制锁定。", "BizStatusServer_18", "fi-bcm-business", new Object[0]);
				break;
			case ICVersionControlAccess:
				lockMsg = ResManager.loadKDString("当前期间该成员在此往来组织浮动范围内不生效。", "BizStatusServer_20", "fi-bcm-business", new Object[0]);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			log.error(e);
		}
		return lockMsg;
	}

	/**
	 * Carries the model, organisation, scenario, year and period of the context as SimpleVo
	 * values, as passed to DataFlowControlStatusAccess.getMcStatus.
	 */
	public static class ContextFilterData {
		public SimpleVo model;
		public SimpleVo org;
		public SimpleVo scene;
		public SimpleVo year;
		public SimpleVo period;

		/**
		 * model is left unset here; getContextFilterData assigns it after construction.
		 */
		public ContextFilterData(SimpleVo org, SimpleVo scene, SimpleVo year, SimpleVo period) {
			this.org = org;
			this.scene = scene;
			this.year = year;
			this.period = period;
		}

		/**
		 * Reads the members from the fixed dimensions when there are no cross dimensions,
		 * otherwise from the first cross combination, and resolves each one through MemberReader.
		 */
		public static ContextFilterData getContextFilterData(BizStatusContext _ctx) {
			String modelNumber = _ctx.getQueryCommandInfo().getModelNumber();
			long modelId = MemberReader.findModelIdByNum(modelNumber);
			Map<String, String> dimMenNumMap;
			if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty())
				dimMenNumMap = _ctx.getQueryCommandInfo().getFixDimension();
			else
				dimMenNumMap = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.ENTITY.getNumber()));
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.SCENARIO.getNumber()));
			IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.YEAR.getNumber()));
			IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.PERIOD.getNumber()));

			ContextFilterData filterData = new ContextFilterData(SimpleVo.newOne(orgNode), SimpleVo.newOne(sceneNode), SimpleVo.newOne(yearNode),
					SimpleVo.newOne(periodNode));
			filterData.model = SimpleVo.newOne(modelNumber, modelId);
			return filterData;

		}
	}

	/**
	 * Resolves the cell's lock-scope status. The currency is first turned into the organisation's
	 * actual currency, with year and period passed as 0, and the member of the model's lock
	 * dimension is read from the same combination. The scope is queried for just that year, period
	 * and currency before isLock is asked about the organisation.
	 */
	private static Pair<Boolean, List<Pair<String, String>>> getDataStageStatus(BizStatusContext _ctx, long modelId) {
		Map<String, String> comb;
		if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty())
			comb = _ctx.getQueryCommandInfo().getFixDimension();
		else
			comb = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
		String sceneNum = comb.get(DimTypesEnum.SCENARIO.getNumber());
		String yearNum = comb.get(DimTypesEnum.YEAR.getNumber());
		String periodNum = comb.get(DimTypesEnum.PERIOD.getNumber());
		String orgNum = comb.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode orgTreeNode = BcmThreadCache.findMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(),
				orgNum);
		String cyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
		String bpNum = comb.get(DimTypesEnum.PROCESS.getNumber());
		cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgTreeNode.getId(), bpNum, cyNum, 0, 0).p2;
		String dimNum = LockScopeServiceHelper.getLockDimNumber_HasEmpty(modelId);
		String lockDimMemb = comb.get(dimNum);
		// 获取锁定数据
		Set<String> years = Sets.newHashSet(yearNum);
		Set<String> periods = Sets.newHashSet(periodNum);
		Set<String> cys = Sets.newHashSet(cyNum);
		LockScope lockScope = LockScopeServiceHelper.queryLockScope(modelId, sceneNum, years, periods, cys);
		return lockScope.isLock(yearNum, periodNum, cyNum, orgTreeNode.getNumber(), lockDimMemb);
	}

	/**
	 * True when the cell's currency is DC, EC or the organisation's own currency. When the
	 * organisation is not found, its currency stays null, so only DC and EC count.
	 */
	public static boolean isDC(BizStatusContext _ctx) {
		Map<String, String> comb;
		if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty())
			comb = _ctx.getQueryCommandInfo().getFixDimension();
		else
			comb = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
		String orgNum = comb.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode orgTreeNode = BcmThreadCache.findMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(),
				orgNum);
		String currencyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
		String orgCurrencyNum = null;
		if (!IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(orgTreeNode.getNumber())) {
			orgCurrencyNum = orgTreeNode.getCurrency();
		}
		if (!("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)))
			return false;
		return true;
	}
}
