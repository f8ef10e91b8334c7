/*
 * Builds the page parameters for drilling from a report cell into its source data.
 * getLinkPageParam finds the service config and the link method of a formula type, parses each
 * formula text into sub-formulas keyed by UUID, and collects their formatted parameters and
 * template ids. It then serializes these with toJson and calls a microservice, turning a text
 * reply into FormShowParameter objects. For types starting with "acct", toJson first rewrites the
 * shared parameter map in place through setFy, setScopePeriod and setPeriod, in that order. The
 * getLinkQueryParameter overloads build the floating bcm_rptlinkquerylist form directly from the
 * values they are given.
 */
package kd.fi.bcm.business.linkquery;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.IntExpr;

import org.apache.commons.lang.math.NumberUtils;

public class LinkFormulaUtil {

	/**
	 * Formula types that may go on even when no external service config can be loaded for them.
	 */
	private static final List<String> supportInnerFormula = Arrays.asList("REF","V");

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(false, LinkFormulaUtil.class);

    /**
     * 获取穿透页面参数
     */
	public static List<?> getLinkPageParam(String type, PairList<String, Long> formulas, Map<String, Object> commParam) {
		// Lower-cased with Locale.ENGLISH so the config lookup and the "acct" check below do not
		// depend on the server's default locale.
		type = type.toLowerCase(Locale.ENGLISH);
		// If the lookup below throws, this empty config stays in place and its getters supply any
		// setting missing from the link method map.
		ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();

		try {
			service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(type);
		} catch (Exception e){
			log.info("LinkFormulaUtil"+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e,10));
			// Matched ignoring case, so "ref" or "v" carries on, while any other type without a
			// config returns an empty list.
			boolean isSupport = supportInnerFormula.stream().anyMatch(type::equalsIgnoreCase);
			if (!isSupport){
				return new ArrayList<>();
			}
		}
		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(type);
		Map<String, String> lm = formula.getLinkMethod();
		// Only the exact type "acct" can switch, through the global parameter useLinkMethodOld, to
		// the formula's old link method, and only when that map is present.
		if (type.equals("acct")) {
			boolean useLinkMethodOld = ConfigServiceHelper.getGlobalBoolParam("useLinkMethodOld");
			if (useLinkMethodOld&&formula.getLinkMethodOld() != null){
				lm = formula.getLinkMethodOld();
			}
		}
		// Without a "method" entry there is nothing to invoke, so an empty list is returned before
		// any formula is parsed.
		if (lm == null || lm.isEmpty() || !lm.containsKey("method")) {
			return new ArrayList<>();
		}
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		Map<String, List<Object>> formulaStr = new HashMap<>();
		Map<String, Long> templateMap = new HashMap<>(16);

		// Each pair holds a formula text (p1) and an optional template id (p2). A formula that
		// fails to parse is logged and skipped, so the others still go into the request. Only
		// IFormatParam sub-formulas contribute parameters, but the template id is recorded for
		// every sub-formula UUID when p2 is not null.
		for (Iterator iterator = formulas.iterator(); iterator.hasNext();) {
			Pair<String, Long> p =  (Pair<String,Long>)iterator.next();
			try {
				Pair<String, List<IFormula>> pair = parser.parse(p.p1, coder);
				pair.p2.forEach(fp -> {
					if (fp instanceof IFormatParam) {
						formulaStr.put(fp.getUUID(), ((IFormatParam)fp).formatParam());
					}
					if(p.p2!=null){
						templateMap.put(fp.getUUID(), p.p2);
					}
				});
			} catch (Exception e){
				log.info("LinkFormulaUtil"+ThrowableHelper.generateFirstThreadCauseMessageInfo(e,10));
			}
		}

		// Each of the five call settings comes from the link method map when it has the key, else
		// from the service config.
		String cloudId  = lm.containsKey("cloudId")?lm.get("cloudId"):service.getCloudId();
		String appId      = lm.containsKey("appId")?  lm.get("appId"):service.getAppId();
		String servicename= lm.containsKey("service")?lm.get("service"):service.getService();
		String method     = lm.containsKey("method")? lm.get("method"):service.getMethod();
		String clazzPath  = lm.containsKey("clazzPath")? lm.get("clazzPath"):service.getClazzPath();

		String paramJson = toJson(type, formulaStr, commParam, templateMap);
		log.info("LinkFormulaUtil param: "+ paramJson);
		Object result;
		// The branch tests the service config's class path, while the call passes clazzPath, which
		// the link method map may override.
		if (StringUtils.isNotEmpty(service.getClazzPath())){
			result = MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath,servicename, method, new Object[] { paramJson });
		} else {
			result = MsServiceHelper.invokeService(cloudId, appId, servicename, method, new Object[] { paramJson });
		}
		// A String reply is read as a JSON map. Its "error" map is joined as "key:value，" pairs
		// with the last separator cut, so {"code":"E1"} becomes the KDBizException message
		// "code:E1". Otherwise each "pageParam" string becomes a FormShowParameter, and an empty
		// reply gives an empty list. A List reply is returned as it is, and any other reply gives
		// an empty list.
		if (result instanceof String) {
			log.info("LinkFormulaUtil result: "+ result);
			List<FormShowParameter> ps = new ArrayList<>();
			if (StringUtils.isNotEmpty(result.toString())) {
				try {
					Map<String, Object> resultMap = (Map<String, Object>) JSONUtils.cast(result.toString(),Map.class);
					StringBuilder errMsg = new StringBuilder();
					if(resultMap.get("error") != null) {
						Object errorInfo = resultMap.get("error");
						if(errorInfo instanceof Map) {
							Map<String,String> errorMap = (Map<String,String>) errorInfo;
							errorMap.forEach((k,v) -> errMsg.append(k).append(":").append(v).append("，"));
						}
					}
					if (errMsg.length()>0) throw new KDBizException(errMsg.substring(0, errMsg.length() - 1));

					List<String> params = (List<String>) resultMap.get("pageParam");
					for (String param : params) {
						ps.add(FormShowParameter.fromJsonString(param));
					}
				} catch (IOException e) {
					// The raw reply goes into the message so the text that could not be read as a
					// map is visible.
					throw new KDBizException("cast to map exception:" + result);
				}
			}
			return ps;
		} else if (result instanceof List) {
			return (List<?>) result;
		}
		return new ArrayList<>();
	}

	/**
	 * Acct types mutate the caller's commParam before it is serialized, and the order matters:
	 * setScopePeriod must read the period text before setPeriod replaces it with a number. Other
	 * types send the template map as "linkTemplate" instead.
	 */
	private static String toJson(String formula, Map<String, List<Object>> paramMap, Map<String, Object> commParam, Map<String,Long> templateMap) {
		JSONObject objJson = new JSONObject();
		String formulaName = formula.toLowerCase(Locale.ENGLISH);
		objJson.put("formulaName", formulaName);
		objJson.put("param", paramMap);
		if (formulaName.startsWith("acct")) {
			setFy(commParam);
			setScopePeriod(commParam);
			setPeriod(commParam);
		}else {
			objJson.put("linkTemplate", templateMap);
		}
		objJson.put("commParam", commParam);
		return objJson.toJSONString();
	}

	private static void setFy(Map<String, Object> commParams) {
		// "fy" must be present; its text goes through FormulaAnalyze.setFYOrPeriodDefaultValue and
		// is stored back as an int.
		Object yearNum = commParams.get("fy");
		IntExpr year = FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum.toString());
		commParams.put("fy", year.getValue().intValue());
	}

	private static void setScopePeriod(Map<String, Object> commParams) {
		long modelId = LongUtil.toLong(commParams.get("model"));
		String period = commParams.get("period").toString();
		// Only period codes containing "Q_Q" or "HF" get a scopePeriod pair of effmonth and
		// expmonth from the model's period member tree.
		if (StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))) {

			QFilter modelFilter = new QFilter("model", "=", modelId);
			QFilter periodnumber = new QFilter("number", "=", period);
			DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
					"expmonth, effmonth", new QFilter[] { periodnumber, modelFilter });
			String[] scopePeriod = { periodObj.getString("effmonth"), periodObj.getString("expmonth") };
			commParams.put("scopePeriod", scopePeriod);
		}
	}


	private static void setPeriod(Map<String, Object> commParams) {
		long modelId = LongUtil.toLong(commParams.get("model"));
		String period = commParams.get("period").toString();
		// Keeps the period text unchanged for the mapping match below, since period itself may be
		// converted.
		String originPeriod = commParams.get("period").toString();
		if(StringUtils.isNotEmpty(period)){
			if (period.contains("Q_Q") || period.contains("HF")) {
				QFilter modelFilter = new QFilter("model", "=", modelId);
				QFilter periodnumber = new QFilter("number", "=", period);
				DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
						"id, expmonth, effmonth", new QFilter[] { periodnumber, modelFilter });
				// Replaces the code with the month of its expmonth, padded to two digits: expmonth
				// "3" gives "M_M03" and "12" gives "M_M12".
				period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ? "0" + periodObj.getString("expmonth") : periodObj.getString("expmonth"));
			}
			// A standard period becomes its int form together with a period_type; any other period
			// is sent as 0.
			if (PeriodUtils.isStandardPeriod(period)) {
				commParams.put("period", PeriodUtils.trans2IntPeriod(period));
				commParams.put("period_type", PeriodUtils.getPeriodType(period));
			} else {
				commParams.put("period", 0);
			}
			// original_period holds the period after the quarter-to-month conversion. The mapping
			// lookup below matches on the unconverted value held in originPeriod.
			commParams.put("original_period", period);
			// 按期间维度的成员映射查找原始期间对应的映射成员
			Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
			// Loads the model's mapping entries for the Period dimension. The first entry whose
			// bcmmember equals originPeriod (ignoring case) in a dimension backed by
			// bcm_periodmembertree decides the result. A numeric mapped member such as "5" becomes
			// period 5 with no scopePeriod. Otherwise DataCollectUtil supplies either a range,
			// stored as scopePeriod with isAdjustPeriod, or a single period string. With no
			// matching entry the values set above stay.
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("bcmdim", "=", periodDimId);
			DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity", "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());
			for (DynamicObject memberDim : memberDims) {
				if (memberDim.getString("bcmmember").equalsIgnoreCase(originPeriod)) {
					if(memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")) {
						originPeriod = memberDim.getString("asstmember");
						if (NumberUtils.isNumber(originPeriod)) {
							commParams.put("period", Integer.parseInt(originPeriod));
							commParams.remove("scopePeriod");
							return;
						}
						// 转换公共维度及后处理
						DataCollectUtil.dealScopePeriodByCommonDim(originPeriod, null, periodList -> {
							String[] scopePeriod = { periodList.get(0), periodList.get(1) };
							commParams.put("scopePeriod", scopePeriod);
							commParams.put("isAdjustPeriod", true);
						}, periodStr -> {
							commParams.put("period", periodStr);
							commParams.remove("scopePeriod");
						});
						return;
					}
				}
			}
		}

	}

    /**
     * 获取公式穿透的参数
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String formulas, Object cellValue, String orgNum, String year, String period,
            Map<String, Object> ids) {
        // A null cell value is shown as "0.00"; any other value is sent as its toString text.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("formulas", formulas);
        if (cellValue != null) {
			parameter.setCustomParam("cellValue", cellValue.toString());
		} else {
			parameter.setCustomParam("cellValue", "0.00");
		}
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }

    public static FormShowParameter getLinkQueryParameter(String dataTrace, String orgNum, String year, String period,
            Map<String, Object> ids,String traceInfo) {
		// Uses the entity tab by default.
		return getLinkQueryParameter(true, dataTrace, orgNum, year, period, ids,traceInfo);
    }

    /**
     * The trace variant sends datatrace and traceinfo in place of the formulas and cell value of
     * the formula variant.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String dataTrace, String orgNum, String year, String period,
                                                          Map<String, Object> ids,String traceInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("datatrace", dataTrace);
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.setCustomParam("traceinfo",traceInfo);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }
}
