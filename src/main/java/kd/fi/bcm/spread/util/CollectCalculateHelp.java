/*
 * Turns a batch of collection formulas into the members to fetch and then into batch keys built
 * from the fetched results. packRefParam reads the float area's dimension-to-member map once and
 * gathers, per formula, the members for float parameters and accounting dimensions, plus
 * accounting-to-consolidation member mappings, into one RefParamResult. batchPackKeys takes the
 * fetched result set and the glMem2BcmMems mapping in the "glDim-glMember" to "bcmDim-bcmMember"
 * form that createRefParam builds. It translates returned accounting members into consolidation
 * members and makes one PackKey per distinct member list, ordered by the "@" reference dimensions.
 * canBatchCal decides whether every nested fetch function of a formula may be batched.
 */
package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.collections4.MapUtils;

public class CollectCalculateHelp {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CollectCalculateHelp.class);
	/**
	 * Compared against function names lower-cased with Locale.ENGLISH, both when checking
	 * batchability and when choosing nested functions for child pairs.
	 */
	public static final Set<String> batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();


	/**
	 * Consulted only by excuteCanBatchCal; getChildFormulaPair does not use it when collecting
	 * nested functions.
	 */
	public static final Set<String> batchSupportFormulas4bcm = new HashSet<>(16);
	static {
		batchSupportFormulas4bcm.add("v_data");
	}

	/**
	 * 收集参考维度和浮动项目参数并返回参考维度成员
	 * @param batchCalList 批量计算的公式列表
	 * @param glDimToBcmDim 会计维度到集成维度的映射
	 * @param param2BcmDim 公式参数和维度的对应表
	 * @param filterDimSetting 维度过滤设置
	 */
	public static RefParamResult packRefParam(List<AbstractFormula> batchCalList,
												  Map<String, String> glDimToBcmDim,
												  Table<String, String, String> param2BcmDim,
												  Map<String, Long> filterDimSetting) {
		RefParamResult refParamResult = new RefParamResult();
		// An empty list returns a result with every field still null.
		if(CollectionUtil.isEmpty(batchCalList)){
			return refParamResult;
		}
		//维度以及对应的成员映射
		Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(batchCalList.get(0).getTempleId(), batchCalList.get(0).getFloatarea(), filterDimSetting);
		//处理分录维度，放入refparam参数
		Set<List<String>> isSameGDim = new HashSet<>(10);
		for (AbstractFormula formula : batchCalList) {
			// V_DATA formulas take members straight from the float area. The whole dimToMembs map
			// becomes refParam, and vDataDims keeps the formula's row/column dimensions found in
			// it, in rowcols order. With several V_DATA formulas, the last one's vDataDims and
			// inParams win.
			if(formula.getFormulaStr().startsWith("=V_DATA")){
				//模板引用处理
				refParamResult.setRefParam(dimToMembs);
				List<String> dims = new ArrayList<>(10);
				for(String dim: formula.getRowcols()){
					if(dimToMembs.containsKey(dim)){
						dims.add(dim);
					}
				}
				refParamResult.setVDataDims(dims);
				if(formula instanceof AcctJudgeFormula){
					Map<String,String> varDimMap = new HashMap<>(16);
					for(Map.Entry<String, Object> entry:((AcctJudgeFormula) formula).getInParams().entrySet()){
						varDimMap.put(entry.getKey(),String.valueOf(entry.getValue()));
					}
					// Pairs rowcols with rowcolMemNum by position under the lower-cased dimension
					// name, overwriting an in-param with the same key; e.g. rowcols [Entity,
					// Account] with members [E1, A1] add entity=E1 and account=A1.
					int index = 0;
					for(String row:formula.getRowcols()){
						varDimMap.put(row.toLowerCase(),formula.getRowcolMemNum()[index]);
						index++;
					}
					refParamResult.setInParams(varDimMap);
				}
				continue;
			}
			Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.getFormulaStr());
			// A formula in which the parser found neither float parameters (p1) nor accounting
			// dimensions (p2) is marked and skipped.
			if(pair.p2.isEmpty() && pair.p1.isEmpty() ){
				formula.setMsg("not support formula format.");
				continue;
			}
			//处理浮动参数
			Map<String, Set<String>> floatParam = collectFloatParamMems(param2BcmDim, dimToMembs, formula, pair);
			refParamResult.setFloatParam(floatParam);
			//处理分录维度
			Map<String, Set<String>> glDimToBcmMembs = new HashMap<>(10);
			// Set.add returns false for an equal list, so only the first formula with a given
			// accounting-dimension list, in the same order, does the member lookup.
			if(isSameGDim.add(pair.p2)){
				for(String glDim : pair.p2){
					// Each accounting dimension is translated to its consolidation dimension, and
					// that dimension's float-area members are attached. The first unmapped
					// dimension sets the message and stops the loop.
					if(dimToMembs.containsKey(glDimToBcmDim.get(glDim)) ){
						glDimToBcmMembs.put(glDim,  dimToMembs.get(glDimToBcmDim.get(glDim)));
					}else {
						String msg = String.format(ResManager.loadKDString("公式中的“%s”缺少维度映射，请检查公式取数的维度映射配置。", "CollectCalculateHelp_1", "fi-bcm-business", new Object[0]), glDim);
						formula.setMsg(msg);
						break;
					}
				}
				// Checks getMsg instead of a local flag, so a message set earlier by
				// collectFloatParamMems also blocks the lookup.
				if(formula.getMsg()==null){
					//分录成员获取
					HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
					Map<String, Set<String>> refParam = Maps.newHashMap();
					// The callback's first argument goes to createRefParam, which reads keys of
					// the form "glDim_-bcmMember" and fills glMem2BcmMems and refParam as a side
					// effect. The returned multimap is merged separately.
					HashMultimap<String, String> glDimBcmMem2GlMems = AnalysisFormulaUtil.getAssgrpMapValue(glDimToBcmMembs, (dy, gldim,v) -> {
						createRefParam(dy, glDimToBcmDim, glMem2BcmMems, refParam);
					});
					refParamResult.setRefParam(refParam);
					refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
					refParamResult.setGlMem2BcmMems(glMem2BcmMems);
				}
			}
		}
		return refParamResult;

	}

	/**
	 * 搜集浮动参数
	 * @param param2BcmDim 公式参数和维度的对应表
	 * @param dimToMembs 维度以及对应的成员
	 * @param formula 公式对象
	 * @param pair 公式的浮动参数和会计维度
	 * @return 函数编码|参数 到成员的映射
	 */
	private static Map<String, Set<String>> collectFloatParamMems(Table<String, String, String> param2BcmDim,
																	  Map<String, Set<String>> dimToMembs,
																	  AbstractFormula formula,
																	  Pair<Map<String, List<String>>, List<String>> pair) {
		Map<String, Set<String>> floatParam = new HashMap<>(10);
		// Keys are "formulaNum|param"; e.g. function acct with parameter p1 mapped to dimension
		// Entity gives "acct|p1" pointing to Entity's members. The break leaves only the inner
		// loop, so other function numbers are still checked and a later missing mapping overwrites
		// the message.
		for(Map.Entry<String, List<String>> formula2params : pair.p1.entrySet()){
			String formulaNum = formula2params.getKey();
			for(String param : formula2params.getValue()){
				String bcmDim = param2BcmDim.get(formulaNum, param);
				if(dimToMembs.containsKey(bcmDim) ){
					floatParam.put(formulaNum + "|" + param, dimToMembs.get(bcmDim));
				}else {
					String msg = String.format(ResManager.loadKDString("公式中的 %s 缺少维度映射，请检查公式取数的浮动参数映射配置。", "CollectCalculateHelp_5", "fi-bcm-business", new Object[0]), param);
					formula.setMsg(msg);
					break;
				}
			}
		}
		return floatParam;
	}

	/**
	 * 处理分录引用成员
	 * @param result 会计维度_-集成成员 到会计成员的映射
	 * @param glDimToBcmDim 会计维度到集成维度的映射
	 * @param glMem2BcmMems 会计维度成员映射
	 * @param refParam 引用参数
	 */
	private static void createRefParam(HashMultimap<String, String> result, Map<String, String> glDimToBcmDim,
									   HashMultimap<String, String> glMem2BcmMems,
									   Map<String, Set<String>> refParam) {
		if(result != null){
			// A key "glDim_-bcmMember" holding accounting members {n1, n2} yields glDim-n1 and
			// glDim-n2, each mapped to bcmDim-bcmMember, and adds n1 and n2 to refParam under
			// glDim. Keys that do not split into exactly two parts are skipped.
			for (String key : result.keySet()) {
				String[] split = key.split("_-");
				if (split.length == 2) {
					String glDim = split[0];
					String bcmMem = split[1];
					String bcmDim = glDimToBcmDim.get(glDim);
					Set<String> numbers = result.get(key);
					for (String number : numbers) {
						glMem2BcmMems.put(glDim + "-" + number, bcmDim + "-" + bcmMem);
						refParam.computeIfAbsent(glDim, e -> new HashSet<>()).add(number);
					}
				}
			}
		}

	}

	/**
	 * 根据取数结果以及公式参数和维度的关系，生成批量取数的packkey
	 * @param expressStatusList 展开式
	 * @param formulas 公式列表
	 * @param collectResultSet 取数结果
	 * @param modelId 模型id
	 * @param glMem2BcmMems 会计维度维度成员映射
	 * @param failFormula 失败公式
	 * @param formulaKey2ParamIndex 公式和浮动参数映射，如果没有则为-1
	 * @param param2BcmDim 公式参数和维度的对应表
	 * @return 批量取数packkeys
	 */
	public static List<IPackKey> batchPackKeys(List<ExpressStatus> expressStatusList, List<AbstractFormula> formulas,
											   Map<String, Object> collectResultSet, Long modelId,
											   HashMultimap<String, String> glMem2BcmMems, List<AbstractFormula> failFormula,
											   Map<String, Integer> formulaKey2ParamIndex, Table<String, String, String> param2BcmDim) {
		// A set of member lists, so each distinct combination across all formulas gives exactly
		// one PackKey.
		Set<List<String>> bcmDimMems = new HashSet<>(16);
		List<String> referenceBcmDimList = Lists.newArrayList();
		// expressStatusList and formulas are read by the same index, so they must be aligned, with
		// expressStatusList at least as long.
		for (int i = 0; i < formulas.size(); i++) {
			List<String> childParseExpr = expressStatusList.get(i).getChildParseExpr();
			AbstractFormula formula = formulas.get(i);
			List<Map<String, Object>> formulaResultList = getFormulaResulaList(formula, childParseExpr, collectResultSet);
			List<Integer> formulaParamIndex = Lists.newArrayList();
			// One entry per child expression in childParseExpr order, so it lines up by index with
			// formulaResultList.
			if(MapUtils.isNotEmpty(formulaKey2ParamIndex)) {
				for(String key : childParseExpr) {
					formulaParamIndex.add(formulaKey2ParamIndex.get(key));
				}
			}
			// A formula carrying a message, for example from getFormulaResulaList or packRefParam,
			// goes into failFormula. It is skipped unless the model's CM014 ISSTRINGCHECK setting
			// is on, in which case its keys are still built.
			if (StringUtils.isNotEmpty(formula.getMsg())) {
				failFormula.add(formula);
				if(!ConfigServiceHelper.getBoolChildParam(modelId, "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber())) {
					continue;
				}
			}
			// Reassigned for each formula, so every PackKey built at the end uses the reference
			// dimensions of the last formula that reached this line.
			referenceBcmDimList = bcmDimReference(formula);
			if(formula.getFormulaStr().startsWith("=V_DATA")) {
				// 从取数结果的键（成员的json数组）中获取引用维度成员
				for (Map<String, Object> result : formulaResultList) {
					for(String dimJsonStr: result.keySet()){
						List<String> mems = new ArrayList<>(10);
						JSONArray array = JSONArray.parseArray(dimJsonStr);
						for(Object object: array){
							mems.add(object.toString());
						}
						bcmDimMems.add(mems);
					}
				}
			} else {
				List<Pair<Map<String, List<String>>, List<String>>> childFormulaPair = new ArrayList<>(10);
				Expression exp = getExpression(formula);
				// A parse failure is added to failFormula only once, even if the message check
				// above already added it.
				if (exp == null) {
					formula.setMsg("not support formula format.");
					if (!failFormula.contains(formula)) {
						failFormula.add(formula);
					}
					continue;
				}
				// Adds one pair per batchable nested function in walk order.
				// getBcmMemFromFormulaResult pairs these with formulaResultList by index, so the
				// walk order must match childParseExpr.
				walkFormula(exp, e -> getChildFormulaPair((FunctionExpr) e, childFormulaPair));
				// 获取集成维度和成员
				bcmDimMems.addAll(getBcmMemFromFormulaResult(formulaResultList, referenceBcmDimList, childFormulaPair ,glMem2BcmMems, formulaParamIndex, param2BcmDim));
			}
		}
		List<IPackKey> packKeys = new ArrayList<>(16);
		for(List<String> bcmMems: bcmDimMems){
			packKeys.add(new PackKey(bcmMems, referenceBcmDimList));
		}
		return packKeys;
	}

	/**
	 * 解析公式，生成公式树；解析失败时返回null
	 */
	private static Expression getExpression(AbstractFormula f) {
		// Logs and returns null on parse failure. Callers check for null before walking.
		Expression exp = null;
		try {
			exp = ExcelFormulaPaserHelper.parse(f.getFormulaStr());
		} catch (Exception e) {
			log.error(e);
		}
		return exp;
	}

	/**
	 * 获取引用维度
	 */
	private static List<String> bcmDimReference(AbstractFormula formula) {
		String[] rowcols = formula.getRowcols();
		String[] rowcolMemNum = formula.getRowcolMemNum();
		List<String> referenceBcmDimList = Lists.newArrayList();
		// A position whose member number is "@" marks a reference dimension; e.g. rowcols [Entity,
		// Account, Period] with members [@, A1, @] give [Entity, Period]. The loop runs over
		// rowcolMemNum, so rowcols must be at least as long.
		for (int i = 0; i < rowcolMemNum.length; i++) {
			if ("@".equals(rowcolMemNum[i])) {
				referenceBcmDimList.add(rowcols[i]);
			}
		}
		return referenceBcmDimList;
	}

	/**
	 * 遍历公式树
	 * @param exp 公式树
	 * @param consumer 消费
	 */
	public static void walkFormula(Expression exp, Consumer<FunctionExpr> consumer) {
		// Passes only FunctionExpr nodes to the consumer, in the order walk visits them; with a
		// null consumer nothing is called.
		ExcelFormulaPaserHelper.walk(exp, e -> {
			if (e instanceof FunctionExpr && consumer != null) {
				consumer.accept((FunctionExpr) e);
			}
		});
	}

	/**
	 * 收集可批量取数的嵌套公式的参数维度二元组
	 * @param e 公式树的FunctionExpr
	 * @param childFormulaPair 公式二元组列表，左边为函数编码到浮动参数的映射，右边为会计维度
	 */
	private static void getChildFormulaPair(FunctionExpr e, List<Pair<Map<String, List<String>>, List<String>>> childFormulaPair) {
		// A nested function yields a pair only when its lower-cased name is in the registry's
		// Excel-not-supported set and in batchSupportFormulas, and its text contains "@". Other
		// functions add nothing.
		if(FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) && !isNotBatchCalFormula(e)){
			Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(e.toString());
			childFormulaPair.add(pair);
			return;
		}
	}

	/**
	 * 判断公式是不是不可以批量取数的。
	 */
	private static boolean isNotBatchCalFormula(FunctionExpr e){
		// True when the name is not batchable, or when no "@" appears anywhere in the expression
		// text.
		return !batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
				|| e.toString().indexOf("@") == -1;
	}

	/**
	 * 获取公式会计维度和浮动维度
	 * @param formulaStr 公式字符串
	 * @return 会计维度和浮动维度
	 */
	public static Pair<List<String>, List<String>> getFormulaDimPair(String formulaStr) {
		// Both lists start empty and are filled in place by generateFloatAcctDy, so a formula with
		// nothing found returns two empty lists.
		Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
		AnalysisFormulaUtil.generateFloatAcctDy(formulaStr, pair);
		return pair;
	}

	/**
	 * 从公式结果中获取集成维度和集成维度成员。
	 * 结果的键以“|”分隔，前面为会计维度成员，后面为浮动参数成员。
	 * @param formulaResultList 子公式的取数结果
	 * @param referenceBcmDimList 引用维度
	 * @param childFormulaPair 公式二元组列表，左边为函数编码到浮动参数的映射，右边为会计维度
	 * @param glMem2BcmMems 会计维度维度成员映射
	 * @param formulaParamIndex 各子公式结果中浮动参数的起始位置，-1表示没有浮动参数
	 * @param param2BcmDim 公式和维度、浮动维度的映射
	 * @return 集成维度和集成维度成员
	 */
	private static List<List<String>> getBcmMemFromFormulaResult(List<Map<String, Object>> formulaResultList,
																 List<String> referenceBcmDimList,
																 List<Pair<Map<String, List<String>>, List<String>>> childFormulaPair,
																 HashMultimap<String, String> glMem2BcmMems, List<Integer> formulaParamIndex,
																 Table<String, String, String> param2BcmDim) {
		List<List<String>> bcmMemList = new ArrayList<>(16);
		for(int j=0;j<formulaResultList.size(); j++) {
			// Result j belongs to child pair j, so there must be at least as many pairs as results
			// or get throws IndexOutOfBoundsException.
			Pair<Map<String, List<String>>, List<String>> pair = childFormulaPair.get(j);
			List<String> glIndex = pair.p2;
			// -1 means no float parameters; with an empty formulaParamIndex, every result key is
			// read as accounting members only.
			int floatParamIndex = -1;
			if(!formulaParamIndex.isEmpty()) {
				floatParamIndex = formulaParamIndex.get(j);
			}
			List<String> bcmDims4floatParam = new ArrayList<>(10);
			if(floatParamIndex != -1) {
				// Float-parameter dimensions follow pair.p1's iteration order, and their values
				// are read from the result key in that same order.
				bcmDims4floatParam = getBcmDimsByParams(param2BcmDim, pair.p1);
			}
			for (String glDimMem: formulaResultList.get(j).keySet()) {
				String[] split = glDimMem.split("\\|");
				// 如果不需要处理，则代表所有参数均为会计维度，需要都获取
				//存在多个浮动维度，分录浮动参数需要置前，浮动参数需要在相应的位置
				int paramIndex = bcmDims4floatParam.isEmpty() ? split.length : floatParamIndex;
				Map<String, String> membersByFormula = new HashMap<>(10);
				List<String> memsList = Lists.newArrayList();
				// The key's part count must equal the accounting dimensions plus float dimensions,
				// otherwise the whole batch stops with KDBizException.
				if(split.length != glIndex.size() + bcmDims4floatParam.size()){
					String msg = String.format(ResManager.loadKDString("返回值 %s 维度个数和浮动维度数量 %d 不同。", "CollectCalculateHelp_2", "fi-bcm-business", new Object[0]), glDimMem, glIndex.size() + bcmDims4floatParam.size());
					throw new KDBizException(msg);
				}
				for(int i=0; i<paramIndex ; i++) {
					// Looks up "glDim-glMember" and splits each value at its first "-", so
					// "Entity-E-01" gives Entity and E-01. A later mapping to the same
					// consolidation dimension overwrites an earlier one.
					glMem2BcmMems.get(glIndex.get(i) + "-" + split[i]).forEach(bcm2Mems -> {
						int index = bcm2Mems.indexOf("-");
						membersByFormula.put(bcm2Mems.substring(0, index), bcm2Mems.substring(index + 1));
					});
				}
				// 浮动参数
				for(int i=0; i < bcmDims4floatParam.size(); i++) {
					// Float values start at floatParamIndex, so the parts after the accounting
					// ones line up with bcmDims4floatParam.
					membersByFormula.put(bcmDims4floatParam.get(i), split[i+floatParamIndex]);
				}
				//按引用维度顺序获取成员
				referenceBcmDimList.forEach(dim -> memsList.add(membersByFormula.get(dim)));
				bcmMemList.add(memsList);
			}
		}
		return bcmMemList;
	}

	/**
	 * 获取浮动参数对应的集成维度
	 * @param param2BcmDim 公式和维度、浮动维度的映射
	 * @param paramDims 子公式浮动参数
	 * @return 对应的集成维度
	 */
	public static List<String> getBcmDimsByParams(Table<String, String, String> param2BcmDim,
												  Map<String, List<String>> paramDims) {
		List<String> bcmDims = new ArrayList<>(10);
		if(MapUtils.isEmpty(paramDims)) {
			return bcmDims;
		}
		for(Map.Entry<String, List<String>> formulaNum2param: paramDims.entrySet()){
			// Function numbers are lower-cased before the lookup, so they only match lower-case
			// row keys in param2BcmDim; an unmapped parameter adds null.
			String formulaNum = formulaNum2param.getKey().toLowerCase();
			List<String> params = formulaNum2param.getValue();
			for(String param: params) {
				String bcmDim = param2BcmDim.get(formulaNum, param);
				bcmDims.add(bcmDim);
			}
		}
		return bcmDims;
	}

	/**
	 * 获取子公式的取数结果
	 * @param formula 公式对象
	 * @param childParseExpr 展开的子公式
	 * @param collectResultSet 取数结果
	 * @return 取数结果列表
	 */
	private static List<Map<String, Object>> getFormulaResulaList(AbstractFormula formula,
																  List<String> childParseExpr,
																  Map<String, Object> collectResultSet) {
		List<Map<String, Object>> formulaResultList = Lists.newArrayList();
		// Adds exactly one map per child expression, an empty one for an exception or a missing
		// value, so indexes stay aligned with childParseExpr. Each failure sets the formula's
		// message, and a later failure replaces an earlier one.
		for (String childUUID : childParseExpr) {
			Object v = collectResultSet.get(childUUID);
			if (v instanceof Map) {
				Map<String, Object> value = (Map<String, Object>) v;
				formulaResultList.add(value);
			} else if (v instanceof Exception) {
				String msg = String.format(ResManager.loadKDString("取数接口返回值是异常: %s。", "CollectCalculateHelp_3", "fi-bcm-business", new Object[0]), v);
				formula.setMsg(msg);
				formulaResultList.add(Maps.newHashMap());
			} else {
				String msg = String.format(ResManager.loadKDString("取数接口返回值是空。", "CollectCalculateHelp_4", "fi-bcm-business", new Object[0]), v);
				formula.setMsg(msg);
				formulaResultList.add(Maps.newHashMap());
			}
		}
		return formulaResultList;
	}


	/**
	 * 判断这个获取数据展开式是否可以批量取数
	 * @param f 获取数据展开式
	 * @return 是否可以批量
	 */
	public static Boolean canBatchCal(AbstractFormula f) {
		// Starts true and can only be lowered; a formula that fails to parse is not batchable.
		AtomicBoolean canBatchCal = new AtomicBoolean(true);
		Expression exp = getExpression(f);
		if (exp == null) {
			return false;
		}
		walkFormula(exp, e -> excuteCanBatchCal((FunctionExpr) e, canBatchCal));
		return canBatchCal.get();
	}

	/**
	 * 当前获取数据展开式是可以批量计算的前提下，判断这个展开式的嵌套公式是否都可以批量
	 * @param e 展开式
	 * @param canBatchCal 是否可以批量
	 */
	private static void excuteCanBatchCal(FunctionExpr e, AtomicBoolean canBatchCal) {
		// Once false it stays false because the guard checks the flag first. Functions outside the
		// Excel-not-supported set are ignored, and a listed one passes if either batch set has its
		// name, e.g. a nested v_data passes through batchSupportFormulas4bcm.
		if(canBatchCal.get() && FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))){
			canBatchCal.set(batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) || batchSupportFormulas4bcm.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)));
		}
	}
}
