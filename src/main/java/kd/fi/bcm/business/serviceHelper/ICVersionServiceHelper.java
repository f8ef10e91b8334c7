/*
 * Manages the intercompany version mode of a model's InternalCompany dimension. Switching it on
 * rebuilds OLAP state and member tags, and the query methods say which intercompany members are
 * forbidden or usable in a given fiscal year and period. openICVersion first drops IC_FUN_
 * piecewise expressions and IC_SCOPE_ cube data scopes through OLAP function calls, then tags leaf
 * members internal or external by their parent and sets aggregation expressions. The query methods
 * load bcm_icmembertree rows with their forbidden records, turn the period into a yyyyMMdd-style
 * integer via convertPeriodDay and compare it with each record's effective and expiry dates.
 * Results go into the common global cache under keys built from model, year, period and method,
 * and the three methods taking a VersionParam return empty sets or plain lookups when parameter
 * CM060 is off.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.BlackWhiteScopeItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.PiecewisePairMetadataItem;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class ICVersionServiceHelper {

    /**
     * Timing logger: each startWatch below is paired with an errorEnd call whose message marks the
     * end of that timed stage.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, ICVersionServiceHelper.class);

    /**
     * Name prefix for cube data scopes tied to intercompany versioning; dropScopes removes only
     * scopes whose name starts with it.
     */
    private final static String IC_SCOPE = "IC_SCOPE_";
    /**
     * Name prefix for intercompany piecewise expressions on ICEntity and ICOEntity;
     * resetICPiecewise drops only expressions whose name starts with it.
     */
    private final static String IC_FUN = "IC_FUN_";
    /**
     * Columns loaded for bcm_icmembertree rows: the forbiddenrecords entries with their effective
     * and expiry dates and forbiddentype drive every validity check below, and parent.number
     * decides whether a row is on the internal or external side.
     */
    private final static String SELECT_FIELD = "id,number,parent.number,forbiddenrecords.forbiddeneffdate,forbiddenrecords.forbiddenexpdate,forbiddentype";


    /**
     * 开启内部公司新版本下的相关配置
     *
     * @param modelId 模型id
     */
    public static synchronized void openICVersion(long modelId) {

        // Steps run in a fixed order: old IC piecewise expressions and scopes are dropped, the
        // tags internal, external and ICNone are created, members are re-tagged, and only then are
        // aggregation expressions set that name those tags. Any failure is logged and rethrown as
        // KDBizException carrying only the original message.
        try {
            logger.startWatch();
            String modelNum = MemberReader.findModelNumberById(modelId);
            resetICPiecewise(modelNum);
            SlowEvolvingServiceHelper.createTags(modelNum, PresetConstant.INTERNALCOMPANY_DIM, new String[]{"internal", "external", "ICNone"});
            logger.errorEnd("ic version create dimension tags end.");
            logger.startWatch();
            Collection<IDNumberTreeNode> allNodes = MemberReader.getAllNodeByDimNum(PresetConstant.INTERNALCOMPANY_DIM, modelNum);
            List<String> internalNumbers = new ArrayList<>(16), externalNumbers = new ArrayList<>(16);
            // Every member number, leaf or not, is collected so the TAG_IC_TOTAL tags can be
            // removed from all of them before re-tagging.
            List<String> allNumbers = allNodes.stream().map(m -> m.getNumber()).collect(Collectors.toList());
            // Only leaves are sorted, and only by their direct parent: children of ICEntity go to
            // internal, children of ICOEntity to external, and ICNone plus leaves under any other
            // parent go to neither list.
            allNodes.stream().filter(a -> a.isLeaf() && !a.getNumber().equals("ICNone"))
                    .forEach(a -> {
                        if ("ICEntity".equals(a.getParent().getNumber())) {
                            internalNumbers.add(a.getNumber());
                        } else if ("ICOEntity".equals(a.getParent().getNumber())) {
                            externalNumbers.add(a.getNumber());
                        }
                    });
            logger.errorEnd("ic version load dimension cache end.");

            logger.startWatch();
            // Untagging first removes earlier assignments, so repeated runs of openICVersion, as
            // batchSynchroMemberSlowEvolving does, do not stack old tags; ICNone is then tagged on
            // its own.
            SlowEvolvingServiceHelper.untagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.TAG_IC_TOTAL, allNumbers);
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICNone", Lists.newArrayList("ICNone"));
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "internal", internalNumbers);
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "external", externalNumbers);
            logger.errorEnd("ic version tag members end.");


            logger.startWatch();
            // ICOEntity and ICEntity get slow-evolving expressions over their side's tag, while
            // ICTotal and InternalCompany aggregate the comma-joined tag lists TAG_IC_TOTAL and
            // TAG_INTERNAL_COMPANY.
            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICOEntity", "external");
            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICEntity", "internal");
            SlowEvolvingServiceHelper.setAggTagExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICTotal", String.join(",", PresetConstant.TAG_IC_TOTAL));
            SlowEvolvingServiceHelper.setAggTagExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "InternalCompany", String.join(",", PresetConstant.TAG_INTERNAL_COMPANY));
            logger.errorEnd("ic version set expression end.");

        } catch (Exception ex) {
            String error = "ic version open fail.";
            logger.error(error + ThrowableHelper.toString(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 返回同时为内部组织和外部组织的公司编码
     *
     * @param modelId 模型id
     * @return 公司编码集合
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getVersionRecord(long modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The result depends only on the model, so the key is the dimension-scoped key of
        // bcm_entitymembertree plus a method suffix; the loader runs only on a cache miss.
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_entitymembertree") + "#getVersionRecord";
        return (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            // Keeps entities flagged both as inner organisation and, through entitypart, as outer
            // organisation; getValidIC and batchSynchroMemberSlowEvolving treat these numbers as
            // versioned members.
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("isinnerorg", "=", true));
            filter.and(new QFilter("entitypart.isouterorg", "=", true));
            return QueryServiceHelper.query("bcm_entitymembertree", "number", filter.toArray()).stream()
                    .map(m -> m.getString("number")).collect(Collectors.toSet());
        });
    }

    /* 日期转为yyyyMMdd格式的整数 */
    private static int convertDate(Date date) {
        // A null date becomes 0, so a missing effective date lets any period value pass the start
        // check, since every period value is at least 0.
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are zero-based, hence the +1. Day 15 of month 3 in year Y gives Y*10000
        // + 315, so the integers sort in the same order as the dates. The default time zone is
        // used.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static int convertToMonth(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Same layout as convertDate with the day part left at 0, e.g. any day of month 3 in year
        // Y gives Y*10000 + 300; used as TreeMap keys, so all changes within one month fall on one
        // key.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100;
    }

    private static int convertPeriodDay(long modelId, long yearId, long periodId) {

        // Builds the integer compared against convertDate values: fiscal year times 10000 plus the
        // period node's getPeriodLastDay value.
        int year = MemberReader.findFyMemberById(modelId, yearId).getYear();
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        // Unknown period: returns year*10000, which is below every date of that year, so only
        // forbidden ranges starting in earlier years or with no start date can match.
        if (periodNode == null || periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            return year * 10000;
        }
        // Adjustment periods are replaced by the period named in their relatednumber property, so
        // they are judged on that related period's last day.
        if ((boolean) periodNode.getProperty("isadjust")) {
            String relatedNum = (String) periodNode.getProperty("relatednumber");
            periodNode = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId), relatedNum);
        }
        return year * 10000 + periodNode.getPeriodLastDay();
    }

    /**
     * 开启新版本时，重置内部公司的分段表达式和数据范围
     *
     * @param modelNum 模型编码
     */
    private static void resetICPiecewise(String modelNum) {

        // Piecewise expression names are gathered per side and only IC_FUN_ names are kept, so
        // other expressions on ICEntity and ICOEntity stay untouched. The drops run before
        // dropScopes, and all of them act on the OLAP cube named by the model number.
        Set<String> innerName = new HashSet<>(16), outerName = new HashSet<>(16);
        List<String> innerPiecewise = findPiecewise(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICEntity");
        List<String> outerPiecewise = findPiecewise(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICOEntity");
        innerPiecewise.stream().filter(i -> i.startsWith(IC_FUN)).forEach(name -> innerName.add(name));
        outerPiecewise.stream().filter(i -> i.startsWith(IC_FUN)).forEach(name -> outerName.add(name));
        //reset ic function piecewise
        dropIcPiecewise(modelNum, "ICEntity", innerName);
        dropIcPiecewise(modelNum, "ICOEntity", outerName);
        //reset ic data cube scope
        dropScopes(modelNum);
    }

    private static void dropScopes(String modelNum) {
        logger.startWatch();
        // Every data scope of the cube is listed, and only IC_SCOPE_ ones are wrapped as
        // BlackWhiteScopeItem for one drop command whose owner is the cube itself.
        List<String> scopes = findCubeDataScope(modelNum);
        Set<MetadataItem> items = new HashSet<>(16);
        scopes.stream().filter(i -> i.startsWith(IC_SCOPE)).forEach(name -> items.add(new BlackWhiteScopeItem(name)));
        OlapScopeHelper.execCubeMetadata(modelNum, modelNum, MetadataTypes.CubeDataScope,
                CommandTypes.drop, items.toArray(new MetadataItem[]{}));
        logger.errorEnd(String.format("ic version drop ic scopes. modelNum:%s", modelNum));
    }

    private static void dropIcPiecewise(String modelNum, String number, Set<String> piecewiseName) {
        // An empty name set sends no OLAP command.
        if (CollectionUtil.isEmpty(piecewiseName)) {
            return;
        }
        // Piecewise expressions are owned by a member, so the owner is the dotted path
        // model.dimension.member, e.g. <model>.<IC dimension>.ICEntity.
        String ownerName = modelNum + "." + PresetConstant.INTERNALCOMPANY_DIM + "." + number;
        PiecewisePairMetadataItem[] items = new PiecewisePairMetadataItem[piecewiseName.size()];
        int i = 0;
        for (String item : piecewiseName) {
            items[i++] = new PiecewisePairMetadataItem(item);
        }
        OlapScopeHelper.execCubeMetadata(modelNum, ownerName, MetadataTypes.PiecewiseExpression,
                CommandTypes.drop, items);
    }


    private static List<String> findPiecewise(String cubeNum, String dimNumber, String number) {
        // The OLAP getFactorsV2 function addresses a member as dimension@member.
        String path = dimNumber + "@" + number;
        List<String> expressionList = new ArrayList<>(16);
        // The connection is closed by try-with-resources; failures are logged and rethrown
        // unchanged.
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            propertyBag.set("path", path);
            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getFactorsV2", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);
            PropertyBag result = command.executeFunction();
            // Only the first result element is read, and only when its name equals the requested
            // member; any missing or empty part of the JSON yields an empty list instead of an
            // error.
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0) {
                return expressionList;
            }
            JSONObject jsonObject = resultArray.getJSONObject(0);
            if (jsonObject == null) {
                return expressionList;
            }
            String name = jsonObject.getString("name");
            if (!number.equals(name)) {
                return expressionList;
            }
            JSONObject calcExpression = jsonObject.getJSONObject("calcExpression");
            if (calcExpression == null) {
                return expressionList;
            }
            JSONArray expressions = calcExpression.getJSONArray("expressions");
            if (expressions == null || expressions.size() == 0) {
                return expressionList;
            }
            for (int i = 0; i < expressions.size(); i++) {
                JSONObject expression = expressions.getJSONObject(i);
                // Null entries in expressions are skipped; names keep the order in which the
                // result lists them.
                if (expression != null) {
                    expressionList.add(expression.getString("name"));
                }
            }
            return expressionList;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    private static List<String> findCubeDataScope(String cubeNum) {
        List<String> scopeList = new ArrayList<>(16);
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            // getCubeDataScopes lists all data scopes of the cube; every element's name is
            // returned, with no prefix filter at this point.
            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getCubeDataScopes", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);
            PropertyBag result = command.executeFunction();
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0) {
                return scopeList;
            }
            for (int i = 0; i < resultArray.size(); i++) {
                scopeList.add(resultArray.getJSONObject(i).getString("name"));
            }
            return scopeList;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 获取某一层级下的所有不可用的内部和外部公司
     *
     * @param param 参数
     * @return 不可用成员id集合
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> getInvalidIdByParent(VersionParam param) {
        // The loader fills and returns this same set, so the cached value and the returned value
        // are one object.
        Set<Long> result = new HashSet<>(16);
        // Zero model, year or period ids cannot describe a period, so an empty set is returned
        // without touching the cache.
        if (param == null || param.getModelId() == 0 || param.getYearId() == 0 || param.getPeriodId() == 0) {
            return result;
        }
        //参数CM060 模型初始化开启内部公司版本-是否
        if (!(boolean) ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060")) {
            // With CM060 off, versioning is disabled and no member counts as invalid.
            return new HashSet<>(16);
        }
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        // The key includes year, period and parent because the result differs for each; the joined
        // string is hashed to MD5, giving a fixed-length cache key.
        String longKey = Joiner.on("#").join(modelNum, "bcm_icmembertree", param.getYearId(), param.getPeriodId(), param.getParentId(), "getInvalidIC");
        String cacheKey = StringUtils.stringToMD5(longKey);
        return (Set<Long>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFilter filter = new QFilter("model", "=", param.getModelId());
            // Loads the model's members, restricted by a not-null filter on forbiddenrecords.
            filter.and("forbiddenrecords", "is not null", null);
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0) {
                //无任何配置
                return result;
            }
            String parentNum = MemberReader.findMemberById(param.getModelId(), "bcm_icmembertree", param.getParentId()).getNumber();
            // Despite its name, yearMonth holds the day-level value from convertPeriodDay,
            // compared against yyyyMMdd dates.
            int yearMonth = convertPeriodDay(param.getModelId(), param.getYearId(), param.getPeriodId());
            for (DynamicObject record : records) {
                //父节点为0、InternalCompany或ICTotal时，内部和外部公司均计算
                if ("InternalCompany".equals(parentNum) || "ICTotal".equals(parentNum) || param.getParentId() == 0) {
                    result.addAll(getInvalidIdByParent(record, true, yearMonth));
                    result.addAll(getInvalidIdByParent(record, false, yearMonth));
                } else if ("ICEntity".equals(parentNum) || "ICOEntity".equals(parentNum)) {
                    //父节点为内部公司或外部公司节点时只计算对应一侧
                    result.addAll(getInvalidIdByParent(record, "ICEntity".equals(parentNum), yearMonth));
                }
            }
            return result;
        });
    }

    /**
     * A record counts only for its own side: the inner check needs parent ICEntity and
     * forbiddentype 0, the outer check parent ICOEntity and forbiddentype 1. The id is added when
     * periodScope lies inside any matching forbidden range, inclusive at both ends, and a null
     * expiry means the range never ends. Example: periodScope Y*10000+331 with effective
     * Y*10000+101 and no expiry adds the id; with expiry Y*10000+228 it does not.
     */
    private static Set<Long> getInvalidIdByParent(DynamicObject record, boolean isInner, int periodScope) {
        Set<Long> result = new HashSet<>(16);
        String parentNum = record.getString("parent.number");
        if ((isInner && !"ICEntity".equals(parentNum)) || (!isInner && !"ICOEntity".equals(parentNum))) {
            return result;
        }
        record.getDynamicObjectCollection("forbiddenrecords")
                .stream().filter(r -> r.getString("forbiddentype").equals(isInner ? "0" : "1"))
                .forEach(d -> {
                    int effDate = convertDate(d.getDate("forbiddeneffdate"));
                    int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
                    if (periodScope >= effDate && (expDate == 0 || periodScope <= expDate)) {
                        result.add(record.getLong("id"));
                    }
                });
        return result;
    }

    /**
     * 获取某个内部或外部公司置换（在不可用中）后的有效公司
     *
     * @param param 参数
     * @param number 公司编码
     * @return 有效成员节点
     */
    public static IDNumberTreeNode getValidIC(VersionParam param, String number) {
        // Incomplete parameters give NotFoundTreeNode rather than a lookup.
        if (param == null || param.getModelId() == 0 || param.getYearId() == 0 || param.getPeriodId() == 0) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        //参数CM060 模型初始化开启内部公司版本-是否
        if (!(boolean) ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060")) {
            // Without versioning the member is looked up by number with no period check.
            return MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number);

        }

        // The key covers year, period and number, so each member and period is resolved once while
        // the entry stays cached.
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_icmembertree")
                + "#" + param.getYearId() + "#" + param.getPeriodId() + "#getValidIC#" + number;
        return (IDNumberTreeNode) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            //非版本数据不需要查询数据库
            Set<String> versionNumbers = getVersionRecord(param.getModelId());
            // Only numbers that are both inner and outer organisations are checked against
            // forbidden records; all others resolve by plain lookup without a database query.
            if (!versionNumbers.contains(number)) {
                return MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number);
            }
            QFilter filter = new QFilter("model", "=", param.getModelId());
            filter.and(new QFilter("number", "=", number));
            // All rows with this number are loaded; each is tested in load order, and the first
            // one with no forbidden range covering the period is returned by id.
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0) {
                //无任何配置
                return IDNumberTreeNode.NotFoundTreeNode;
            }
            int yearMonth = convertPeriodDay(param.getModelId(), param.getYearId(), param.getPeriodId());
            for (DynamicObject record : records) {
                String parentNum = record.getString("parent.number");
                // AtomicBoolean lets the lambda below clear the flag. A row stays valid only if
                // none of its forbidden records of its side's type covers the period: rows under
                // ICEntity use type 0, rows under any other parent type 1.
                AtomicBoolean isValid = new AtomicBoolean(true);
                record.getDynamicObjectCollection("forbiddenrecords")
                        .stream().filter(r -> r.getString("forbiddentype").equals("ICEntity".equals(parentNum) ? "0" : "1"))
                        .forEach(d -> {
                            int effDate = convertDate(d.getDate("forbiddeneffdate"));
                            int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
                            if (yearMonth >= effDate && (expDate == 0 || yearMonth <= expDate)) {
                                isValid.set(false);
                            }
                        });
                if (isValid.get()) {
                    return MemberReader.findMemberById(param.getModelId(), "bcm_icmembertree", record.getLong("id"));
                }
            }
            //所有成员均不可用
            return IDNumberTreeNode.NotFoundTreeNode;
        });
    }

    /**
     * 获取公司自身中的不可选内部公司
     *
     * @param param 参数
     * @return 不可选公司编码集合
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getInvalidNumbers(VersionParam param) {
        if (param == null || param.getModelId() == 0 || param.getYearId() == 0 || param.getPeriodId() == 0) {
            // Incomplete parameters and, below, CM060 off give a fresh empty set that is not
            // cached.
            return new HashSet<>(16);
        }

        //参数CM060 模型初始化开启内部公司版本-是否
        if (!(boolean) ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060")) {
            return new HashSet<>(16);
        }
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        // The key depends on year and period only, since the result covers all members of the
        // model.
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_icmembertree")
                + "#" + param.getYearId() + "#" + param.getPeriodId() + "#getInvalidNumbers";
        return (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFilter filter = new QFilter("model", "=", param.getModelId());
            filter.and("forbiddenrecords", "is not null", null);
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0) {
                //无任何配置
                return new HashSet<>(16);
            }
            int yearMonth = convertPeriodDay(param.getModelId(), param.getYearId(), param.getPeriodId());
            //分别收集当前期间被禁用的内部公司和外部公司
            Set<String> innerRecord = new HashSet<>(16), outerRecord = new HashSet<>(16);
            // A row under ICEntity counts with forbiddentype 0 and goes to the inner set; a row
            // under any other parent counts with type 1 and goes to the outer set.
            for (DynamicObject record : records) {
                String parentNum = record.getString("parent.number");
                record.getDynamicObjectCollection("forbiddenrecords")
                        .stream().filter(r -> r.getString("forbiddentype").equals("ICEntity".equals(parentNum) ? "0" : "1"))
                        .forEach(d -> {
                            int effDate = convertDate(d.getDate("forbiddeneffdate"));
                            int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
                            if (yearMonth >= effDate && (expDate == 0 || yearMonth <= expDate)) {
                                if ("ICEntity".equals(parentNum)) {
                                    innerRecord.add(record.getString("number"));
                                } else {
                                    outerRecord.add(record.getString("number"));
                                }
                            }
                        });
            }
            //内外公司都被禁用
            innerRecord.retainAll(outerRecord);

            // After retainAll only numbers forbidden on both sides in this period remain, e.g.
            // inner {A, B} and outer {B, C} give {B}.
            return innerRecord;
        });
    }

    /**
     * 增量处理慢变维
     *
     * @param modelId 模型id
     * @param number 成员编码
     * @param member 成员数据，为空时按编码查询
     */
    public static synchronized void updateMemberSlowEvolving(long modelId, String number, DynamicObject member) {
        // A supplied member is used as is; otherwise the shared-storage row with this number is
        // loaded. The period map goes to setMemberSlowEvolving with external as the last argument,
        // where the batch path passes internal.
        TreeMap<Integer, String> periodScope = member != null ? getSlowEvolvingPeriod(member) : getSlowEvolvingPeriod(modelId, number);
        SlowEvolvingServiceHelper.setMemberSlowEvolving(MemberReader.findModelNumberById(modelId),
                PresetConstant.INTERNALCOMPANY_DIM, number, periodScope, "external");

    }

    /* 打开ic版本时初始化内部标签的期间 */
    public static synchronized void batchSynchroMemberSlowEvolving(long modelId) {

        // Runs only when CM060 is on; isICVersion gets the InternalCompany dimension, so only the
        // parameter decides.
        if (!isICVersion(modelId, "InternalCompany")) {
            return;
        }
        //清空慢变维后重新绑定
        openICVersion(modelId);
        logger.startWatch();
        Set<String> numbers = ICVersionServiceHelper.getVersionRecord(modelId);
        // Each number that is both inner and outer organisation gets its own period-to-tag map,
        // loaded per number, with internal as the last argument; the model number is resolved
        // again for each member.
        numbers.forEach(number -> SlowEvolvingServiceHelper.setMemberSlowEvolving(MemberReader.findModelNumberById(modelId),
                PresetConstant.INTERNALCOMPANY_DIM, number, getSlowEvolvingPeriod(modelId, number), "internal"));
        logger.errorEnd("ic version batch synchro member slow evolving end.");
    }

    /* 获取internal/external这两个标签上慢变维的期间 .<期间,内部标签或外部标签>*/
    private static TreeMap<Integer, String> getSlowEvolvingPeriod(long modelId, String number) {
        // Only the shared storage-type row is read; a null result leads to an empty map in the
        // overload below.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex()));
        filter.and(new QFilter("number", "=", number));
        DynamicObject member = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", SELECT_FIELD, filter.toArray());
        return getSlowEvolvingPeriod(member);
    }

    private static TreeMap<Integer, String> getSlowEvolvingPeriod(DynamicObject member) {
        // Keys each forbidden record's effective month to the opposite side's tag: type 0 maps to
        // external, any other type to internal. Expiry dates are ignored, a null effective date
        // becomes key 0, and of two records in the same month the later one in iteration order
        // wins. The TreeMap keeps months ascending.
        TreeMap<Integer, String> periodScope = new TreeMap<>();
        if (member != null) {
            member.getDynamicObjectCollection("forbiddenrecords").forEach(d -> {
                //根据内部公司的方向，外部为内部，内部为外部
                periodScope.put(convertToMonth(d.getDate("forbiddeneffdate")), d.getString("forbiddentype").equals("0") ? "external" : "internal");
            });
        }
        return periodScope;
    }


    /* 根据父节点获取标签 */
    public static String getMemberTags(String parentNum) {
        // Returns null for any parent other than ICEntity, ICOEntity or InternalCompany, ICTotal
        // included.
        if ("ICEntity".equals(parentNum)) {
            return "internal";
        }
        if ("ICOEntity".equals(parentNum)) {
            return "external";
        }
        if ("InternalCompany".equals(parentNum)) {
            return "ICNone";
        }
        return null;
    }

    public static boolean isICVersion(long modelId, String dimNum) {
        // Short-circuit: for any other dimension it returns false without reading CM060.
        return "InternalCompany".equals(dimNum)
                && (boolean) ConfigServiceHelper.getBoolParam(modelId, "CM060");
    }

    public static boolean isICVersion(String modelNum, String dimNum) {
        // Resolves the model id from its number and delegates to the id-based overload.
        return isICVersion(MemberReader.findModelIdByNum(modelNum), dimNum);
    }
}
