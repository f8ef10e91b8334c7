package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.common.Tuple;

/**
 * 公式计算上下文信息
 *
 */
public interface ICalContext {

	/**
	 * 前缀常量 - 组织
	 */
	public static final String PREX_ORG = "org";

	/**
	 * 前缀常量 - 期间
	 */
	public static final String PREX_PERIOD = "period";

	/**
	 * 前缀常量 - 年
	 */
	public static final String PREX_YEAR = "year";

	/**
	 * 前缀常量 - 货币
	 */
	public static final String PREX_CURRENCY = "currency";

	/**
	 * 前缀常量 - 情景
	 */
	public static final String PREX_SCENARIO = "scenario";

	/**
	 * 情景ID
	 */
	public static final String SCENARIO_ID = "scenarioId";

	public static final String ORG_ID = "orgId";

	public static final String MODEL_ID = "modelId";

	public static final String YEAR_ID = "yearId";

	public static final String PERIOD_ID = "periodId";

	public static final String CURRENCY_ID = "currencyId";

	public static final String PROCESS = "process";

	public static final String COMMON_DIMENSION = "commondimension";
	
	/**
	 * An interface field is implicitly public static final, so this one unsynchronized map is
	 * shared by every context and thread. Final fixes only the reference; its contents stay
	 * mutable.
	 */
	public final static HashMap<String, RateModel> rateModel = new HashMap<>(8);
	
	/**
	 * 是一套归集取数，会批量查询影响公式(归集表样跳转性能优化用到)
	 */
	String IS_CALC_COLLECT = "is_calc_collect";
	
	/**
	 * 单角色归集取数的情况(单角色包括本角色和非角色单人组合，即如果非角色为多个人，归集取数条件可多个)
	 */
	String IS_CALC_COLLECT_SINGLE = "is_calc_collect_single";
	
	/**
	 * 是否是获取影响公式归集过程中的固定维度参数(作用于getStableParams())
	 */
	String IS_CALC_COLLECT_REF_PARAM = "is_calc_collect_ref_param";
	
	/**
	 * 是否是获取具体取数公式中非页面维度数据(作用于getFloatParams())
	 */
	String IS_CALC_COLLECT_FLOAT_PARAM = "is_calc_collect_float_param";
	
	/**
	 * v公式返回的值的维度
	 */
	String V_DATA_RETURN_DIMS = "v_data_return_dims";
	
	/**
	 * v公式入参中跨表取数的跨表公式中可变的维度，如 SUM([DIR101],Total的直接下级)
	 * 那么DIR101的二次标识：DIR101.Num就是V公式的可变维度
	 */
	String V_DATA_VARIABLE_DIMS = "v_data_variable_dims";

	/**
	 * 贯穿于整个V公式分析周期中保持一致的维度，如SUM([DIR101],Total 的直接下级) 那么Total就是页面维度
	 */
	String V_DATA_PAGE_DIMS = "v_data_page_dims";

	/**
	 * 获取模型
	 * @return 返回值是模型的number字符串。
	 */
	String getCubeNumber();

	/**
	 * 获取年.
	 *
	 * @return the year.
	 */
	String getYear();

	/**
	 * 获取期间
	 *
	 * @return the period.
	 */
	String getPeriod();

	/**
	 * 获取实体.
	 *
	 * @return the org.
	 */
	String getOrg();

	/**
	 * 获取情景.
	 *
	 * @return the scenario.
	 */
	String getScenario();

	/**
	 * 获取币种.
	 *
	 * @return the currency.
	 */
	String getCurrency();

	/**
	 * 获取公共维度.
	 *
	 * @return the common dimension.
	 */
	String getCommonDimension();

	/**
	 * 设置公共维度.
	 *
	 * @param commonDimension 公共维度
	 */
	void setCommonDimension(String commonDimension);

	/**
	 * 获取模型.
	 *
	 * @return the model id.
	 */
	Long getModelId();

	/**
	 * 获取年.
	 *
	 * @return the yearId.
	 */
	Long getYearId();

	/**
	 * 获取期间.
	 *
	 * @return the periodId.
	 */
	Long getPeriodId();

	/**
	 * 获取实体.
	 *
	 * @return the org id.
	 */
	Long getOrgId();

	/**
	 * 获取情景.
	 *
	 * @return the scenario id.
	 */
	Long getScenarioId();

	/**
	 * 获取币种.
	 *
	 * @return the currency id.
	 */
	Long getCurrencyId();

	/**
	 * 获取计算上下文属性.
	 *
	 * @param <T> the return value type.
	 * @param key the key
	 * @return the property.
	 */
	<T> T getProperty(String key);

	/**
	 * 设置计算上下文属性.
	 *
	 * @param <T> the generic type.
	 * @param key the key
	 * @param val the val
	 */
	<T> void setProperty(String key, T val);

	/**
	 * 移除计算上下文属性.
	 *
	 * @param key the key
	 */
	void removeProperty(String key);

	/**
	 * 获取计算服务
	 *
	 * @return the calculate service.
	 */
	CalculateService getCalculateService();

	/**
	 * 获取多维引擎数据.
	 *
	 * @return the neDataProvider
	 */
	default INestDataProvider getNestDataProvider() {
		// The default setter below is a no-op. On an implementation that overrides neither method,
		// a provider that was set is silently dropped and this still returns null.
		return (INestDataProvider) null;
	}

	/**
	 * 设置多维引擎数据.
	 *
	 * @param ndp the engine data provider
	 */
	default void setNestDataProvider(INestDataProvider ndp) {

	}

	/**
	 * 获取外部公式需要的数据提供器.
	 *
	 * @return the external data provider
	 */

	default IExternalDataProvider getExternalDataProvider() {
		// Same pairing as the nest provider: without an override, set is ignored and get is null.
		return (IExternalDataProvider) null;
	}

	/**
	 * 设置外部公式需要的数据提供器.
	 *
	 * @param ndp the external data provider
	 */
	default void setExternalDataProvider(IExternalDataProvider ndp) {

	}

	/**
	 * 设置公式句柄.
	 *
	 * @param handle the handle
	 */
	default void setFormulaHandle(IFormulaHandle handle) {
	}

	/**
	 * 获取公式句柄.
	 *
	 * @return the formula handle
	 */
	default IFormulaHandle getFormulaHandle() {
		// Default contexts have no formula handle, so callers must treat null as "none".
		return null;
	}

	/**
	 * 处理流程列表.
	 *
	 * @return the processList
	 */
	List<String> getProcessList();

	/**
	 * 处理流程列表.
	 *
	 * @param processList the processList to set
	 */
	void setProcessList(List<String> processList);

	/**
	 * 当前算法历史对齐以哪个流程号填充.
	 *
	 * @param process the process to set
	 */
	void setProcess(String process);

	/**
	 * 当前算法历史对齐以哪个流程号填充
	 *
	 * @return the process
	 */
	String getProcess();

	/**
	 * bpNumber映射流程id
	 *
	 * @param bpNumber2Id the bpNumber2Id to set
	 */
	void setBpNumber2Id(Map<String, Long> bpNumber2Id);

	/**
	 * bpNumber映射流程id
	 *
	 * @return the bpNumber2Id
	 */
	Map<String, Long> getBpNumber2Id();

	/**
	 * 是否是已填报公式重算，在进行重算的情况下，排除对公式本身进行数据回填的操作
	 *
	 * @return the isFilled
	 */
	boolean isFilled();

	/**
	 * 设置默认参数句柄.
	 *
	 * @param handle the handle
	 */
	default void setDefaultParamHandle(IFormulaHandle handle) {
	}

	/**
	 * 获取默认参数句柄.
	 *
	 * @return the default param handle
	 */
	default IFormulaHandle getDefaultParamHandle() {
		// Null by default, the same as the other handles. Only implementations that override both
		// the setter and the getter keep a value.
		return null;
	}

	/**
	 * 判断是否由投资串过来的，投资模型串剩余自有、实收资本金公式
	 *
	 * @return 是否来自投资
	 */
	default boolean isFromInvest() {
		// Only contexts that override this report true. All others count as not coming from
		// invest.
		return false;
	}

	/**
	 * 设置归集计算数据回调句柄
	 * 
	 * @param handle 回调句柄
	 */
	default void setCollectResultHandle(ICollectResultHandle handle) {
	}

	/**
	 * 获取归集计算数据回调句柄
	 * 
	 * @return 回调句柄
	 */
	default ICollectResultHandle getCollectResultHandle() {
		// Null unless overridden. Collect callbacks are therefore optional, and callers must check
		// for null before invoking.
		return null;
	}

	/**
	 * 设置归集计算稳定数据回调句柄
	 * 
	 * @param handle 回调句柄
	 */
	default void setCollectStableResultHandle(ICollectStableResultHandle handle) {
	}

	/**
	 * 获取归集计算稳定数据回调句柄
	 * 
	 * @return 回调句柄
	 */
	default ICollectStableResultHandle getCollectStableResultHandle() {
		// Same contract as the collect result handle: null means no stable-result callback.
		return null;
	}

	/**
	 * 设置检查当前公式是否可计算句柄.
	 *
	 * @param predicate 检查句柄
	 */
	default void setCheckFormulaHandle(Predicate<IFormula> predicate) {
	}

	/**
	 * 获取检查当前公式是否可计算句柄
	 *
	 * @return 检查句柄
	 */
	default Predicate getCheckFormulaHandle() {
		// Raw Predicate here. AbstractCalContext narrows it to Predicate<IFormula>, which still
		// overrides this. Null means no check is applied.
		return null;
	}

	/**
	 * 设置V公式期初归集数据回调句柄
	 * @param handle 回调句柄
	 */
	default void setVFormulaPeriodHandle(IFormulaHandle handle) {
	}

	/**
	 * 获取V公式期初归集数据回调句柄
	 * @return 回调句柄
	 */
	default IFormulaHandle getVFormulaPeriodHandle() {
		// Null by default. Only contexts that store the handle return it.
		return null;
	}

	/**
	 * 获取转换业务规则缓存参数
	 * @return 缓存参数
	 */
	Map<String, Tuple<String, String,String>> getConvertParam();
}
