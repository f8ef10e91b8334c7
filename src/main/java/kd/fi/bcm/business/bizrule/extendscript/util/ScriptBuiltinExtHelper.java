/*
 * Static helpers behind the extended-model built-in functions of business-rule scripts. Most
 * methods look up a service for the given outline through BizRuleExtServiceStrategyFactory on
 * every call and pass their arguments to it unchanged, so which logic runs depends on the outline.
 * The cube-based getColSum is the exception: it builds an AbstractBizRuleExtFuncService directly.
 * A few methods do their work here: date-string parsing, comparing a query's fixed dimensions with
 * the computing context, loading extended-model fields and caching field numbers per thread. In
 * the investment variants, insertRow, setColValue and delRows act on cached data, and the
 * List-based save writes that data.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.service.AbstractBizRuleExtFuncService;
import kd.fi.bcm.business.bizrule.extendscript.service.BizRuleExtServiceStrategyFactory;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * @description: 脚本内建函数扩展工具类
 */
public class ScriptBuiltinExtHelper {

    /**
     * 基于当前范围xdmScopeInfo，获取合并扩展填报模型数据
     * @param args
     * @param argsNum
     * @param outline
     * @return
     */
    public static ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline) {
        // The service is resolved again on each call and nothing is kept in this class, so two
        // calls with different outlines can reach different service implementations.
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getXDMSet(args, argsNum, outline);
    }

    private static void createConditionMap(String dimStr, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String modelNum) {

    }

    /**
     * 取对应模型的对应范围的对应算式
     *
     * @param outline
     * @param modelEntity
     * @param params
     * @return
     */
    public static String[] xSyn(IOutline outline, Map<String, Object> modelEntity, Object[] params) {
        // Returns whatever expression array the outline's service produces for the model entity
        // and params.
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).xSyn(outline, modelEntity, params);
    }

    /**
     * 执行其他业务的扩展算法
     * 根据外部应用范围，填入默认范围寻址执行
     *
     * @param scopeNode     默认寻址范围
     * @param xdmScopeInfo  运行外部应用的数据范围
     * @param expressions   外部应用算式
     */
    public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode scopeNode, XDMScopeInfo xdmScopeInfo,
        String[] expressions) {
        // Runs the expressions through the outline's service. scopeNode supplies the default
        // addressing scope and xdmScopeInfo supplies the external application's data range.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).xRuns(outline, scopeNode, xdmScopeInfo, expressions);
    }

    /**
     * 合计公式查询结果集
     *
     * @param outline
     * @param number
     * @param dataModelNum
     * @param xdmScopeInfo
     * @return
     */
    public static ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum,
        XDMScopeInfo xdmScopeInfo) {
        // Unlike getColSum, this does not call BizRuleUtil.setMethodNeed before delegating.
        return BizRuleExtServiceStrategyFactory.getFuncService(outline)
                .getColSumSet(outline, number, dataModelNum, xdmScopeInfo);
    }

    /**
     * 根据模型、XDMScopeInfo和outline获取从指定字段分组合计的指定列名结算结果
     *
     * @param outline
     * @param number (指定列名)
     * @param xdmScopeInfo
     * @param specialFilter
     * @return ExtendResultSet
     */
    public static ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo,
            ExtendsModel extendsModel, QFilter specialFilter) {
        // The caller supplies the ExtendsModel and an extra QFilter, and the service combines them
        // with the scope.
        return BizRuleExtServiceStrategyFactory.getFuncService(outline)
                .getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, specialFilter);
    }

    /**
     * 基于xdmScopeInfo 给对应的列赋值
     *
     * @param outline
     * @param extDimensionNodeMap
     * @param datamodelNum
     * @param value
     * @param colNumber
     * @param xdmScopeInfo
     */
    public static void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
        String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
            // Scope-based overload: target rows are addressed by xdmScopeInfo, not by investment
            // organisations as in the overload below.
            BizRuleExtServiceStrategyFactory.getFuncService(outline).setColValue(outline, extDimensionNodeMap, datamodelNum, value, colNumber, xdmScopeInfo);
    }

    /**
     * 基于缓存的投资维修改botp给对应的列赋值
     *
     * @param outline
     * @param extDimensionNodeMap
     * @param dataModelNum
     * @param value
     * @param colNumber
     * @param investOrg
     * @param investedOrg
     * @param ownType
     * @param isCustomed
     * @param mergeOrg 投资合并公司
     */
    public static void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
            String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg,
                                    String ownType, boolean isCustomed, String mergeOrg) {
        // Investment overload: rows are addressed by investOrg, investedOrg, ownType, isCustomed
        // and mergeOrg, and the value goes to the cached investment data, not directly to storage.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).setColValue(outline, extDimensionNodeMap, dataModelNum,
            value, colNumber, investOrg, investedOrg, ownType, isCustomed, mergeOrg);
    }

    /**
     *
     * @param value  格式：1904年5月24日 或者 1904/05/24
     * @param description 传说明信息，出现异常时可在异常说明中获知是何处设值
     * @return
     * @throws ParseException
     */
    public static Date getDateByDateStr(String value, String description) throws ParseException {
        // The format is chosen by content, in order: any Chinese character first, then '/', then
        // everything else. A string such as "2020年1/2" therefore takes the Chinese branch.
        Date tempDate;
        if (ChineseUtil.hasChinese(value)) {
            // Each character in the CJK range acts as a separator. For "1904年5月24日" this gives
            // ["1904","5","24"], because split drops the trailing empty string left by the final
            // 日.
            String[] split = value.split("[\u4e00-\u9fa5]");
            // Any other number of pieces, for example "1904年5月", which gives two pieces, raises
            // BizRuleException carrying the caller's description.
            if (split.length != 3) {
                throw new BizRuleException(description);
            }
            int year = Integer.parseInt(split[0]);
            // Calendar months are zero-based, so "5" becomes 4, which is May.
            int month = Integer.parseInt(split[1]) - 1;
            int day = Integer.parseInt(split[2]);
            // The calendar uses the default time zone and locale, and the time of day is set to
            // midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            tempDate = calendar.getTime();
        } else if(value.contains("/")){
            // A new SimpleDateFormat is made per call. parse throws ParseException when the text
            // does not start with a year/month/day pattern, as declared on the method.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            tempDate = simpleDateFormat.parse(value);
        }
        else {
            // A 'T' marks a date-time string, which is converted by DateTimeUtils.parseUTC before
            // the common parseDate step.
            if(value.contains("T"))
            {
                value = DateTimeUtils.parseUTC(value);
            }
            tempDate = DateTimeUtils.parseDate(value);
        }
        return tempDate;
    }

    /**
     * 修改插入指令方法，返回SaveCommand，必须add入SaveCommand，传递到最外层save操作
     *
     * @param outline
     * @param datamodelNum
     * @param oldSaveCommand
     * @param colNumbers
     * @param values
     * @return SaveCommand
     */
    public static SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand,
            String colNumbers, Object[] values) {
        // The outline's service builds the returned SaveCommand from oldSaveCommand, the column
        // numbers and the values.
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).insertRow(outline, datamodelNum, oldSaveCommand, colNumbers, values);
    }

    /**
     * 批量提交数据数据实现接口
     *
     * @param outline
     * @param dataModelNum
     * @param tarATCode      目标租户账套代码
     * @param ctxDimStr   目标租户维度信息
     * @param oldSaveCommand 保存指令
     */
    public static void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand) {
        // Delegates the copy to the target account-set code and dimension context. oldSaveCommand
        // holds the data to submit.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).copy(outline, dataModelNum, tarATCode, ctxDimStr, oldSaveCommand);
    }

    /**
     * 投资维护批量插入数据，回写到botp缓存，外部触发提交
     *
     * @param outline
     * @param dataModelNum
     * @param saveCommands
     * @param investOrg
     * @param investedOrg
     * @param ownType
     * @param columns
     * @param values
     */
    public static void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands,
            String investOrg, String investedOrg, String ownType, String columns,
                                          Object[] values, boolean isCustomed, String mergeOrg) {
        // Investment overload: rows go into the saveCommands list, and a later call to
        // save(outline, List) submits them.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).insertRow(outline, dataModelNum, saveCommands, investOrg, investedOrg, ownType, columns, values, isCustomed, mergeOrg);
    }

    /**
     *
     * @param outline
     * @param saveCommand
     */
    public static void save(IOutline outline, SaveCommand saveCommand) {
        // Persists the commands gathered by the SaveCommand-returning insertRow.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).save(outline, saveCommand);
    }

    /**
     *  投资业务的商户侧模型保存专用
     * @param outline
     * @param saveCommand
     */
    public static void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
        // Submits the InvEDSaveComInfo list filled by the investment insertRow, setColValue and
        // delRows overloads.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).save(outline, saveCommand);
    }

    /**
     * 新增行插入方法，插入行列指令
     * 列名和值之间用|分隔开
     * 数据行之间用$分隔开
     * @param outline
     * @param datamodelNum
     * @param datamodelId
     * @param extGroupId
     * @param colNumbers
     * @param values
     * @param count:插入行数
     */
    public static void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId, String colNumbers,
            Object[] values, int count) {
        // count is passed through with values, so the service decides how values maps onto count
        // rows of colNumbers.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).batchInsertRows(outline, datamodelNum, datamodelId, extGroupId, colNumbers, values, count);
    }

    /**
     * 删除记录
     *
     * @param outline
     * @param datamodelNum
     * @param xdmScopeInfo
     */
    public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        // Rows are selected by the scope in xdmScopeInfo within the named data model.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).delRows(outline, datamodelNum, xdmScopeInfo);
    }

    /**
     * 投资业务删除数据，数据回写botp缓存，外部提供提交时机
     *
     * @param outline
     * @param investOrg
     * @param investedOrg
     * @param ownType
     * @param isCustomed
     * @param mergeOrg:投资合并公司
     */
    public static void delRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg,
        String ownType, boolean isCustomed, String mergeOrg) {
        // Investment deletion is addressed like the investment setColValue, by organisation pair,
        // ownType, isCustomed and mergeOrg.
        BizRuleExtServiceStrategyFactory.getFuncService(outline).delRows(outline, dataModelNum, investOrg, investedOrg, ownType, isCustomed, mergeOrg);
    }

    /**
     * 计算截面数据合计值
     *
     * @param outline
     * @param number
     * @param dataModelNum
     * @param xdmScopeInfo
     * @return
     */
    public static BigDecimal getColSum(IOutline outline, String number, String dataModelNum,
        XDMScopeInfo xdmScopeInfo) {
        // The data model number is registered with BizRuleUtil before the sum is computed.
        // getColValue does the same step, but the other delegating methods do not.
        BizRuleUtil.setMethodNeed(dataModelNum);
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColSum(outline, number, dataModelNum,
            xdmScopeInfo);

    }

    /**
     * 提供给普通机制计算器使用的合计公式
     *
     * @param cube
     * @param dataModel
     * @param fieldNumber
     * @param params
     * @param dimScope      例:entity=G,company=G001,bizmodel=G00402
     * @param extScope      例:[bcmextdim#G001,B100101],[bcmextdim#G001,B100102]
     * @return
     */
    public static BigDecimal getColSum(String cube, String dataModel, String fieldNumber,
        Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        // No outline is available here to pick a strategy, so a new AbstractBizRuleExtFuncService
        // is made on each call and receives the cube, scope strings and params as given.
        return new AbstractBizRuleExtFuncService().getColSum(cube, dataModel, fieldNumber, params, dimScope, extScope);
    }

    /**
     * @param outline
     * @param args(参数:多个字段按逗号分隔（扩展模型字段标识）, 多个值按逗号分隔）
     * @return 返回当前满足条件的所有扩展模型
     */
    public static WhenFilterItem when(IOutline outline, Object[] args) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).when(outline, args);
    }

    /**
     * 转换成机制计算outline
     * @param cube
     * @param params
     * @return
     */
    private static IOutline transferToOutline(String cube, Map<String, Pair<Long, String>> params){
        // Builds a computing outline for a cube: the OLAP connection backs both the Outline and
        // the ComputingContext. The outline must exist before the context is created because the
        // context takes it as an argument, and the context is then attached back to the outline.
        OlapConnection olapConnection = RuleExecuteServiceHelper.getOlapConnection(cube);
        Outline outline = new Outline(olapConnection);
        BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
        // Each param entry is copied into the exec param's common params, so the context sees the
        // same key-to-pair scope.
        params.forEach((k,v)->bizRuleExecParam.addCommonParamPair(k,v));
        outline.setComputingContext(new ComputingContext(olapConnection, outline, bizRuleExecParam.getCommonParam()));
        return outline;
    }

    /**
     * 取某行记录
     *
     * @param outline
     * @param operationId
     * @param number
     * @param datamodelNum
     * @param xdmScopeInfo
     * @return
     */
    public static Object[] getColValue(IOutline outline, long operationId, String number, String datamodelNum,
        XDMScopeInfo xdmScopeInfo) {
        BizRuleUtil.setMethodNeed(datamodelNum);
        // Returns the row values produced by the service for operationId and column number within
        // the scope.
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColValue(outline, operationId, number, datamodelNum, xdmScopeInfo);

    }

    /**
     * 中间业务函数
     * 投资业务 取botp缓存值
     *
     * @param outline
     * @param operationId
     * @param number
     * @param dataModelNum
     * @param investOrg
     * @param investedOrg
     * @param ownType
     * @param isCustomed
     * @param dimMap 投资多维的维度信息
     * @param mergeOrg
     * @return
     */
    public static Object getColValue(IOutline outline, long operationId, String number, String dataModelNum,
                                     String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap, String mergeOrg) {
        // Reads from the cached investment data. dimMap narrows the lookup by the investment's
        // extra dimensions.
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColValue(outline, operationId, number, dataModelNum,
            investOrg, investedOrg, ownType, isCustomed, dimMap, mergeOrg);
    }

    /**
     * 复制数据
     * @param outline
     * @param value
     */
    public static void xCopy(IOutline outline, Object[] value){
        BizRuleExtServiceStrategyFactory.getFuncService(outline).xCopy(outline,value);
    }

    /**
     * 判断维度是否为主体维而且为仅公司间维度
     * @param dimNum
     * @param outline
     * @return
     */
    public static boolean isEntityDimAndIntrOnly(String dimNum, IOutline outline){
        // True only when dimNum is the entity dimension's number and the run's executeType is
        // INTR_ONLY. Any other dimension gives false without reading the outline args.
        return DimTypesEnum.ENTITY.getNumber().equals(dimNum) && isIntrOnlyExectype(outline);
    }

    /**
     * 判断执行方式是否为仅公司间
     * @return
     */
    public static boolean isIntrOnlyExectype(IOutline outline){
        // The enum is compared by identity. A missing or different executeType, including a null
        // value, gives false.
        return BizRuleExecuteTypeEnum.INTR_ONLY == outline.getBuiltin().getArgs().get("executeType");
    }

    /**
     * 判断公式透传上下文是否和机制计算上下文一致（维度相同，交易对手可能不同）
     * @param queryCommand
     * @return
     */
    public static boolean checkIsSameContext(QueryCommand queryCommand) {
        // The check goes over the context's scope items and compares each with the query's
        // dimension filter.
        ComputingContext context = queryCommand.getOutline().getComputingContext();
        Map<String, Pair<Long, String>> scopeItems = context.getScopeItems();
        Map<String, String[]> fixDims = queryCommand.getDimFilter();
        // With no dimension filter on the query, the contexts are treated as the same.
        if (fixDims != null) {
            for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
                String dim = entry.getKey();
                String val = entry.getValue().p2;
                //判断主体成员前面是否带公司 C#00001_0001这种提取0001来比较
                if (SysDimensionEnum.Entity.getNumber().equals(dim) && val.contains("_")) {
                    // An entity member with a company prefix, such as "C#00001_0001", is reduced
                    // to the part after the first underscore, "0001", before it is compared.
                    val = val.split("_")[1];
                }
                String[] curs = fixDims.get(dim);
                // Only a filter with exactly one member is compared. For example, an entity filter
                // ["0002"] against context "0001" gives false, while ["0001","0002"] or a
                // dimension absent from the filter is ignored.
                if (curs != null && curs.length == 1 && !val.equals(curs[0])) {
                    //只要有一个维度成员不相同，就不一致
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 根据扩展模型id查询扩展模型字段集合
     * @param extmodel
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        // Loads the field rows of the extended model by its id, ordered by sequence and then by
        // field number, so callers get a stable column order.
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,synsetting,sequence", new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), "sequence,extfield.number");
        return Arrays.stream(extmodelfield).collect(Collectors.toList());
    }

    /**
     * 获取扩展模型的所有字段标识，用于alias使用
     *
     * @param extModelId 扩展模型id
     * @return
     */
    public static List<String> getExtModelAllFieldNums(long extModelId) {
        // The cache key is the method name plus the model id, so repeated calls in one thread for
        // the same model reuse the first list without building ExtendsModel again.
        return (List<String>) ThreadCache.get("getExtModelAllFieldNums" + extModelId, () -> {
            return new ExtendsModel(extModelId).getFieldEntry().stream().map(f -> f.get("number").toString())
                    .collect(Collectors.toList());
        });
    }

    /**
     * 获取扩展模型的所有字段标识，用于alias使用
     *
     * @param extModelId 扩展模型id
     * @return
     */
    public static String getExtModelAllFieldNumStr(long extModelId) {
        // The field numbers are joined with commas in cached order, for example ["a","b"] becomes
        // "a,b". A model with no fields gives an empty string.
        return String.join(",", getExtModelAllFieldNums(extModelId));
    }

}
