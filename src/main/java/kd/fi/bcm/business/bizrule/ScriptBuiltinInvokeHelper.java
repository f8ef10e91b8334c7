/*
 * Backs the builtin functions that business-rule scripts call for ownership, investment,
 * report-status and consolidation-flow data, all through one IOutline computing context. Each
 * public method checks its positional script arguments and throws BizRuleException with a
 * localized message on bad input. It fills any dimension the script omits from the context's scope
 * items, then queries data entities through QueryServiceHelper or hands off to the investment,
 * template and merge-control helpers. Ownership ratios are stored as percentages: they are divided
 * by 100 when read into JSON and multiplied by 100 when written. The static OWNER_TYPE_MAP and the
 * two dimension lists are shared, read-only lookups for these methods.
 */
package kd.fi.bcm.business.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationScaleHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleReportStatusEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.model.BcmMap;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members. Every builtin takes its context as an argument, so no per-call state
 * is kept between script invocations.
 */
public class ScriptBuiltinInvokeHelper {
    /**
     * Wildcard for one side of an investor_investee pair in getOwnership and getInvestInfo; it is
     * matched case-sensitively there, while delOwnership accepts "all" in any case.
     */
    public final static String ALL = "All";

    /**
     * Private so the class is used only through its static methods.
     */
    private ScriptBuiltinInvokeHelper() {
    }

    /**
     * Maps each script-facing ownership code to the InvRelaTypeEnum type value stored on
     * bcm_invrelation rows. In static mode getOwnership accepts only its keys, and getInvRelations
     * uses the mapped value as the invrelatype filter. The initial capacity of 8 is below the 25
     * entries loaded in the static block, so the map resizes while loading.
     */
    public static final Map<String, String> OWNER_TYPE_MAP = new HashMap<>(8);

    /**
     * Per the getOwnership error text, D is direct holding, A equivalent holding by addition, M
     * equivalent holding by multiplication, SLU same-level joint holding, DLU cross-level joint
     * holding, and UD1 to UD20 the custom ownership types.
     */
    public static final String OWNER_TYPE_D = "D";

    public static final String OWNER_TYPE_A = "A";

    public static final String OWNER_TYPE_M = "M";

    public static final String OWNER_TYPE_SLU = "SLU";

    public static final String OWNER_TYPE_DLU = "DLU";

    public static final String OWNER_TYPE_UD1 = "UD1";

    public static final String OWNER_TYPE_UD2 = "UD2";

    public static final String OWNER_TYPE_UD3 = "UD3";

    public static final String OWNER_TYPE_UD4 = "UD4";

    public static final String OWNER_TYPE_UD5 = "UD5";

    public static final String OWNER_TYPE_UD6 = "UD6";

    public static final String OWNER_TYPE_UD7 = "UD7";

    public static final String OWNER_TYPE_UD8 = "UD8";

    public static final String OWNER_TYPE_UD9 = "UD9";

    public static final String OWNER_TYPE_UD10 = "UD10";
    public static final String OWNER_TYPE_UD11 = "UD11";
    public static final String OWNER_TYPE_UD12 = "UD12";
    public static final String OWNER_TYPE_UD13 = "UD13";
    public static final String OWNER_TYPE_UD14 = "UD14";
    public static final String OWNER_TYPE_UD15 = "UD15";
    public static final String OWNER_TYPE_UD16 = "UD16";
    public static final String OWNER_TYPE_UD17 = "UD17";
    public static final String OWNER_TYPE_UD18 = "UD18";
    public static final String OWNER_TYPE_UD19 = "UD19";
    public static final String OWNER_TYPE_UD20 = "UD20";


    /**
     * Key of the static confirmed ratio, both in the JSON built by createJsonArray and in the
     * confirm-scale map saved by setOwnership; setOwnership compares string literals with the same
     * text, so renaming this constant alone changes nothing there.
     */
    public static final String STATIC_STATE_FIELD = "FinPOWN";

    /**
     * The three dynamic keys below are the only targets setOwnership accepts as its fourth
     * argument, and createJsonArray emits them as JSON keys for dynamic rows.
     */
    public static final String DYNAMIC_STATE_FIELD_BOP = "FinBegPOWN";

    public static final String DYNAMIC_STATE_FIELD_ENDING_BALANCE = "FinEndPOWN";

    public static final String DYNAMIC_STATE_FIELD_CHANGE = "FinMovPOWN";

    /**
     * Used only to fill the function name into the error messages raised by getConFlowStatus.
     */
    public static final String GET_CONFLOWSTATUS = "getConFlowStatus";

    static {
        // Runs once at class load, before any builtin can run, so getOwnership and getInvRelations
        // see the complete code table.
        OWNER_TYPE_MAP.put(OWNER_TYPE_D, InvRelaTypeEnum.DirectRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_A, InvRelaTypeEnum.INDirectRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_M, InvRelaTypeEnum.MultiRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_SLU, InvRelaTypeEnum.SameLevelRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_DLU, InvRelaTypeEnum.MinRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD1, InvRelaTypeEnum.CustomRelaType1.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD2, InvRelaTypeEnum.CustomRelaType2.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD3, InvRelaTypeEnum.CustomRelaType3.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD4, InvRelaTypeEnum.CustomRelaType4.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD5, InvRelaTypeEnum.CustomRelaType5.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD6, InvRelaTypeEnum.CustomRelaType6.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD7, InvRelaTypeEnum.CustomRelaType7.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD8, InvRelaTypeEnum.CustomRelaType8.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD9, InvRelaTypeEnum.CustomRelaType9.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD10, InvRelaTypeEnum.CustomRelaType10.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD11, InvRelaTypeEnum.CustomRelaType11.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD12, InvRelaTypeEnum.CustomRelaType12.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD13, InvRelaTypeEnum.CustomRelaType13.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD14, InvRelaTypeEnum.CustomRelaType14.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD15, InvRelaTypeEnum.CustomRelaType15.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD16, InvRelaTypeEnum.CustomRelaType16.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD17, InvRelaTypeEnum.CustomRelaType17.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD18, InvRelaTypeEnum.CustomRelaType18.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD19, InvRelaTypeEnum.CustomRelaType19.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD20, InvRelaTypeEnum.CustomRelaType20.getType());
    }

    /**
     * Dimensions a getOwnership scope string may name; getInvRelations also uses it to allow only
     * the entity dimension to carry several members.
     */
    public static final List<String> OWNER_SHIP_DIM_LIST = Arrays.asList(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.SCENARIO.getNumber());

    /**
     * Dimensions accepted by isRptStatMatched, getRptStats and getConFlowStatus; each missing one
     * is filled from the context, and getConFlowStatus walks this list in order to do that.
     */
    public static final List<String> RPT_STAT_DIM_LIST = Arrays.asList(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.CURRENCY.getNumber());

    public static final String SPLIT = ",";

    /**
     * @param outline      算法上下文
     * @param customParams 0. 股权数据类型(D/A/M等)或动态股比类型编码 - 必填,
     *                     1. Scope(场景/组织/年/期间) - 选填
     *                     2. 投资公司_被投公司 - 选填
     *                     3. 是否动态股比(true/false) - 选填
     * @return JSONArray 具体数据
     */
    public static JSONArray getOwnership(IOutline outline, Object[] customParams) {
        // The fourth argument counts only when present and non-empty, and it must be exactly
        // "true" or "false" (case-sensitive); null or empty leaves static mode, so dynamic mode is
        // reachable only with four or more arguments.
        boolean isDynamic = false;
        if (customParams.length > 3 && customParams[3] != null && StringUtils.isNotEmpty(customParams[3].toString())) {
            if ("false".equals(customParams[3].toString()) || "true".equals(customParams[3].toString())) {
                isDynamic = Boolean.parseBoolean(customParams[3].toString());
            } else
                throw new BizRuleException(ResManager.loadKDString("请在第四个参数中填入布尔类型。", "ScriptBuiltinInvokeHelper_0", "fi-bcm-business", new Object[0]));
        }
        // The type must be a String. In static mode it must be an OWNER_TYPE_MAP key; in dynamic
        // mode any string passes here, and getInvRelations later checks it against the model's
        // change-type numbers.
        Object ownType = customParams[0];
        if (!(ownType instanceof String) || !(isDynamic || OWNER_TYPE_MAP.containsKey(ownType.toString())))
            throw new BizRuleException(ResManager.loadKDString("getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、或动态股比类型编码。", "ScriptBuiltinInvokeHelper_1", "fi-bcm-business", new Object[0]));

        DynamicObjectCollection invRelations;
        Pair<String, String> investAndInvestedPair;
        // The argument count picks the optional inputs: one argument uses the context scope, two
        // add a scope, three or more also check the investor_investee pair. An empty pair comes
        // back from checkParameter as ("","").
        if (customParams.length == 1) {
            investAndInvestedPair = Pair.onePair("", "");
            invRelations = getInvRelations(ownType.toString(), null, outline, false);
        } else if (customParams.length == 2) {
            investAndInvestedPair = Pair.onePair("", "");
            invRelations = getInvRelations(ownType.toString(), customParams[1], outline, false);
        } else {
            investAndInvestedPair = checkParameter(customParams[2] == null ? "" : customParams[2].toString(), outline, "getOwnership");
            invRelations = getInvRelations(ownType.toString(), customParams[1], outline, isDynamic);
        }

        // With no pair filter, every relation found for the scope is returned. The pair values are
        // read only below this point.
        if (customParams.length == 1 || customParams.length == 2 || customParams[2] == null || StringUtils.isEmpty(customParams[2].toString())) {
            return createJsonArray(ownType.toString(), invRelations, isDynamic);
        }

        String filterInvestOrg = investAndInvestedPair.p1;
        String filterInvestedOrg = investAndInvestedPair.p2;
        // A row is kept when each side is ALL or equals the row's number. For example, "All_C2"
        // keeps every shareholder of C2; checkParameter has already rejected "All_All", so at
        // least one side is concrete.
        DynamicObjectCollection filterInvestAndInvestedOrg = invRelations.stream().filter(invrelation -> {
                            String investOrg = invrelation.getString("shareholder.number");
                            String investedOrg = invrelation.getString("investeecompany.number");
                            return (ALL.equals(filterInvestOrg) || filterInvestOrg.equals(investOrg))
                                    && (ALL.equals(filterInvestedOrg) || filterInvestedOrg.equals(investedOrg));
                        }
                ).collect(Collectors.toCollection(DynamicObjectCollection::new)
                );
        return createJsonArray(ownType.toString(), filterInvestAndInvestedOrg, isDynamic);
    }

    /**
     * Writes one confirmed ratio for an investor_investee pair in the context scenario, year,
     * period and entity. Arguments are value, type code, pair, and an optional target field.
     */
    public static void setOwnership(IOutline outline, Object[] params) {
        // FinPOWN means a static write. Only a call with exactly four arguments can name one of
        // the three dynamic fields; any other fourth value throws, and other argument counts stay
        // static.
        Object pownCode = "FinPOWN";
        if (params.length == 4) {
            pownCode = params[3];
            if (!Arrays.asList("FinBegPOWN", "FinEndPOWN", "FinMovPOWN").contains(pownCode))
                throw new BizRuleException(ResManager.loadKDString("setOwnership函数未指定正确的目标比例字段。静态股比不需要指定，动态股比类型可指定：FinBegPOWN-确认期初持股比例,FinEndPOWN-确认期末持股比例,FinMovPOWN-确认变动持股比例。", "ScriptBuiltinInvokeHelper_11", "fi-bcm-business", new Object[0]));
        }
        boolean isDynamic = !"FinPOWN".equals(pownCode);
        Object value = params[0];
        // The value must be a Number within [0,1] for static or [-1,1] for dynamic. For example,
        // 0.35 passes both, -0.2 passes only dynamic and 1.5 fails both. Building the BigDecimal
        // from toString keeps a double such as 0.1 as exactly 0.1.
        if (!(value instanceof Number) || (!isDynamic && new BigDecimal(value.toString()).compareTo(new BigDecimal(0)) < 0) || (isDynamic && (new BigDecimal(value.toString()).compareTo(new BigDecimal(-1)) < 0)) || new BigDecimal(value.toString()).compareTo(BigDecimal.ONE) > 0)
            throw new BizRuleException(ResManager.loadKDString("setOwnership函数指定的股权比例值，静态股比应为0至1之间的小数，动态股比应为-1至1之间的小数。", "ScriptBuiltinInvokeHelper_6", "fi-bcm-business", new Object[0]));
        // The builtin argument calcTypeWay gates the write: "0" makes dynamic calls return without
        // saving, "1" does the same for static calls, and a missing or other value lets both
        // through.
        Object calcTypeWay = outline.getBuiltin().getArgs().get("calcTypeWay");
        if (calcTypeWay != null && ((isDynamic && "0".equals(calcTypeWay.toString())) || (!isDynamic && "1".equals(calcTypeWay.toString()))))
            return;
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        Object type = params[1];
        // A static type must be a key of the code-to-enum map. A dynamic type must exist in
        // bcm_invrelatype for this model with the change_type category.
        if (!isDynamic && !code2InvRelaTypeEnum.containsKey(type)) {
            throw new BizRuleException(ResManager.loadKDString("setOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看。", "ScriptBuiltinInvokeHelper_8", "fi-bcm-business", new Object[0]));
        } else if (isDynamic) {
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("number", "=", type));
            qFilter.and(new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode()));
            boolean exists = QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter});
            if (!exists) {
                throw new BizRuleException(ResManager.loadKDString("setOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看。", "ScriptBuiltinInvokeHelper_8", "fi-bcm-business", new Object[0]));
            }
        }
        Object invest = params[2];
        // For setOwnership this checks only the "X_Y" format; leaf-member checks run only for
        // delOwnership.
        checkInvestAndInvested(outline, invest, "setOwnership");
        // The scale record takes the scenario, year and period ids (p1) from the context and the
        // entity's p2 value, which other methods here pass to lookups by member number.
        InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
        invRelationScaleInfo.setModel(MemberReader.findModelIdByNum(outline.getModelNum()));
        invRelationScaleInfo.setScenario(outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1);
        invRelationScaleInfo.setYear(outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1);
        invRelationScaleInfo.setPeriod(outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
        invRelationScaleInfo.setRelationType(type.toString());
        // "1" marks dynamic and "0" static; delOwnership uses the same encoding, so a delete finds
        // the rows a set created.
        invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
        invRelationScaleInfo.setOrgUnit(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
        // The earlier format check guarantees two parts: the first is the shareholder and the
        // second the investee.
        invRelationScaleInfo.setShareholder(invest.toString().split("_")[0]);
        invRelationScaleInfo.setInvestCompany(invest.toString().split("_")[1]);
        Map<String, BigDecimal> confirmScaleMap = new HashMap<>(16);
        // Stored as a percentage, so 0.35 is saved as 35.00 under the chosen field; getOwnership
        // divides by 100 when reading it back.
        confirmScaleMap.put(pownCode.toString(), new BigDecimal(value.toString()).multiply(new BigDecimal(100)));
        invRelationScaleInfo.setConfirmScaleMap(confirmScaleMap);
        InvRelationScaleHelper.saveScale(invRelationScaleInfo);
    }

    public static void delOwnership(IOutline outline, Object[] params) {
        // The optional third argument is matched case-insensitively here, unlike getOwnership, and
        // a null third argument keeps static mode.
        boolean isDynamic = false;
        if (params.length == 3 && params[2] != null) {
            if (params[2].toString().equalsIgnoreCase("true") || params[2].toString().equalsIgnoreCase("false")) {
                isDynamic = Boolean.parseBoolean(params[2].toString());
            } else {
                throw new BizRuleException(ResManager.loadKDString("第3个参数请填入布尔类型。", "ScriptBuiltinInvokeHelper_12","fi-bcm-business", new Object[0]));
            }
        }
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        Object type = params[0];
        // Type validation follows the same static and dynamic rules as setOwnership, with the
        // delete-specific message.
        if (!isDynamic && !code2InvRelaTypeEnum.containsKey(type)) {
            throw new BizRuleException(ResManager.loadKDString("delOwnership函数未指定正确的股比类型编码，请前往合并所有权设置页面查看。", "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[0]));
        } else {
            if (isDynamic) {
                Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and(new QFilter("number", "=", type));
                qFilter.and(new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode()));
                boolean exists = QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter});
                if (!exists) {
                    throw new BizRuleException(ResManager.loadKDString("delOwnership函数未指定正确的股比类型编码，请前往合并所有权设置页面查看。", "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[0]));
                }
            }
            // A one-argument call deletes every pair of this type in the context scope, through
            // the "all_all" default.
            Object invest = params.length == 1 ? "all_all" : params[1];
            checkInvestAndInvested(outline, invest, "delOwnership");
            InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
            invRelationScaleInfo.setModel(MemberReader.findModelIdByNum(outline.getModelNum()));
            invRelationScaleInfo.setScenario(outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1);
            invRelationScaleInfo.setYear(outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1);
            invRelationScaleInfo.setPeriod(outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
            invRelationScaleInfo.setRelationType(type.toString());
            invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
            invRelationScaleInfo.setOrgUnit(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
            // A side given as "all" (any case) leaves that field unset on the scale info, so
            // deleteScale receives no shareholder or investee for that side. For example, "all_C2"
            // passes only the investee C2.
            String shareHolder = invest.toString().split("_")[0];
            if (!shareHolder.equalsIgnoreCase("all")) {
                invRelationScaleInfo.setShareholder(shareHolder);
            }
            String investCompany = invest.toString().split("_")[1];
            if (!investCompany.equalsIgnoreCase("all")) {
                invRelationScaleInfo.setInvestCompany(investCompany);
            }
            InvRelationScaleHelper.deleteScale(invRelationScaleInfo);
        }
    }

    /**
     * Checks an investor_investee argument for setOwnership and delOwnership; only the method name
     * changes which checks run.
     */
    private static void checkInvestAndInvested(IOutline outline, Object invest, String method) {
        // String.split drops trailing empty parts, so "A_" yields one part and is rejected,
        // "A_B_C" yields three and is rejected, while "_B" yields two and passes the format check.
        if (invest == null || !invest.toString().contains("_") || invest.toString().split("_").length != 2)
            throw new BizRuleException(String.format(ResManager.loadKDString("函数未指定正确的股比类型编码，%s函数指定的投资对参数格式必须是”投资公司编码_被投资公司编码“。", "ScriptBuiltinInvokeHelper_14", "fi-bcm-business", new Object[0]), method));
        String[] splits = invest.toString().split("_");
        // For delOwnership each concrete side must exist: the investor as a leaf of the
        // intercompany dimension and the investee as a leaf entity. An "all" side skips its
        // lookup.
        if ("delOwnership".equals(method) && !"all".equalsIgnoreCase(splits[0])) {
            IDNumberTreeNode investOrg = MemberReader.findMemberByNumber(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getNumber(), splits[0]);
            if (investOrg == IDNumberTreeNode.NotFoundTreeNode || !investOrg.isLeaf()) {
                throw new BizRuleException(ResManager.loadKDString("无效的投资单位编码或被投资单位编码。", "ScriptBuiltinInvokeHelper_10", "fi-bcm-business", new Object[0]));
            }
        }
        if ("delOwnership".equals(method) && !"all".equalsIgnoreCase(splits[1])) {
            IDNumberTreeNode investedOrg = MemberReader.findEntityMemberByNum(outline.getModelNum(), splits[1]);
            if (investedOrg == IDNumberTreeNode.NotFoundTreeNode || !investedOrg.isLeaf()) {
                throw new BizRuleException(ResManager.loadKDString("无效的投资单位编码或被投资单位编码。", "ScriptBuiltinInvokeHelper_10", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * Parses the optional pair filter for getOwnership and getInvestInfo. An empty value returns
     * ("",""), which both callers treat as no filter.
     */
    private static Pair<String, String> checkParameter(String investAndInvestedPair, IOutline outline, String methodName) {
        if (StringUtils.isEmpty(investAndInvestedPair)) {
            return Pair.onePair("", "");
        }
        // A limit of 2 keeps later underscores in the investee part: "A_B_C" gives investor "A"
        // and investee "B_C". A value with no underscore gives one part and fails.
        String[] pair = investAndInvestedPair.split("_", 2);
        // Each side must be ALL or an existing member; a consolidation (non-leaf) member is
        // allowed here, unlike in delOwnership. "All_All" is refused outright, so a pair filter
        // always names at least one real member.
        boolean valid = !investAndInvestedPair.equals(ALL + "_" + ALL)
                && pair.length == 2
                && isValidInternalCompany(outline, pair[0])
                && isValidOrg(outline, pair[1]);
        if (!valid) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionParameterError"), new Object[]{methodName, investAndInvestedPair});
        }
        return Pair.onePair(pair[0], pair[1]);
    }

    /**
     * True for ALL or for any number found in the intercompany dimension of the model.
     */
    private static boolean isValidInternalCompany(IOutline outline, String org) {
        return ALL.equals(org) ||
                !(MemberReader.findMemberByNumber(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getNumber(), org) == IDNumberTreeNode.NotFoundTreeNode);
    }

    /**
     * True for ALL or for any number found in the entity dimension of the model.
     */
    private static boolean isValidOrg(IOutline outline, String org) {
        return ALL.equals(org) ||
                !(MemberReader.findEntityMemberByNum(outline.getModelNum(), org) == IDNumberTreeNode.NotFoundTreeNode);
    }

    /**
     * Converts query rows into the JSON objects getOwnership returns. The row fields read here
     * must match the select list getInvRelations uses for the same mode.
     */
    private static JSONArray createJsonArray(String ownType, DynamicObjectCollection invrelations, boolean isDynamic) {
        JSONArray array = new JSONArray();
        // A null or empty collection yields an empty array, so a scope with no relations gives []
        // rather than an error.
        if (CollectionUtils.isEmpty(invrelations)) {
            return array;
        }
        // Dividing by 100 always ends in a terminating decimal, so divide needs no rounding mode;
        // stripTrailingZeros turns a stored 35.5000 into 0.355.
        BigDecimal divide = new BigDecimal("100");
        if (!isDynamic) {
            invrelations.forEach(e -> {
                JSONObject jsonOb = new JSONObject();
                jsonOb.put("Entity", e.get("orgunit.number"));
                jsonOb.put("Invest", e.get("shareholder.number"));
                jsonOb.put("Invested", e.get("investeecompany.number"));
                jsonOb.put("CalcPOWN", e.getBigDecimal("equvscale").divide(divide).stripTrailingZeros());
                jsonOb.put("FinPOWN", e.getBigDecimal("confirmscale").divide(divide).stripTrailingZeros());
                jsonOb.put("PMIN", e.getBigDecimal("minconfirmscale").divide(divide).stripTrailingZeros());
                // Only direct-holding rows carry EQMethod and INVPL, taken from isusedinvrule and
                // isconfirmed.
                if (OWNER_TYPE_D.equals(ownType)) {
                    jsonOb.put("EQMethod", e.get("isusedinvrule"));
                    jsonOb.put("INVPL", e.get("isconfirmed"));
                }
                array.add(jsonOb);
            });
        } else {
            // Dynamic rows come from bcm_dynamicstockratio, so the entity is merge.number and
            // there are six ratio fields: computed and confirmed values for opening, ending and
            // change.
            invrelations.forEach(e -> {
                JSONObject jsonOb = new JSONObject();
                jsonOb.put("Entity", e.get("merge.number"));
                jsonOb.put("Invest", e.get("shareholder.number"));
                jsonOb.put("Invested", e.get("investeecompany.number"));
                jsonOb.put("BegPOWN", e.getBigDecimal("openscale").divide(divide).stripTrailingZeros());
                jsonOb.put("EndPOWN", e.getBigDecimal("sharescale").divide(divide).stripTrailingZeros());
                jsonOb.put("MovPOWN", e.getBigDecimal("changescale").divide(divide).stripTrailingZeros());
                jsonOb.put("FinBegPOWN", e.getBigDecimal("confirmopenscale").divide(divide).stripTrailingZeros());
                jsonOb.put("FinEndPOWN", e.getBigDecimal("confirmsharescale").divide(divide).stripTrailingZeros());
                jsonOb.put("FinMovPOWN", e.getBigDecimal("confirmchangescale").divide(divide).stripTrailingZeros());
                array.add(jsonOb);

            });
        }
        return array;
    }

    /**
     * Resolves the scope for getOwnership and queries either static relations or dynamic stock
     * ratios. Any dimension not given in the scope falls back to the context scope item.
     */
    private static DynamicObjectCollection getInvRelations(String ownType, Object dimScope, IOutline outline, boolean isDynamic) {
        // Maps dimension numbers to the member numbers given for them; an absent key means the
        // context value is used.
        Map<String, List<String>> dimMaps = new HashMap<>(4);
        // Three scope forms are accepted: null or empty uses the context; a String is parsed by
        // BizRuleUtil and limited to OWNER_SHIP_DIM_LIST; a non-XDM ScopeInfo contributes every
        // filter value. Any other type throws.
        if (dimScope == null || StringUtils.isEmpty(dimScope.toString())) {
            //do nothing
        } else if (dimScope instanceof String) {
            Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), (String) dimScope);
            BizRuleUtil.checkDimMap(OWNER_SHIP_DIM_LIST, dimMap, ResManager.loadKDString("getOwnership函数维度组合参数只能指定情景、财年、期间和组织。", "ScriptBuiltinInvokeHelper_2", "fi-bcm-business", new Object[0]));
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                dimMaps.putIfAbsent(entry.getKey(), new ArrayList<>(10));
                dimMaps.get(entry.getKey()).add(entry.getValue());
            }
        } else if (dimScope instanceof ScopeInfo && !(dimScope instanceof XDMScopeInfo)) {
            ScopeInfo scopeInfo = (ScopeInfo) dimScope;
            Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
            for (DimensionFilterItem filter : filters) {
                dimMaps.putIfAbsent(filter.getName(), new ArrayList<>(10));
                dimMaps.get(filter.getName()).addAll(filter.getValues());
            }
        } else
            throw new BizRuleException(ResManager.loadKDString("getOwnership函数的维度范围参数错误。","ScriptBuiltinInvokeHelper_15","fi-bcm-business", new Object[0]));
        // Only the entity dimension may carry several members. For example, a ScopeInfo listing
        // two periods fails here.
        boolean isMatch = dimMaps.keySet().stream().anyMatch(dim -> OWNER_SHIP_DIM_LIST.contains(dim) && !DimTypesEnum.ENTITY.getNumber().equals(dim) && dimMaps.get(dim).size() > 1);
        if (isMatch)
            throw new BizRuleException(ResManager.loadKDString("当指定scope范围作为getOwnership函数的上下文维度组合参数时，只允许组织指定层级，情景、财年和期间只能设置单一成员。", "ScriptBuiltinInvokeHelper_16", "fi-bcm-business", new Object[0]));
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Set<Long> orgIds = new HashSet<>(16);
        // With no entity in the scope, the context entity must be a consolidation (non-leaf)
        // member, or the call fails.
        if (dimMaps.get(DimTypesEnum.ENTITY.getNumber()) == null) {
            Long orgId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, orgId);
            if (orgNode.isLeaf())
                throw new BizRuleException(ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置。", "ScriptBuiltinInvokeHelper_4", "fi-bcm-business", new Object[0]));
            orgIds.add(orgId);
        } else {
            // Listed entities that are unknown or leaves are skipped without error. The call fails
            // only when none remain, so [Group, Sub1 (leaf)] queries Group alone.
            dimMaps.get(DimTypesEnum.ENTITY.getNumber()).forEach(entity -> {
                IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, entity);
                if (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
                    orgIds.add(node.getId());
                }
            });
            if (CollectionUtils.isEmpty(orgIds)) {
                throw new BizRuleException(ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置。", "ScriptBuiltinInvokeHelper_4", "fi-bcm-business", new Object[0]));
            }
        }
        // Only the first listed member of scenario, year and period is used; a lookup id of -1 is
        // treated as not found and rejects the call.
        Long scenarioId = dimMaps.get(DimTypesEnum.SCENARIO.getNumber()) == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1 : MemberReader.findScenaMemberByNum(modelNum, dimMaps.get(DimTypesEnum.SCENARIO.getNumber()).get(0)).getId();
        Long fyId = dimMaps.get(DimTypesEnum.YEAR.getNumber()) == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1 : MemberReader.findFyMemberByNum(modelNum, dimMaps.get(DimTypesEnum.YEAR.getNumber()).get(0)).getId();
        Long periodId = dimMaps.get(DimTypesEnum.PERIOD.getNumber()) == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1 : MemberReader.findPeriodMemberByNum(modelNum, dimMaps.get(DimTypesEnum.PERIOD.getNumber()).get(0)).getId();
        if (scenarioId == -1L || fyId == -1L || periodId == -1L)
            throw new BizRuleException(ResManager.loadKDString("getOwnership函数指定的上下文维度或维度成员无效。", "ScriptBuiltinInvokeHelper_3", "fi-bcm-business", new Object[0]));

        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("scenario", "=", scenarioId)).and(new QFilter("year", "=", fyId)).and(new QFilter("period", "=", periodId));
        // Dynamic mode requires the type to be a change-type number of the model. It reads
        // group-level rows with status "0" for the orgs as merge units, newest seqnum first.
        if (isDynamic) {
            Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
            if (!invChangetypeModel.containsKey(ownType)) {
                throw new BizRuleException(ResManager.loadKDString("getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、或动态股比类型编码。", "ScriptBuiltinInvokeHelper_1", "fi-bcm-business", new Object[0]));
            }
            qf.and(new QFilter("merge", "in", orgIds)).and(new QFilter("invchangetype.number", "=", ownType).and("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode()).and(new QFilter("status", "=", "0")));
            return QueryServiceHelper.query("bcm_dynamicstockratio",
                    "shareholder.number,investeecompany.number,openscale,sharescale,changescale,confirmopenscale,confirmsharescale,confirmchangescale,merge.number",
                    qf.toArray(), "seqnum desc");
        } else {
            // Static mode maps the script code to its invrelatype value and reads non-deleted
            // relations whose orgunit is in the set, highest relaseq first.
            qf.and(new QFilter("orgunit", "in", orgIds)).
                    and(new QFilter("invrelatype", "=", OWNER_TYPE_MAP.get(ownType)).and(new QFilter("isdelete", "=", "0")));
            return QueryServiceHelper.query("bcm_invrelation",
                    "shareholder.number,investeecompany.number,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,orgunit.number",
                    new QFilter[]{qf}, "relaseq desc");
        }
    }

    /**
     * 按投资方案查询投资信息
     *
     * @return 符合条件的投资信息
     */
    public static JSONArray getInvestInfo(String solution, IOutline outline, String[] customParams) {
        // The solution number must name a share case of this model. customParams[0] is the
        // optional pair filter and customParams[1] the optional internal flag.
        long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        long invCaseId = checkSolution(solution, modelId, "getInvestInfo");
        Pair<String, String> investAndInvestedPair = checkParameter(customParams[0], outline, "getInvestInfo");
        Boolean isInternal = checkInternal(customParams[1]);
        String filterInvestOrg = investAndInvestedPair.p1;
        String filterInvestedOrg = investAndInvestedPair.p2;
        // Every share relation of the case is loaded, and all filtering is done in memory on the
        // results.
        DynamicObjectCollection invShareRelations = InvestServiceHelper.queryInvShareRelaByModelID(modelId, invCaseId);
        // 条件筛选
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
        // Change-type id to number; should two models share an id, the later value wins.
        Map<Long, String> invChangeMap = invChangetypeModel.values().stream().collect(Collectors.toMap(typeModel -> typeModel.getId(), dy -> dy.number(), (v1, v2) -> v2));
        JSONArray jsonArray = new JSONArray();
        invShareRelations.stream().filter(invShare -> {
            // Shareholder ids are resolved to intercompany numbers and investee ids to entity
            // numbers before comparing. An empty or ALL side does not filter.
            if (StringUtils.isNotEmpty(filterInvestOrg) && !StringUtils.equals(ALL, filterInvestOrg) && !StringUtils.equals(filterInvestOrg, MemberReader.findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(), invShare.getLong("shareholder")).getNumber())){
                return false;
            }
            if (StringUtils.isNotEmpty(filterInvestedOrg) && !StringUtils.equals(ALL, filterInvestedOrg) && !StringUtils.equals(filterInvestedOrg, MemberReader.findEntityMemberById(outline.getModelNum(), invShare.getLong("investeecompany")).getNumber())){
                return false;
            }
            // A null flag keeps every row; otherwise the flag is compared directly with the row's
            // isout value.
            if (isInternal != null && isInternal.booleanValue() != invShare.getBoolean("isout")){
                return false;
            }
            return true;})
                .forEach(invShare -> {
                    JSONObject jsonObject = new JSONObject();
                    // Member numbers are looked up again for output, so each kept row costs two
                    // more member reads.
                    jsonObject.put("invest", MemberReader.findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(), invShare.getLong("shareholder")).getNumber());
                    jsonObject.put("invested", MemberReader.findEntityMemberById(outline.getModelNum(), invShare.getLong("investeecompany")).getNumber());
                    // "Y" is emitted when isout is true, matching the filter above that compares
                    // the flag with isout.
                    jsonObject.put("isInternal", invShare.getBoolean("isout") ? "Y" : "N");
                    // An unknown or missing change-type id gives an empty string rather than null.
                    jsonObject.put("changeType", invChangeMap.containsKey(invShare.getLong("invchangetype")) ? invChangeMap.get(invShare.getLong("invchangetype")) : "");
                    jsonObject.put("currency", MemberReader.findCurrencyMemberById(outline.getModelNum(), invShare.getLong("holderec")).getNumber());
                    try {
                        // The date is reparsed and reformatted as yyyy-MM-dd; a value that cannot
                        // be parsed yields "" instead of failing the call.
                        Date investdate = DateTimeUtils.parseDate(invShare.getString("investdate"), "yyyy-MM-dd");
                        jsonObject.put("investDate", DateTimeUtils.format(investdate, "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        jsonObject.put("investDate", "");
                    }
                    // Percentages are divided by 100 without stripping zeros, so "35.00" becomes
                    // 0.3500; an empty value gives "".
                    jsonObject.put("changePOWN", StringUtils.isEmpty(invShare.getString("changescale")) ? "" : new BigDecimal(invShare.getString("changescale")).divide(new BigDecimal(100)));
                    jsonObject.put("endPOWN", StringUtils.isEmpty(invShare.getString("sharescale")) ? "" : new BigDecimal(invShare.getString("sharescale")).divide(new BigDecimal(100)));
                    jsonObject.put("isControled", invShare.getBoolean("iscontrol") ? "Y" : "N");
                    jsonObject.put("amount", invShare.getString("investamount"));
                    jsonObject.put("remark", invShare.getString("remark"));
                    jsonArray.add(jsonObject);
                });
        return jsonArray;
    }

    /**
     * Exactly "true" or "false" gives a Boolean; null or empty gives null, meaning no filter; any
     * other text throws.
     */
    private static Boolean checkInternal(String internal) {
        Boolean isInternal;
        if ("true".equals(internal) || "false".equals(internal)) {
            isInternal = Boolean.parseBoolean(internal);
        } else {
            isInternal = null;
            if (StringUtils.isNotEmpty(internal)) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionInternalError"), new Object[]{"getInvestInfo"});
            }
        }
        return isInternal;
    }

    /**
     * Looks up the share case by model and number and returns its id; no match throws an error
     * naming the calling function.
     */
    private static long checkSolution(String solution, long modelId, String methodName) {
        DynamicObject invCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number", new QFilter("model", "=", modelId).and("number", "=", solution).toArray());
        if (invCase == null) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionSolutionError"), new Object[]{methodName});
        }
        return invCase.getLong("id");
    }

    /**
     * Maps a ChangeEnum index to a one-letter code: N no change, A increase, D decrease, B
     * disable; any other value gives "".
     */
    private static String formatChangeWay(String changeWay) {
        if (ChangeEnum.NoChange.getIndex().equals(changeWay)) {
            return "N";
        }
        if (ChangeEnum.Increase.getIndex().equals(changeWay)) {
            return "A";
        }
        if (ChangeEnum.Decrease.getIndex().equals(changeWay)) {
            return "D";
        }
        if (ChangeEnum.Disable.getIndex().equals(changeWay)) {
            return "B";
        }
        return "";
    }

    /**
     * Builds the share-relation filter for a model and share case. It keeps same-month rows, plus
     * rows of other months whose sharescale is not zero.
     */
    private static QFilter initQFilter(long modelId, long invCaseId, String reportType, Map<String, String> ctxDims) {
        QFilter filter = new QFilter("model", "=", modelId).and("sharecase", "=", invCaseId);
        QFilter sameMonthFilter =
                new QFilter("issamemon", "=", Boolean.TRUE);
        QFilter scaledOtherMonthFilter =
                new QFilter("issamemon", "=", Boolean.FALSE).and("sharescale", "!=",BigDecimal.ZERO);
        QFilter mergeFilter = sameMonthFilter.or(scaledOtherMonthFilter);
        filter.and(mergeFilter);

        // ctxDims is keyed by short dimension numbers; the PeriodUtils array is read as [start,
        // end] of the year and period.
        String year = ctxDims.get(DimTypesEnum.YEAR.getShortNumber());
        String period = ctxDims.get(DimTypesEnum.PERIOD.getShortNumber());
        Date beginDate;
        Date endDate;
        // ALL bounds only the end, so every investment up to the period end is included.
        if (ReportTypeEnum.ALL.getValue().equals(reportType)) {
            Date[] datearr = PeriodUtils.calcStartAndEndDate(modelId, year, period);
            endDate = datearr[1];
            filter.and("investdategroup", "<=", endDate);

        } else if (ReportTypeEnum.YEAR.getValue().equals(reportType)) {
            // YEAR runs from January 1 of the year to the period end. The year comes from the
            // digits after the "FY" prefix; without that prefix no date bound is added. Clearing
            // the calendar first sets the start to midnight rather than the current time.
            if (year.startsWith("FY")) {
                int realYear = Integer.parseInt(year.substring(2));
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(Calendar.YEAR, realYear);
                beginDate = calendar.getTime();
                filter.and("investdategroup", ">=", beginDate);
                Date[] datearr = PeriodUtils.calcStartAndEndDate(modelId, year, period);
                endDate = datearr[1];
                filter.and("investdategroup", "<=", endDate);
            }

        } else if (ReportTypeEnum.MONTH.getValue().equals(reportType)) {
            // MONTH keeps only investments dated within the period's own start and end.
            Date[] datearr = PeriodUtils.calcStartAndEndDate(modelId, year, period);
            endDate = datearr[1];
            beginDate = datearr[0];
            filter.and("investdategroup", ">=", beginDate);
            filter.and("investdategroup", "<=", endDate);
        }

        return filter;
    }


    /**
     * True when the type is none of YEAR, MONTH or ALL.
     */
    private static boolean invalidReportType(String reportType) {
        return !ReportTypeEnum.YEAR.getValue().equals(reportType)
                && !ReportTypeEnum.MONTH.getValue().equals(reportType)
                && !ReportTypeEnum.ALL.getValue().equals(reportType);
    }

    /**
     * getOwnershipMap(IOutline outline, String key, String parent, String startEntity, String endEntity)
     *
     * @param outline  上下文
     * @param startEntity 起始持股公司
     * @param endEntity 结束持股公司
     * @return 路径经过的所有路径的投资公司以及在该路径中实际的持股比例
     */
    public static JSONArray getOwnershipMap(IOutline outline, String key, String parent, String startEntity, String endEntity) {
        // The share case is chosen for the parent entity in the context scenario; an entity with
        // no case uses 0 so that the key is still well formed.
        Long entityId = MemberReader.findEntityMemberByNum(outline.getModelNum(), parent).getId();
        Long caseId = InvShareCaseSetHelper.findShareCaseByOrg(MemberReader.findModelIdByNum(outline.getModelNum()),
                outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
                        Collections.singleton(entityId)).get(entityId);
        caseId = caseId==null?0L:caseId;
        // Appending the case id keeps walk paths of different share cases apart under one caller
        // key. getOrLoad stores an empty table when the key is absent, so a cold cache returns [].
        String newKey = key +"_"+caseId;
        Table<String, String, Object> holderWalkPaths =
                (Table<String, String, Object>) CacheGenFactory.getCommonCache().getOrLoad(newKey, HashBasedTable::create);
        // Rows are parent numbers and columns "start->end"; each cell holds the list of walk paths
        // between those two entities.
        List<HoldingCalcContext.WalkPath> walkPaths =
                (List<HoldingCalcContext.WalkPath>) holderWalkPaths.get(parent, startEntity + "->" + endEntity);
        JSONArray pathArray = new JSONArray();
        if (CollectionUtils.isNotEmpty(walkPaths)) {
            walkPaths.forEach(walkPath -> {
                if (StringUtils.isNotEmpty(walkPath.getPath())) {
                    // Each path becomes its entity numbers followed by the path's scale. For
                    // example, "A->B->C" with scale 0.4200 gives ["A","B","C",0.42]; a null scale
                    // gives "", and an empty path is skipped.
                    String[] split = walkPath.getPath().split("->");
                    JSONArray onePath = new JSONArray();
                    Collections.addAll(onePath, split);
                    onePath.add(walkPath.getScale() == null ? "" : new BigDecimal(walkPath.getScale().stripTrailingZeros().toPlainString()));
                    pathArray.add(onePath);

                }
            });

        }

        return pathArray;
    }

    /**
     * 判断报表编制状态是否匹配
     * @param outline      算法上下文
     * @param customParams 必填 code
     *                     必填 状态编码
     *                     选填 dims
     * @return true 匹配 false 不匹配
     */
    public static boolean isRptStatMatched(Outline outline, Object[] customParams) {
        // Two String arguments are required and a third, if given, must also be a String; the type
        // message is not localized.
        if (!(customParams[0] instanceof String) || !(customParams[1] instanceof String) || (customParams.length == 3 && !(customParams[2] instanceof String))) {
            throw new BizRuleException("params type error");
        }
        String rptCodes = customParams[0].toString();
        String statCode = customParams[1].toString();
        String dimStr = customParams.length == 3 ? customParams[2].toString() : "";
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // Templates are ordered by sequence, number and version. groupToIds keeps that order, so
        // element 0 of a group is its first version. A repeated number keeps the last template in
        // numToDyn.
        DynamicObjectCollection templates = getTemplates(modelId);
        Map<Long, List<Long>> groupToIds = new HashMap<>();
        Map<String, DynamicObject> numToDyn = new HashMap<>();
        for (DynamicObject template : templates) {
            long groupId = template.getLong("group");
            long templateId = template.getLong("id");
            groupToIds.putIfAbsent(groupId, new ArrayList<>());
            groupToIds.get(groupId).add(templateId);
            numToDyn.put(template.getString("number"), template);
        }

        Set<String> selects = new HashSet<>(16);
        // Comma-separated codes go into a set, so repeated codes are checked once.
        if (rptCodes.contains(",")) {
            selects.addAll(Arrays.stream(rptCodes.split(",")).collect(Collectors.toSet()));
        } else {
            selects.add(rptCodes);
        }
        if (!numToDyn.keySet().containsAll(selects)) {
            throw new BizRuleException(ResManager.loadKDString("isRptStatMatched函数指定了无效的报表编码。","ScriptBuiltinInvokeHelper_17","fi-bcm-business", new Object[0]));
        }

        // The status must be one of the codes BizRuleReportStatusEnum lists, which the message
        // gives as U, I, C and S.
        if (!BizRuleReportStatusEnum.getAllStatus().contains(statCode)) {
            throw new BizRuleException(ResManager.loadKDString("isRptStatMatched函数指定了无效的报表编制状态编码。有效的状态编码为：U（未编制）、I（编制中）、C（编制完成）、S（已上报）。","ScriptBuiltinInvokeHelper_18","fi-bcm-business", new Object[0]));
        }

        // Omitted scenario, entity, year, period and currency come from the context; see
        // checkAndResolveDimStr.
        Map<String, String> dimMaps = checkAndResolveDimStr(outline, dimStr, "isRptStatMatched");
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber()));
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException("entity not found");
        }
        long entityId = entityNode.getId();
        // 区分出来 过滤所有的模板版本
        Set<Long> templateIds = new HashSet<>(16);
        // The first version of each selected group is used for the distribution check, while every
        // version is queried for reports.
        Set<Long> allVersionTemplateIds = new HashSet<>(16);
        for (String sel : selects) {
            List<Long> groups = groupToIds.get(numToDyn.get(sel).getLong("group"));
            if (CollectionUtils.isNotEmpty(groups)) {
                templateIds.add(groups.get(0));
                allVersionTemplateIds.addAll(groups);
            }
        }
        // The entity must be a distribution target of each selected template's first version, or
        // the call fails before any report query.
        Map<Long, Set<Long>> tempToEntities = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, templateIds);
        for (Long templateId : templateIds) {
            Set<Long> entities = tempToEntities.get(templateId);
            if (entities == null || !entities.contains(entityId)) {
                throw new BizRuleException(ResManager.loadKDString("isRptStatMatched函数指定的组织没有分配指定的模板编码。","ScriptBuiltinInvokeHelper_20","fi-bcm-business", new Object[0]));
            }
        }

        QFBuilder reportBuilder = getReportBuilder(outline, modelId, dimMaps, entityId, allVersionTemplateIds);
        if (!(BizRuleReportStatusEnum.getReportStatus(statCode) == ReportStatusEnum.UNWEAVE)) {
            if (BizRuleReportStatusEnum.getReportStatus(statCode) == ReportStatusEnum.WEAVING) {

                // 编制中、 驳回 都展示 编制中
                reportBuilder.add("reportstatus", "in", Arrays.asList(ReportStatusEnum.WEAVING.status(), ReportStatusEnum.BACK.status()));
            } else {
                reportBuilder.add("reportstatus", "=", BizRuleReportStatusEnum.getReportStatus(statCode).status());
            }
        }
        // Collects the templates, of any version, that have a report matching the scope and
        // status.
        Set<Long> completes = QueryServiceHelper.query("bcm_reportentity",
                "id,template", reportBuilder.toArray()).stream().map(dyn -> dyn.getLong("template")).collect(Collectors.toSet());
        // For U the result is true only when no report row exists at all for the selected
        // templates in this scope.
        if (BizRuleReportStatusEnum.getReportStatus(statCode) == ReportStatusEnum.UNWEAVE) {
            return completes.size() == 0;
        } else {
            if (completes.size() == 0) {
                return false;
            }
            // Every selected code needs at least one matching version; the labeled continue moves
            // to the next code. For example, "R1,R2" with only R1 matched returns false.
            o:
            for (String select : selects) {
                List<Long> versions = groupToIds.get(numToDyn.get(select).getLong("group"));
                for (Long version : versions) {
                    if (completes.contains(version)) {
                        continue o;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * 获取报表编制状态
     * @param outline      算法上下文
     * @param customParams 必填 code
     *                     选填 dims
     * @return U,U,U
     */
    public static String getRptStats(Outline outline, Object[] customParams) {
        // The first argument must be a String and an optional second one must also be a String.
        if (!(customParams[0] instanceof String) || (customParams.length == 2 && !(customParams[1] instanceof String))) {
            throw new BizRuleException("params type error");
        }
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        String rptCodes = customParams[0].toString();
        String dimStr = customParams.length == 2 ? customParams[1].toString() : "";
        DynamicObjectCollection templates = getTemplates(modelId);
        Map<Long, List<Long>> groupToIds = new HashMap<>();
        Map<Long, Set<String>> groupToNums = new HashMap<>();
        Map<String, DynamicObject> numToDyn = new HashMap<>();
        Map<Long, DynamicObject> idToDyn = new HashMap<>();
        for (DynamicObject template : templates) {
            long groupId = template.getLong("group");
            long templateId = template.getLong("id");
            groupToIds.putIfAbsent(groupId, new ArrayList<>());
            groupToIds.get(groupId).add(templateId);
            groupToNums.putIfAbsent(groupId, new HashSet<>(16));
            groupToNums.get(groupId).add(template.getString("number"));
            numToDyn.put(template.getString("number"), template);
            idToDyn.put(templateId, template);
        }

        // A list keeps the caller's order and any repeats, so the result has one status per listed
        // code in that order.
        List<String> selects = new LinkedList<>();
        if (rptCodes.contains(",")) {
            selects.addAll(Arrays.stream(rptCodes.split(",")).collect(Collectors.toList()));
        } else {
            selects.add(rptCodes);
        }
        if (!numToDyn.keySet().containsAll(selects)) {
            throw new BizRuleException(ResManager.loadKDString("getRptStats函数指定了无效的报表编码。","ScriptBuiltinInvokeHelper_21","fi-bcm-business", new Object[0]));
        }
        Map<String, String> dimMaps = checkAndResolveDimStr(outline, dimStr, "getRptStats");
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber()));
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException("entity not found");
        }
        long entityId = entityNode.getId();
        // 区分出来 过滤所有的模板版本
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> allVersionTemplateIds = new HashSet<>(16);
        for (String sel : selects) {
            // 所有版本
            List<Long> groups = groupToIds.get(numToDyn.get(sel).getLong("group"));
            if (CollectionUtils.isNotEmpty(groups)) {
                templateIds.add(groups.get(0));
                allVersionTemplateIds.addAll(groups);
            }
        }
        // As in isRptStatMatched, the entity must be a distribution target of each selected
        // first-version template.
        Map<Long, Set<Long>> tempToEntities = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, templateIds);

        for (Long templateId : templateIds) {
            Set<Long> entities = tempToEntities.get(templateId);
            if (entities == null || !entities.contains(entityId)) {
                throw new BizRuleException(ResManager.loadKDString("getRptStats函数指定的组织没有分配指定的模板编码","ScriptBuiltinInvokeHelper_22","fi-bcm-business", new Object[0]));
            }
        }
        QFBuilder reportBuilder = getReportBuilder(outline, modelId, dimMaps, entityId, allVersionTemplateIds);
        Map<String, String> res = new HashMap<>();
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                "id,template,reportstatus", reportBuilder.toArray());
        // Each report row maps through its template's group to the first selected code found in
        // that group's number set.
        for (DynamicObject report : reports) {
            long template = report.getLong("template");
            String reportStatus = report.getString("reportstatus");
            long group = idToDyn.get(template).getLong("group");
            Optional<String> first = groupToNums.get(group).stream().filter(selects::contains).findFirst();
            if (first.isPresent()) {
                String select = first.get();
                String status = res.get(select);
                // Several rows can map to one code because all versions are queried. The stored
                // value stays when it compares lower than or equal to this row's reportstatus
                // string; otherwise the row's translated status replaces it.
                if (status != null && status.compareTo(reportStatus) <= 0) {
                    continue;
                }
                res.put(select, BizRuleReportStatusEnum.transReportStatus(ReportStatusEnum.getStatusEnumBy(reportStatus)));
            }

        }
        // A code with no report row reports U.
        StringJoiner stringJoiner = new StringJoiner(",");
        for (String select : selects) {
            String status = res.get(select);
            stringJoiner.add(status == null ? BizRuleReportStatusEnum.U.getStatus() : status);
        }
        return stringJoiner.toString();

    }

    /**
     * Filters reports by model, resolved scenario, year, period and currency, the entity id, and
     * every template version passed in.
     */
    private static QFBuilder getReportBuilder(Outline outline, Long modelId, Map<String, String> dimMaps, long entityId, Set<Long> allVersionTemplateIds) {
        QFBuilder reportBuilder = new QFBuilder("model", "=", modelId);
        reportBuilder.add("scene", "=", MemberReader.findScenaMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.SCENARIO.getNumber())).getId());
        reportBuilder.add("fyear", "=", MemberReader.findFyMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.YEAR.getNumber())).getId());
        reportBuilder.add("period", "=", MemberReader.findPeriodMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.PERIOD.getNumber())).getId());
        reportBuilder.add("currency", "=", MemberReader.findCurrencyMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.CURRENCY.getNumber())).getId());
        reportBuilder.add("entity", "=", entityId);
        reportBuilder.add("template", "in", allVersionTemplateIds);
        return reportBuilder;
    }

    /**
     * Parses and limits the dimension string, then fills each gap from the context scope's p2
     * value, which is used as the member number.
     */
    private static Map<String, String> checkAndResolveDimStr(Outline outline, String dimStr, String method) {
        Map<String, String> dimMaps = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
        BizRuleUtil.checkDimMap(RPT_STAT_DIM_LIST, dimMaps, String.format(ResManager.loadKDString("%s函数指定了无效的维度成员组合，只允许指定情景、组织、财年、期间和币种。","ScriptBuiltinInvokeHelper_19","fi-bcm-business", new Object[0]), method));
        dimMaps.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p2);
        dimMaps.putIfAbsent(DimTypesEnum.SCENARIO.getNumber(), outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber()).p2);
        dimMaps.putIfAbsent(DimTypesEnum.YEAR.getNumber(), outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2);
        dimMaps.putIfAbsent(DimTypesEnum.PERIOD.getNumber(), outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2);
        // The currency default is the entity's own currency. It is computed after the entity is
        // filled, so it follows the context entity when the script names none.
        dimMaps.putIfAbsent(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber())).getCurrency());
        return dimMaps;
    }

    /**
     * Only enabled common templates used for weaving are read, in sequence, number and version
     * order; the callers rely on this order to take the first version of a group.
     */
    private static DynamicObjectCollection getTemplates(long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        qfBuilder.and("status", "=", TemplateModel.TplStatus.ENABLE.getStatuValue());
        qfBuilder.and("usage", "=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
        return QueryServiceHelper.query("bcm_templateentity",
                "id,number,group",
                qfBuilder.toArray(),
                "sequence,number,versionnumber");
    }

    /**
     * Returns the ids of the members MembRangeItem matches for the given member and range value;
     * the set is new on each call.
     */
    public static Set<Long> getPropertyMember(long modelId, String entityNum, long memId, String memNum, int rangeVal) {
        Set<Long> ids = new HashSet<>(16);
        new MembRangeItem(entityNum, memId, memNum, rangeVal, true, modelId).matchItems(simpleItem -> ids.add(simpleItem.getId()));
        return ids;
    }


    /**
     * getConFlowStatus(IOutline outline, Object[] params)
     *
     * @param outline 上下文
     * @param params 参数
     * @return 合并流水状态
     */
    public static Object getConFlowStatus(IOutline outline, Object[] params) {
        // ctxMap holds script-given dimension members; type 0 is the default when no number is
        // passed.
        Map<String, String> ctxMap = new HashMap<>(6);
        int type = 0;
        // Accepted forms are no arguments, one number, one dimension string, or a number and a
        // string in either order. Only BigDecimal counts as a number, and intValue truncates, so
        // 1.7 becomes 1.
        if (params == null) {
            // do nothing;
        } else if (params.length == 1) {
            if (params[0] instanceof BigDecimal) {
                type = ((BigDecimal) params[0]).intValue();
            } else if (params[0] instanceof String) {
                Map<String, String> map = BizRuleUtil.parseDimStr(outline.getModelNum(), (String) params[0]);
                ctxMap.putAll(map);
                ctxMap.putAll(map);
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]), GET_CONFLOWSTATUS));
            }
        } else if (params.length == 2) {
            String dimStr;
            if (params[0] instanceof BigDecimal && params[1] instanceof String) {
                type = ((BigDecimal) params[0]).intValue();
                dimStr = (String) params[1];
            } else if (params[0] instanceof String && params[1] instanceof BigDecimal) {
                type = ((BigDecimal) params[1]).intValue();
                dimStr = (String) params[0];
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]), GET_CONFLOWSTATUS));
            }
            Map<String, String> map = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);

            ctxMap.putAll(map);
        } else if (params.length == 0) {
            // do nothing
        } else {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]), GET_CONFLOWSTATUS));
        }
        // Only the five report-status dimensions may be named, and the type must be 0 or 1.
        BizRuleUtil.checkDimMap(RPT_STAT_DIM_LIST, ctxMap, String.format(ResManager.loadKDString("%s函数指定了无效的维度成员组合，只允许指定情景、组织、财年、期间和币种。", "ScriptBuiltinInvokeHelper_19", "fi-bcm-business", new Object[0]), GET_CONFLOWSTATUS));
        if (!(type == 0 || type == 1)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]), GET_CONFLOWSTATUS));
        } else {
            for (String dim : RPT_STAT_DIM_LIST) {
                // A missing entity comes from the context entity id and uses getParent_SonNumber
                // rather than the plain number; other missing dimensions take the context p2
                // value, including currency.
                if (DimTypesEnum.ENTITY.getNumber().equals(dim) && !ctxMap.containsKey(dim)) {
                    ctxMap.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberById(outline.getModelNum(), outline.getComputingContext().getScopeItems().get(dim).p1).getParent_SonNumber());
                } else {
                    ctxMap.putIfAbsent(dim, outline.getComputingContext().getScopeItems().get(dim).p2);
                }
            }
            // 查询实体
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            Long orgId = MemberReader.findEntityMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.ENTITY.getNumber())).getId();
            Long scenario = MemberReader.findScenaMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.SCENARIO.getNumber())).getId();

            // 判断是否是引用多版 修改到基础情景
            if (MergeControlHelper.isQuoteScene(modelId, scenario)) {
                scenario = MergeControlHelper.getSrcScene(modelId, scenario);
            }
            Long periodId = MemberReader.findPeriodMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.PERIOD.getNumber())).getId();
            long year = MemberReader.findFyMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.YEAR.getNumber())).getId();
            // 判断组织是否在合并结构中
            FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenario, ctxMap.get(DimTypesEnum.YEAR.getNumber()), periodId);
            // The year is passed as its number while scenario and period are ids. An org outside
            // the effective merge structure returns null, not a status.
            Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, Collections.singletonList(orgId));
            if (effectiveOrg.isEmpty()) {
                return null;
            }

            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);

            // The chosen currency is converted through TransMemberUtil with the context process
            // member, and the second value of the returned pair is used for the status lookup.
            String newCurr = TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, modelId, outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber()).p2, ctxMap.get(DimTypesEnum.CURRENCY.getNumber())).p2;

            MergeControlStatus mcStatus = MergeStatusHelper.getMergeControlStatus(modelId, orgId, scenario, year, periodId, newCurr);
            // Type 0 returns 3 when archived, 2 when submitted, otherwise 1; archive is tested
            // first, so it wins when both hold.
            if (type == 0) {
                if (mcStatus.isArchive()) {
                    return 3;
                }
                if (mcStatus.isSubmit()) {
                    return 2;
                }
                return 1;
            } else {
                // Type 1 returns a map from each stage key to 2 when that stage is committed,
                // otherwise 1.
                BcmMap bcmMap = new BcmMap<>();
                mcStatus.queryStageCommitNumber().forEach((key, val) -> {
                    bcmMap.put(key, val ? 2 : 1);
                });

                return bcmMap;
            }
        }
    }

}
