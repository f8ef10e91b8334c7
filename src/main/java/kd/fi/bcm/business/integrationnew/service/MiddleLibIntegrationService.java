/*
 * Matches each row from a middle-library data source against combined mapping signatures,
 * resolving the source dimensions a signature leaves out through single-value mappings. Matched
 * amounts are collected into a value list per signature for output. The constructor preloads
 * lookup maps for column keys, single-value mappings (including public ones), member leaf flags
 * and source keys. beforeExecute sorts signatures into an account priority-999 list, an ordinary
 * list and a trailing empty-source list. execute then loads the data set and tries the priority
 * list, the others in order, and finally an empty-source fallback for each row, passing per-row
 * state between match, handleAllFromSingleValue and execute through the context's custom params.
 * After matching, checkData turns collected problems into a message, and output runs only if the
 * check passes; otherwise a KDBizException carries the message.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.MiddleLibOutPut;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StandardMultiDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 中间库集成
 *
 */
public class MiddleLibIntegrationService extends AbstractFlowIntergrateService {


    /**
     * Maps a lowercased target dimension number to the source dimension number of its relation
     * with mapped type 1. match uses it to turn a dimension into the row's column key, and falls
     * back to the lowercased number itself when there is no entry.
     */
    private Map<String, String> mapkey;

    //按维度映射id存放的单值映射
    private Map<Long,List<DynamicObject>> singleMap;

    //用户自定义等其他维度的number列表
    private List<String> dimNumber = new ArrayList<>(10);

    /**
     * Entity, year, period and currency numbers; these dimensions are skipped when extra source
     * keys are added and when "*" targets are appended to signatures.
     */
    private Set<String> preNumber = new HashSet<>(10);

    /**
     * Context key under which a list of per-row check records accumulates: target member maps for
     * matched rows, or id plus matched=false for unmatched ones.
     */
    private static final String DATA_SET = "databaseset";

    /**
     * Per-row context flag that is set once a signature with at least one source item matches;
     * while it is set, the stashed empty-source result is discarded.
     */
    private static final String EXISTNORMALMAPPING = "exist_normal_mapping";

    //所有来源单值
    private static final String AllSINGLE_VALUE = "allFromSingle_Value";

    /**
     * Context key for the empty-source signature whose value is stashed under AllSINGLE_VALUE; the
     * two are written and cleared together.
     */
    private static final String AllSINGLE_MAPPEDROW = "allFromSingle_MappedRow";

    /**
     * Context key for the target member map of an empty-source match; it is recorded for checking
     * only if no sourced signature matched the row.
     */
    private static final String TARGETMAP = "targetMap";

    /**
     * Per-row context flag: execute resets it to false before each row, and match sets it to true
     * on success, even when a priority change then cuts the match off.
     */
    private static final String MATCHED = "matched";

    private static final String IGNORE = "IGNORE";


    /**
     * Rows are target dimension numbers, columns are TARMEMBERNOTEXIST or TARMEMBERNOTLEAF, and
     * cells hold the offending member numbers or raw source values; checkData turns the table into
     * the error message.
     */
    private Table<String, String, Set<String>> forcheck = HashBasedTable.create();

    /**
     * Column key in forcheck for source values that resolved to no member of the target dimension.
     */
    private static final String TARMEMBERNOTEXIST = "tarMemberNotExist";

    /**
     * Column key in forcheck for resolved targets that exist but are not leaf members.
     */
    private static final String TARMEMBERNOTLEAF = "tarMemberNotLeaf";

    /**
     * Context key of the check message; execute throws it when the check fails.
     */
    private static final String CHECKRESULT = "checkresult";

    /**
     * Maps each model dimension number to its member numbers and their leaf flags, built once so
     * leaf checks need no lookup per row.
     */
    private Map<String,Map<String,Boolean>> memberCollection;

    /**
     * Mapped keys of all source dimensions, including the single-mapped sources added in
     * initAllSourceKey; match compares them with a signature's keys to find the dimensions the
     * signature does not cover.
     */
    private List<String> allSourceKey = new ArrayList<>();

    /**
     * Maps each model dimension number to its lowercase form, which is the same form mapkey uses
     * for its keys.
     */
    private Map<String, String> lowerKeyMap;

    /**
     * Holds signatures whose account source item is an EQUALS match with priority 999, keyed by
     * that source member number, so execute can fetch them directly by the row's account value.
     */
    private Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();

    /**
     * Holds all other signatures in group order, followed by those with no source items, so the
     * empty-source ones are tried last.
     */
    private List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

    /**
     * Header and entry fields loaded from bcm_issinglemap; a non-zero pubmappingid marks rows that
     * come from a public mapping rather than from this scheme.
     */
    private final static String selectField = "dseq,dimmapid,scope,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname,issinglemapentry.seq,issinglemapentry.srcdim,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber, pubmappingid";

    /**
     * Non-system dimensions of the model, ordered by dseq; their numbers start the dimNumber list.
     */
    private DynamicObjectCollection userdefinedDims;

    /**
     * The init calls depend on their order: initDimNumber reads userdefinedDims, initLowerKeyMap
     * reads memberCollection, and initAllSourceKey reads preNumber. Reordering them would leave
     * these maps empty or incomplete when they are read.
     */
    public MiddleLibIntegrationService(IIntegrateContext ctx) {
        super(ctx);
        initPreNumber();
        mapkey = new HashMap<>(16);
        // Only relations of mapped type 1 contribute an entry. For example, a target dimension
        // "Account" whose source dimension is "KM" gives the entry account -> KM, so match reads
        // the row value under the column "KM".
        ctx.getMappedRelation().getSingleMappedRelationPair().values().forEach(v -> {
            if (v.getMappedType() == 1)
                mapkey.put(v.getTargetDimItem().getDimItem().getNumber().toLowerCase(Locale.ENGLISH), v.getSourceDimItem().getDimItem().getNumber());
        });
        initSingleMap();
        this.userdefinedDims = QueryServiceHelper.query("bcm_dimension", "id,name,fieldmapped,membermodel,number,dseq",
                new QFBuilder().add("model", "=", _ctx.getModel().p1).add("issysdimension", "=", "0").toArray(), "dseq");
        initDimNumber();
        initMemberCollection();
        initAllSourceKey();
        initLowerKeyMap();
    }


    /**
     * Built from memberCollection's keys, so only model dimensions get an entry; a lookup of any
     * other number returns null.
     */
    private void initLowerKeyMap() {
        lowerKeyMap = new HashMap<>();
        memberCollection.keySet().forEach(dim -> lowerKeyMap.put(dim,dim.toLowerCase(Locale.ENGLISH )));
    }

    private void initPreNumber(){
        preNumber.add(DimEntityNumEnum.ENTITY.getNumber());
        preNumber.add(DimEntityNumEnum.YEAR.getNumber());
        preNumber.add(DimEntityNumEnum.PERIOD.getNumber());
        preNumber.add(DimEntityNumEnum.CURRENCY.getNumber());
    }

    /**
     * Filled only once, with user-defined dimension numbers first and the fixed system dimensions
     * after them. Entity, year, period and currency are left out, so match never resolves them
     * through single-value mappings.
     */
    private void initDimNumber() {
        if(dimNumber.isEmpty()){
            dimNumber = userdefinedDims.stream().map(d -> d.getString("number")).collect(Collectors.toList());
            dimNumber.add(DimEntityNumEnum.INTERCOMPANY.getNumber());
            dimNumber.add(DimEntityNumEnum.CHANGETYPE.getNumber());
            dimNumber.add(DimEntityNumEnum.ACCOUNT.getNumber());
            dimNumber.add(DimEntityNumEnum.PROCESS.getNumber());
            dimNumber.add(DimEntityNumEnum.AUDITTRIAL.getNumber());
            dimNumber.add(DimEntityNumEnum.DATASORT.getNumber());
            dimNumber.add(DimEntityNumEnum.SCENARIO.getNumber());
            dimNumber.add(DimEntityNumEnum.MULTIGAAP.getNumber());
            dimNumber.add(DimEntityNumEnum.MYCOMPANY.getNumber());

        }

    }

    /**
     * 初始化所有来源的MappedDim的key
     */
    private void initAllSourceKey() {
        // Seeds a set with the source dimension numbers already present in the multi-dimension
        // relation.
        Map<Long, MappedDimItem> sourceDimMap = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap();
        Set<String> hasNumber = new HashSet<>(16);
        for (Map.Entry<Long, MappedDimItem> entry : sourceDimMap.entrySet()) {
            hasNumber.add(entry.getValue().getNumber());
        }
        Collection<DimMappedRelation.SingleDimRelationPair> values = _ctx.getMappedRelation().getSingleMappedRelationPair().values();
        QFilter schemeQf = new QFilter("scheme","=",_ctx.getSchema().p1);
        for(DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values) {
            String srcNumber = singleDimRelationPair.getSourceDimItem().getDimItem().getNumber();
            // A type-1 source dimension that is neither in the multi-dimension relation nor
            // entity, year, period or currency gets its base entries from bcm_isbaseentlist for
            // this scheme. Each entry is added as a source keyed by its id.
            if(singleDimRelationPair.getMappedType() == 1 && !hasNumber.contains(srcNumber) && !preNumber.contains(srcNumber)) {
                QFilter numberQf = new QFilter("number","=",srcNumber);
                Map<Object, DynamicObject> baseMap = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist", new QFilter[] {schemeQf,numberQf});
                for (Map.Entry<Object, DynamicObject> entry : baseMap.entrySet()) {
                    Long baseId = (Long)entry.getKey();
                    DynamicObject baseDy = entry.getValue();
                    MappedDimItem mdi =  new MappedDimItem(baseId,srcNumber,srcNumber,baseDy.getString("entitynumber"));
                    sourceDimMap.put(baseId,mdi);
                }
            }
        }
        // Every entry, original or added, contributes its mapped key.
        for (Map.Entry<Long, MappedDimItem> aSource : sourceDimMap.entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * Covers every dimension number returned for the model and reads members through MemberReader
     * using the model number (p2).
     */
    private void initMemberCollection() {
        this.memberCollection = new HashMap<>(16);
        List<String> dimNumbs = DimensionServiceHelper.getDimensionNumListByModel(this._ctx.getModel().p1);
        dimNumbs.forEach(number -> {
            Map<String, Boolean> members = new HashMap<>(16);
            MemberReader.getAllNodeByDimNum(number, this._ctx.getModel().p2)
                    .forEach(node -> members.put(node.getNumber(), node.isLeaf()));
            this.memberCollection.put(number, members);
        });
    }

    /**
     * Loads this scheme's single-value mappings plus those of usable public mappings in one query,
     * ordered by dseq and entry seq. The scheme's own rows are registered first, so a public row
     * that duplicates one of them is dropped.
     */
    private void initSingleMap() {
        QFilter filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        Map<Long, Map<String, Object>> pubMap = IntegrationUtil.getPubMap(_ctx.getSchema().p1,null);
        singleMap = new HashMap<>(16);
        if (pubMap.size() > 0) {
            //此时filter条件为  schemeid = A || pubmappingid in（B,C,D,E） ,A为当前组织方案id，BCDE为可使用的公共组织方案映射id。
            filter.or(new QFilter("pubmappingid", "in", pubMap.keySet()));
        }
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{filter}, "dseq, issinglemapentry.seq");
        Set<String> srcSet = new HashSet<>(16);
        Set<String> tarSet = new HashSet<>(16);
        //添加当前方案中配置的单值映射
        addSingleMap(col, singleMap, srcSet, tarSet);
        //添加公共组织映射，并去除与当前方案重复的映射
        addPubMapping(col, srcSet, tarSet, pubMap,singleMap);
    }
    //添加自定义映射
    private void addSingleMap(DynamicObject[] col, Map<Long, List<DynamicObject>> singleMap, Set<String> srcSet, Set<String> tarSet) {
        // Rows with pubmappingid 0 belong to this scheme and are grouped by dimmapid. Each row
        // also records keys made of dimmapid joined with the source or target number; for example,
        // dimmapid 12 and source "1001" give "121001".
        for (DynamicObject dot : col) {
            if (dot.getLong("pubmappingid") == 0) {
                Long id = dot.getLong("dimmapid");
                List<DynamicObject> objs = singleMap.computeIfAbsent(id, k -> new ArrayList<>(10));
                objs.add(dot);
                srcSet.add(id + dot.getString("srcmembnumber"));
                tarSet.add(id + dot.getString("targmembnumber"));
            }
        }
    }

    //添加公共组织映射
    private void addPubMapping(DynamicObject[] col, Set<String> srcSet, Set<String> tarSet, Map<Long, Map<String, Object>> pubMap, Map<Long, List<DynamicObject>> singleMap) {
        // Takes only public rows and replaces their dimmapid with the current scheme's id from
        // pubMap, so they join the same singleMap list as the scheme's own rows. For dimensions
        // accepted by IntegrationUtil.checkIs4Dim, a row is kept only if its target number is new
        // for that dimmapid; for other dimensions, only if its source number is new. Among public
        // rows, the first one in load order therefore wins.
        for (DynamicObject dot : col) {
            if (dot.getLong("pubmappingid") != 0) {
                Map<String, Object> map = pubMap.get(dot.getLong("pubmappingid"));
                String dimNumber = (String) map.get("dimNumber");
                Long dimmapid = (Long) map.get("dimmapid");
                // Changes the loaded object itself, so the rewritten dimmapid is what singleMap
                // and later lookups see.
                dot.set("dimmapid",dimmapid);
                boolean is4Dim = IntegrationUtil.checkIs4Dim(dimNumber);
                boolean isAdd = false;
                if (is4Dim) {
                    //4维按目标成员去重
                    String key = dimmapid + dot.getString("targmembnumber");
                    if (tarSet.add(key)) {
                        isAdd = true;
                    }
                } else {
                    //其它维度按源成员去重
                    String key = dimmapid + dot.getString("srcmembnumber");
                    if (srcSet.add(key)) {
                        isAdd = true;
                    }
                }
                if (isAdd) {
                    List<DynamicObject> dynamicObjects = singleMap.computeIfAbsent(dimmapid, k -> new ArrayList<>(10));
                    dynamicObjects.add(dot);
                }
            }
        }
    }


    @Override
    public void execute() {
        log.startWatch();
        StringBuilder spendTimeMessage = new StringBuilder();

        StopWatch sw = new StopWatch();
        sw.start();
        callServiceflow(sw, spendTimeMessage);
        // Must run before the row loop, because it fills accountHighPriority and
        // notHighPriorityMappedRows.
        beforeExecute();
        log.info(String.format(ResManager.loadKDString("集成方案[%s]预处理耗时", "MiddleLibIntegrationService_0", "fi-bcm-business", new Object[0]), this._ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10", "fi-bcm-business", new Object[0]));
        IDataSet<IRow> ds = this._provider.loadData();
        log.info(String.format(ResManager.loadKDString("集成方案[%1$s]查询数据耗时,源数据条数为%2$s", "MiddleLibIntegrationService_1", "fi-bcm-business", new Object[0]), this._ctx.getSchema().p2, ((StdMdDataSet) ds).getSize()));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("查询数据耗时:", "MiddleLibIntegrationService_11", "fi-bcm-business", new Object[0]));
        // For each row, MATCHED and priority are reset first. Every account-priority signature
        // keyed by the row's account value is then tried, with no stop after a match. Only if none
        // of them matched are the other signatures tried in order, until match asks to stop.
        ds.forEach(row -> {
            this._ctx.putCustomParam(MATCHED, false);
            this._ctx.putCustomParam("priority", null);
            //对于account且高优的规则优先处理，匹配到就不继续
            Collection<MappedRow> accountHigh = accountHighPriority.get(row.get(mapkey.get("account")));
            // A row whose account value is not a key gets an empty collection from the multimap,
            // so the size check skips it.
            if (accountHigh != null && accountHigh.size() > 0) {
                for (MappedRow maprow : accountHigh) {
                    match(row, maprow);
                }
            }
            //优先级优先或未匹配到，将其他平级比较
            if (!(Boolean) _ctx.getCustomParam(MATCHED)) {
                for (MappedRow mrow : this.notHighPriorityMappedRows) {
                    match(row, mrow);
                    // match sets "break" when a later signature matches with a different account
                    // priority than the first one; it is cleared here so the next row starts
                    // without it.
                    if (_ctx.getCustomParam("break") != null) {
                        _ctx.putCustomParam("break", null);
                        break;
                    }
                }
            }
            // Runs after both loops so that an empty-source match counts only when no sourced
            // signature matched; it also clears the per-row params.
            handleAllFromSingleValue();
            // A row that is still unmatched is recorded with matched=false in the check list and
            // counted for the check message.
            if (!(Boolean) _ctx.getCustomParam(MATCHED)) {
                handleNotMatchRow(row);
                countNotMatchNum();
            }
        });
        log.info(String.format(ResManager.loadKDString("集成方案[%s]匹配过程耗时", "MiddleLibIntegrationService_2", "fi-bcm-business", new Object[0]), this._ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12", "fi-bcm-business", new Object[0]));
        //校验检查
        boolean checkSuccess = checkData(ds);
        // 校验通过才输出
        log.info(String.format(ResManager.loadKDString("集成方案[%s]校验检查过程耗时", "MiddleLibIntegrationService_3", "fi-bcm-business", new Object[0]), this._ctx.getSchema().p2));
        // Output is skipped when checkData fails, but afterExecute and the timing message still
        // run before the exception is thrown.
        if (checkSuccess)
            this._output.output();
        log.info(String.format(ResManager.loadKDString("集成方案[%s]输出olap耗时", "MiddleLibIntegrationService_4", "fi-bcm-business", new Object[0]), this._ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("校验检查过程及输出olap耗时:", "MiddleLibIntegrationService_13", "fi-bcm-business", new Object[0]));
        afterExecute();
        sw.stop();
        this._ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
        // The message comes from checkData; only its LG model branch can return false, and that
        // branch always stores CHECKRESULT.
        if (!checkSuccess) {
            throw new KDBizException((String) this._ctx.getCustomParam(CHECKRESULT));
        }
    }

    /**
     * The counter starts at 1 on the first unmatched row; checkData reports it only when it is
     * present.
     */
    private void countNotMatchNum() {
        _ctx.putCustomParam("check_countNotMatchNum", _ctx.getCustomParam("check_countNotMatchNum") == null ? 1 : (int) _ctx.getCustomParam("check_countNotMatchNum") + 1);
    }

    /**
     * 校验未匹配数据及目标成员，返回是否通过
     */
    private boolean checkData(IDataSet<IRow> ds) {
        // For an LG model, the message gathers the unmatched count, then missing targets and then
        // non-leaf targets per dimension, and it is stored even when empty. The check fails only
        // if the message is non-empty and the scheme's location equals "PR", ignoring case. For
        // other models, only non-leaf targets are reported and the result is always true.
        boolean checkSuccess = true;
        if (HWModelTypeEnum.LG.getNumber().equals(HWModelParamUtil.getModelType(this._ctx.getModel().p1))) {
            StringBuilder result = new StringBuilder();
            if (_ctx.getCustomParam("check_countNotMatchNum") != null)
                result.append(String.format(ResManager.loadKDString("有%s条数据未找到映射，请打开校验表进行检查。", "MiddleLibIntegrationService_6", "fi-bcm-business", new Object[0]), _ctx.getCustomParam("check_countNotMatchNum").toString())).append("\n");
            if (forcheck.size() > 0) {
                if (forcheck.containsColumn(TARMEMBERNOTEXIST)) {
                    result.append(ResManager.loadKDString("以下维度有目标成员编码不存在，请检查相应维度或集成方案配置：", "MiddleLibIntegrationService_7", "fi-bcm-business", new Object[0]));
                    forcheck.column(TARMEMBERNOTEXIST).forEach((k, v) -> result.append(k).append(ResManager.loadKDString("维：", "MiddleLibIntegrationService_9", "fi-bcm-business", new Object[0])).append(String.join(", ", v)).append(";"));
                }
                if (forcheck.containsColumn(TARMEMBERNOTLEAF)) {
                    result.append(ResManager.loadKDString("以下维度有目标成员为非明细，请检查相应维度配置：", "MiddleLibIntegrationService_8", "fi-bcm-business", new Object[0]));
                    forcheck.column(TARMEMBERNOTLEAF).forEach((k, v) -> result.append(k).append(ResManager.loadKDString("维：", "MiddleLibIntegrationService_9", "fi-bcm-business", new Object[0])).append(String.join(", ", v)).append(";"));
                }
            }
            this._ctx.putCustomParam(CHECKRESULT, result.toString());
            // Loads only the location field of the scheme.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "bcm_isscheme", "location");
            if (result.length() > 0 && "PR".equalsIgnoreCase(scheme.getString("location"))) {
                checkSuccess = false;
            }
        } else {
            // In this branch CHECKRESULT stays unset when there are no non-leaf targets.
            if (forcheck.size() > 0 && forcheck.containsColumn(TARMEMBERNOTLEAF)) {
                StringBuilder result = new StringBuilder(ResManager.loadKDString("以下维度有目标成员为非明细，请检查相应维度配置：", "MiddleLibIntegrationService_8", "fi-bcm-business", new Object[0]));
                forcheck.column(TARMEMBERNOTLEAF).forEach((k, v) -> result.append(k).append(ResManager.loadKDString("维：", "MiddleLibIntegrationService_9", "fi-bcm-business", new Object[0])).append(String.join(", ", v)).append(";"));
                this._ctx.putCustomParam(CHECKRESULT, result.toString());
            }
        }
        return checkSuccess;
    }

    /**
     * Adds the row id with matched=false to the same DATA_SET list that setDataSet4Check fills;
     * the list is created on the first call and stored back into the context.
     */
    private void handleNotMatchRow(IRow row) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) _ctx.getCustomParam(DATA_SET);
        if (null == _ctx.getCustomParam(DATA_SET))
            rows = new ArrayList<>(10);
        Map<String, Object> targetMap = new HashMap<>(16);
        targetMap.put("id", row.get("id"));
        targetMap.put(MATCHED, false);
        rows.add(targetMap);
        _ctx.putCustomParam(DATA_SET, rows);
    }


    /**
     * 没有来源签名不为空的映射匹配时，采用来源全为单值映射的匹配结果，并清空本行的临时参数
     */
    private void handleAllFromSingleValue() {
        // An empty-source match is only stashed by match and is applied here when no signature
        // with sources matched the row. A row that did match a sourced signature drops the stash.
        // Later empty-source matches in the same row overwrite what earlier ones stashed.
        if (_ctx.getCustomParam(EXISTNORMALMAPPING) == null) {
            if (_ctx.getCustomParam(AllSINGLE_VALUE) != null) {
                ValueList vl = _ctx.getResult().computeIfAbsent((MappedRow) _ctx.getCustomParam(AllSINGLE_MAPPEDROW), k -> new ValueList());
                vl.addValue((IValueItem) _ctx.getCustomParam(AllSINGLE_VALUE));
            }
            if (_ctx.getCustomParam(TARGETMAP) != null)
                setDataSet4Check((Map<String, Object>) _ctx.getCustomParam(TARGETMAP));
        }
        // Cleared for every row, matched or not, so a stash never carries over to the next row.
        _ctx.putCustomParam(TARGETMAP, null);
        _ctx.putCustomParam(EXISTNORMALMAPPING, null);
        _ctx.putCustomParam(AllSINGLE_VALUE, null);
        _ctx.putCustomParam(AllSINGLE_MAPPEDROW, null);
    }


    /**
     * 将一行源数据与一个签名匹配，签名未包含的来源维度再按单值映射匹配
     */
    @Override
    public void match(IRow r, MappedRow mappedRow) {
        // Returns early, without setting MATCHED, when a source value is empty, a filter rejects
        // it, or a single-value mapping fails; only a full match reaches the result. targetMap
        // collects row column to target member, valueItem collects target properties, and flagMap
        // records whether any target is IGNORE or missing. Members written to forcheck before a
        // later step fails stay recorded.
        Map<String, Object> targetMap = new HashMap<>(16);
        ValueItem valueItem = new ValueItem();
        DataTraceFrom trace = new DataTraceFrom();
        // Stays -2 when the signature has no account source item; execute compares this value
        // across all matches of one row.
        int priority = -2;
        // 目标值是否为ignore  目标成员是否存在
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);
        //匹配
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            // 维度数据 转化为小写
            String upperKey = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId()).getTargetDimItem().getDimItem().getNumber();
            String key = lowerKeyMap.get(upperKey);
            // Only the account source item sets the signature's priority.
            if ("account".equals(key)) {
                priority = src.getPriority();
            }
            //若集成方案维度映射设置了对应维度，则使用维度自定义key，否则使用源维度number
            if (mapkey.containsKey(key))
                key = mapkey.get(key);
            // With a mapkey entry, the key is the source dimension number; otherwise the
            // lowercased target number is used as the column name.
            String v = (String) r.get(key);
            if (StringUtils.isEmpty(v)) {
                return;
            }
            // A "*" source number accepts any non-empty value; otherwise the filter for the item's
            // scope decides.
            if (!"*".equals(src.getNumber()) && !FilterFactory.getFilter(src, _ctx).isMatched(src, v, _ctx)) {
                return;
            }
            String targetMemNum = mappedRow.getTargMapped().get(upperKey).getNumber();
            // IGNORE, in any case, skips the member checks and marks the whole value as ignored.
            // The value is then not added to the result, although the row still counts as matched.
            if ("IGNORE".equalsIgnoreCase(targetMemNum)) {//如果自定义为ignore，则跳过校验
                targetMap.put(key, "IGNORE");
                flagMap.put("isIgnore", true);
                continue;
            }
            // A "*" target copies the source value: the member is found ignoring case, and its
            // exact number is used. If none exists, the target is empty, the value is recorded as
            // not existing, and the value item keeps the raw source value. Only this branch sets a
            // value item property.
            if ("*".equals(targetMemNum)) {
                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, upperKey, v);
                if (m != null) {
                    targetMap.put(key, m.getNumber());
                    collectNotLeafMember(upperKey, m.getNumber());
                } else {
                    targetMap.put(key, "");
                    flagMap.put("targetMemberExist", false);
                    collectNotExistMember(upperKey, v);
                }
                valueItem.setProperty(upperKey, m == null ? v : m.getNumber());
            } else {
                targetMap.put(key, targetMemNum);
                collectNotLeafMember(upperKey, targetMemNum);
            }
        }
        // Runs when the signature covers fewer source dimensions than exist. The symmetric
        // difference of allSourceKey and the signature's keys gives the uncovered dimensions; for
        // example, sources {A, B, C} and signature {A} leave {B, C}.
        int allSourceSize = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().size();
        if (allSourceSize > mappedRow.getSrcMapped().size()) {//说明源维度在签名中没有存在的需要与单值签名做进一步筛选
            List<String> mappedRowKey = new ArrayList<>(10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }
            Collection<?> c = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
            for (Object key : c) {
                // For each uncovered key, every single relation whose row key matches is walked,
                // and only columns whose mapped key is in dimNumber are resolved.
                for (Map.Entry<MappedDimItem, Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair>> rowKey : _ctx.getMappedRelation().getSingleMappedRelationPair().rowMap().entrySet()) {
                    if (key.equals(rowKey.getKey().getMappedKey())) {
                        for (Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim : rowKey.getValue().entrySet()) {
                            if (dimNumber.contains(dim.getKey().getMappedKey())) {//对于维度增加判定
                                String dimKey = lowerKeyMap.get(dim.getKey().getMappedKey());
                                if (null != mapkey.get(dimKey))
                                    dimKey = mapkey.get(dimKey);
                                // A row with no value for that column fails the whole match.
                                if (null != r.get(dimKey)) {//当这个为null时，自然会匹配不到单值签名
                                    // Mappings missing from the preload are fetched for this
                                    // dimmapid alone, merged with its public mappings and cached
                                    // in singleMap. If there are still none, an empty list makes
                                    // matchSingleMemMap return false.
                                    List<DynamicObject> issinglemap = singleMap.get(dim.getValue().getDimMappedId());
                                    if (null == issinglemap) {
                                        Map<Long, Map<String, Object>> pubMap = IntegrationUtil.getPubMap(_ctx.getSchema().p1, dim.getValue().getDimMappedId());
                                        QFilter qf1 = new QFilter("schemeid", "=", _ctx.getSchema().p1).and(new QFilter("dimmapid", "in", dim.getValue().getDimMappedId()));
                                        if (pubMap.size() > 0) {
                                            qf1.or(new QFilter("pubmappingid", "in", pubMap.keySet()));
                                        }
                                        DynamicObject[] temp = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{qf1}, "issinglemapentry.seq");
                                        getSingMapAddPub(temp, singleMap, pubMap);
                                        issinglemap = singleMap.get(dim.getValue().getDimMappedId());
                                    }
                                    if (issinglemap == null) issinglemap = new ArrayList<>(16);
                                    if (!matchSingleMemMap(targetMap, dimKey, issinglemap, r, valueItem, dim, flagMap)) {
                                        return;
                                    }
                                } else
                                    return;
                            }
                        }
                    }
                }
            }
        }
        //匹配成功
        this._ctx.putCustomParam(MATCHED, true);
        // A signature matched after the row's first one must share its account priority; otherwise
        // match sets break, adds nothing, and execute stops trying further signatures. For
        // example, if the first match has priority 10, a later match at 10 also adds its value,
        // while one at -2 stops the loop.
        if (this._ctx.getCustomParam("priority") != null && priority != (int) this._ctx.getCustomParam("priority")) {
            this._ctx.putCustomParam("break", true);
            return;
        }
        this._ctx.putCustomParam("priority", priority);
        targetMap.put("id", r.get("id"));
        targetMap.put("amount", r.get("amount"));
        // The value list is created for this signature even when the value is skipped or only
        // stashed below.
        ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
        BigDecimal amount = (BigDecimal) r.get("amount");
        String text = (String) r.get("text");
        // For tracing, the row's trace item is copied and its operator is replaced by minus for
        // negated signatures and plus otherwise, so the trace shows the sign that was applied.
        if (isOpenTrace) {
            List<DataTraceFromItem> df = new ArrayList<>(1);
            DataTraceFromItem item = ((StdMdRow) r).getTraceFromItem();
            DataTraceFromItem newitem = new DataTraceFromItem();
            newitem.setV(item.getV());
            newitem.setD(item.getD());
            newitem.setOprt(item.getOprt());
            //映射配置中有加减标识，此处tracefrom区别对待
            String symbol = mappedRow.isNegate() ? ComputeOprtEnum.SUBTRACT.getSymbol() : ComputeOprtEnum.PLUS.getSymbol();
            newitem.setOprt(symbol);
            df.add(newitem);
            trace.setDf(df);
            valueItem.setDataTraceFrom(trace);
        }
        // Negation applies both to the stored value and to the amount in targetMap; for other
        // signatures targetMap keeps the raw amount.
        if (mappedRow.isNegate()) {
            valueItem.setValue(Pair.onePair(amount.negate(), text));
            targetMap.put("amount", amount.negate());
        } else {
            valueItem.setValue(Pair.onePair(amount, text));
        }
        //签名列表不为空
        if (mappedRow.getSrcMapped().size() != 0) {
            //如果自定义为ignore或目标成员不存在，则跳过不处理
            if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
                vl.addValue(valueItem);

            }
            // targetMap is recorded for checking, and EXISTNORMALMAPPING is set, even when the
            // value was skipped because of IGNORE or a missing target.
            this._ctx.putCustomParam(EXISTNORMALMAPPING, true);
            setDataSet4Check(targetMap);
        } else {
            if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
                // Empty-source signatures only stash their value and targetMap;
                // handleAllFromSingleValue decides after the row's loops whether to use them.
                this._ctx.putCustomParam(AllSINGLE_VALUE, valueItem);
                this._ctx.putCustomParam(AllSINGLE_MAPPEDROW, mappedRow);
            }

            this._ctx.putCustomParam(TARGETMAP, targetMap);
        }
    }

    /**
     * 取单值映射，并将数据存入map
     */
    private void getSingMapAddPub(DynamicObject[] temp, Map<Long, List<DynamicObject>> singleMap, Map<Long, Map<String, Object>> pubMap) {
        // Uses the same two-step registration as initSingleMap but with fresh sets, so only the
        // records loaded here are compared with each other.
        Set<String> srcSet = new HashSet<>(16);
        Set<String> tarSet = new HashSet<>(16);
        addSingleMap(temp, singleMap, srcSet, tarSet);
        addPubMapping(temp, srcSet, tarSet, pubMap, singleMap);
    }

    /**
     * Records only members that exist and are not leaves. Numbers absent from the dimension's map,
     * such as an empty target, give null and are skipped.
     */
    private void collectNotLeafMember(String upperKey, String memberNumber) {
        Boolean isleaf = this.memberCollection.get(upperKey).get(memberNumber);
        if (isleaf != null && !isleaf) {
            Set<String> set = forcheck.get(upperKey, TARMEMBERNOTLEAF) == null ? new HashSet<>(16) : forcheck.get(upperKey, TARMEMBERNOTLEAF);
            set.add(memberNumber);
            forcheck.put(upperKey, TARMEMBERNOTLEAF, set);
        }
    }

    /**
     * Records the raw source value rather than a target number, so the message shows what came
     * from the source.
     */
    private void collectNotExistMember(String upperKey, String v) {
        Set<String> set = forcheck.get(upperKey, TARMEMBERNOTEXIST) == null ? new HashSet<>(16) : forcheck.get(upperKey, TARMEMBERNOTEXIST);
        set.add(v);
        forcheck.put(upperKey, TARMEMBERNOTEXIST, set);
    }

    /**
     * Creates the list lazily in the same way as handleNotMatchRow.
     */
    private void setDataSet4Check(Map<String, Object> targetMap) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) _ctx.getCustomParam(DATA_SET);
        if (null == _ctx.getCustomParam(DATA_SET))
            rows = new ArrayList<>(10);
        rows.add(targetMap);
        _ctx.putCustomParam(DATA_SET, rows);
    }


    /**
     * Reads the row value once, then builds each single-value mapping's source item from its
     * entries, merging later entries into the first. Each mapping is ranked by scope: EQUALS on
     * "*" is LOW, other EQUALS is HIGH, RANGE is BETWEEN, INCLUDE is IN, LIKE is LIKE, and
     * anything else is 0. For each rank, only the first matching mapping in load order is kept.
     * Returns false when nothing matched or the row value is empty.
     */
    private boolean matchSingleMemMap(Map<String, Object> targetMap, String dimKey, List<DynamicObject> issinglemap, IRow r, ValueItem valueItem, Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim, Map<String, Boolean> flagMap) {
        boolean matchSingle = false;
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        String v = (String) r.get(dimKey);
        for (DynamicObject isObject : issinglemap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            // A mapping without entries leaves sourceItem null and then matches any non-empty
            // value.
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            int isPriority = 0;
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = (sourceItem != null && "*".equals(sourceItem.getNumber())) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            // Once a rank holds a target, further mappings of that rank are not filtered at all.
            if (tempTargetMap.get(isPriority) == null) {
                if (StringUtils.isEmpty(v)) {
                    return false;
                }
                if (sourceItem != null && !("*".equals(sourceItem.getNumber())) && !FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, v, _ctx)) {
                    continue;
                }
                // "*" targets resolve as in match; a missing member becomes "", which is reported
                // after ranking.
                String targetMemNum = isObject.getString("targmembnumber");
                if ("IGNORE".equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, "IGNORE");
                } else if ("*".equals(targetMemNum)) {
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dim.getKey().getNumber(), v);
                    if (m != null) {
                        tempTargetMap.put(isPriority, m.getNumber());
                    } else {
                        tempTargetMap.put(isPriority, "");
                    }
                } else {
                    tempTargetMap.put(isPriority, targetMemNum);
                }
            }
        }
        if (tempTargetMap.size() > 0) {
            // The rank with the largest numeric value supplies the target, whatever order the
            // mappings were loaded in. For example, if one HIGH and one LIKE mapping matched, the
            // one whose enum value is larger wins.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            // Empty or IGNORE targets set flagMap so that match skips the value; the target still
            // goes into valueItem and targetMap.
            if ("".equals(targetNumber)) {
                flagMap.put("targetMemberExist", false);
                collectNotExistMember(dim.getKey().getNumber(), v);
            } else if ("IGNORE".equals(targetNumber)) {
                flagMap.put("isIgnore", true);
            }
            valueItem.setProperty(dim.getKey().getNumber(), targetNumber);
            // The key is the same row column key used for sourced dimensions in targetMap.
            targetMap.put(dimKey, targetNumber);
            collectNotLeafMember(dim.getKey().getNumber(), targetNumber);
            matchSingle = true;
        }
        return matchSingle;
    }


    /**
     * No post step runs after output for this service.
     */
    @Override
    protected void afterExecute() {
    }

    /**
     * Combines an entry row with its parent mapping's scope; the dimension is taken from the
     * context by the entry's srcdim id.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, this._ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    /**
     * 数据集成 -> 混合映射
     * 单值映射的目标维度（实体、年、期间、币种除外）未出现在签名目标中时，为该签名补充目标成员*
     */
    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        //没有组合映射时，补一个空签名
        List<MappedGroup> combineMappedGroup = this._ctx.getCombineMappedGroup();
        // With no combined mapping, one group holding a single empty signature is added to the
        // context's list. Rows can then still match purely through single-value mappings, and
        // beforeExecute places that signature in the empty-source tail.
        if (combineMappedGroup.size() == 0) {
            MappedGroup mg = new MappedGroup();
            combineMappedGroup.add(mg);
            MappedRow mr = new MappedRow(false, false);
            mg.addMappedRow(mr);
        }

        Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> singleMappedRelationPair = this._ctx.getMappedRelation().getSingleMappedRelationPair();
        Collection<DimMappedRelation.SingleDimRelationPair> values = singleMappedRelationPair.values();
        // For each single-type relation whose target dimension is not entity, year, period or
        // currency, every signature without a target for that dimension gets a "*" target built
        // from the dimension's id and memberform.
        for (DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values) {
            String dimTempNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();
            if (Integer.parseInt(DimMappTypeEnum.SINGLE.getCode()) == singleDimRelationPair.getMappedType() && !preNumber.contains(dimTempNumber)) {
                for (MappedGroup mg : combineMappedGroup) {
                    Iterator<MappedRow> mrIterator = mg.iterator();
                    while (mrIterator.hasNext()) {
                        MappedRow mr = mrIterator.next();
                        if (mr.getTargMapped().get(dimTempNumber) == null) {
                            long dimensionId = MemberReader.getDimensionIdByNum(this._ctx.getModel().p1, dimTempNumber);
                            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "bcm_dimension");
                            String memberform = dimension.getString("memberform");
                            MappedDimItem mdi = new MappedDimItem(dimensionId, dimTempNumber, dimTempNumber, memberform);
                            MappedTargetItem mti = new MappedTargetItem(0, "*", mdi);
                            mr.addMappedTargetItem(mti);
                        }
                    }
                }
            }

        }
        return combineMappedGroup;
    }


    /**
     * 数据提供者
     */
    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        // execute casts the loaded set to StdMdDataSet, and match casts rows to StdMdRow, so both
        // casts depend on this provider's types.
        return new StandardMultiDataProvider(_ctx);
    }

    /**
     * 输出器
     */
    @Override
    protected IOutput getOutput() {
        return new MiddleLibOutPut(_ctx);
    }


    /**
     * 执行业务逻辑前的准备
     */
    @Override
    protected void beforeExecute() {
        // Calls super first, then partitions the signatures. A signature goes to
        // accountHighPriority under the source number of its first account item that is an EQUALS
        // match with priority 999; items whose dimension has no single relation are passed over.
        // The remaining signatures are split by whether they have source items.
        super.beforeExecute();
        //科目维等值且优先级为999的签名单独存放并优先匹配，来源为空的签名放到最后
        List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
        if (null == serviceMappedGroup || serviceMappedGroup.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("组合映射为空", "MiddleLibIntegrationService_15", "fi-bcm-business", new Object[0]));
        }
        List<MappedRow> srcIsEmpty = new ArrayList<>();
        serviceMappedGroup.forEach(g -> g.forEach(row -> {
            boolean accountHigh = false;
            for (MappedSourceItem src : row.getSrcMapped().values()) {
                DimMappedRelation.SingleDimRelationPair singlePair = this._ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
                if (singlePair == null) continue;
                String upperKey = singlePair.getTargetDimItem().getDimItem().getNumber();
                if ((DimEntityNumEnum.ACCOUNT.getNumber()).equals(upperKey) && (MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope())) && src.getPriority() == 999) {
                    accountHighPriority.put(src.getNumber(), row);
                    accountHigh = true;
                    break;
                }
            }
            if (!accountHigh) {
                if (row.getSrcMapped().size() == 0) {
                    srcIsEmpty.add(row);
                } else {
                    this.notHighPriorityMappedRows.add(row);
                }
            }
        }));
        // Appended last, so execute tries them only after every sourced signature.
        this.notHighPriorityMappedRows.addAll(srcIsEmpty);
    }

}
