/*
 * Lets a business-rule script create and remove rule-generated adjustment journals for the scope
 * held by a computing context. The constructor rejects any scope whose process member is not a
 * rule-enabled adjustment process. It then loads the model's dimensions, and their dseq order
 * fixes the position of every member list used later. A script calls open to pick or create a
 * journal head, calls insert one or more times to queue entry rows under that head, and then calls
 * submit. Submit saves the heads and rows, syncs them to the multidimensional store and resets the
 * pending state. The clear overloads delete earlier rule-generated rows, and each stage runs a
 * data-lock check that throws when locked members are involved.
 */
package kd.fi.bcm.business.journal;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;

import org.mozilla.javascript.WrappedException;

/**
 * Pending heads, rows and counters build up across open and insert calls, and only a doSubmit that
 * actually saves something clears them, so one instance follows one script run from open to
 * submit.
 */
public class Journal {

    /**
     * Scope items map a dimension number to a pair whose p1 is the member id and whose p2 is the
     * member number; the code reads both throughout.
     */
    private ComputingContext ctx;
    /**
     * Id of the most recently opened head, held as a string; addEntryRows attaches every new row
     * to it, so open must come before insert.
     */
    private String currentid;
    /**
     * Audit-trail number passed to open; when it is not empty it replaces the audit-trail member
     * in every combination that insert builds.
     */
    private String auditnumber;
    /**
     * Zero means no journal type was set; fillHeadFields then writes 1 to the head.
     */
    private int journalType = 0;
    private boolean autoLink;


    //所有添加Insert分录
    private List<DynamicObject> entryRows = new ArrayList<DynamicObject>(10);
    //存储插入分录所属的分录头id
    private Set<String> insertHead = new HashSet<String>(16);
    //保存所有操作的分录头
    private final Map<String, DynamicObject> newHeads = new HashMap<>(16);
    /**
     * Heads that open found in the database or among pending heads, keyed by the prefixed journal
     * number just like newHeads.
     */
    private final Map<String, DynamicObject> updateHeads = new HashMap<>(16);

    /**
     * Dimension number to dimension id; its keys are also the set of full numbers accepted in
     * "dim@member" pairs.
     */
    private Map<String, Long> mapped = new HashMap<String, Long>(16);
    /**
     * Dimension numbers in dseq order; position i of every member list belongs to allDim.get(i),
     * which getMemId and the dim1 to dim6 lookups rely on.
     */
    private List<String> allDim = new ArrayList<String>(16);
    //非系统维度的维度编码与映射字段的双向映射
    private Map<String, String> fieldMapped = new HashMap<String, String>(16);
    /**
     * Dimension number to its memberform value, which is written as the entity sign on the common
     * and spread entries of a head.
     */
    private Map<String, String> dimnumToFormMapper = new HashMap<String, String>(16);
    //维度短编码 key为短编码 value为维度编码
    private Map<String, String> shortNumberMap = new HashMap<String, String>(16);
    /**
     * Money field name, used both as the query measure and as the CellSet measure.
     */
    private String measures = FacTabFieldDefEnum.FIELD_MONEY.getField();
    /**
     * Collects each inserted combination with its value; the target-only insert stores null for
     * its combinations.
     */
    private CellSet cellSets;

    /**
     * Numbers of rule-enabled adjustment processes; checkProcess replaces this set during
     * construction.
     */
    private Set<String> process = new HashSet<String>(16);
    /**
     * In getEntryId these process numbers, or a process whose parent is EJE, make the head and
     * merge entity the parent of the scope entity.
     */
    private Set<String> process2 = new HashSet<String>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));

    private long modelId = 0;
    //int类型顺序占位标识、分录子组标识
    private Map<String, Integer> headId2EntryCount = new HashMap<>();
    /**
     * Per head, headId2EntryCount counts queued rows and headId2GroupCount keeps the largest group
     * number; doSubmit derives zero-padding widths from both.
     */
    private Map<String, Integer> headId2GroupCount = new HashMap<>();
    /**
     * 用户自定义的头字段
     */
    private final Map<String, Object> headPropertyMap = new HashMap<>();
    /**
     * 用户自定义的分录字段
     */
    private final Map<String, Object> entryPropertyMap = new HashMap<>();

    /**
     * 头表自定义字段
     */
    private final Set<String> headProperties = new HashSet<>(16);

    /**
     * 分录自定义字段
     */
    private final Set<String> entryProperties = new HashSet<>(16);
    /**
     * 自定义借贷方向
     */
    private boolean customDC;

    /**
     * Always throws, so no instance can exist without a computing context.
     */
    public Journal() {
        throw new BizRuleException(ResManager.loadKDString("创建Journal对象请传入上下文变量ctx或者使用getJournal()函数返回的对象。", "Journal_10", "fi-bcm-business", new Object[0]));
    }

    public Journal(ComputingContext ctx) {
        this.ctx = ctx;
        // The model id is resolved first because checkProcess queries the process tree filtered by
        // it.
        this.modelId = MemberReader.findModelIdByNum(ctx.getOutline().getModelNum());
        checkProcess();
        // Dimensions must be loaded before the CellSet is built, so that its dimension axis
        // follows the same allDim order as every member list.
        getAllDimNumberIdMapped();
        String[] dims = allDim.toArray(new String[allDim.size()]);
        cellSets = new CellSet(dims, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        // Property names of the head and entry entities are gathered here so that addProperty can
        // reject unknown fields before any save.
        headProperties.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjust").getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet()));

        entryProperties.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet()));
    }

    /**
     * Joins the lowercased field names with commas and cuts the final comma; for example fields
     * [entity, account] give "entity,account".
     */
    private String getSelector() {
        StringBuilder selector = new StringBuilder();
        for (String dim : fields) {
            selector.append(dim.toLowerCase(Locale.ENGLISH)).append(",");
        }
        return selector.substring(0, selector.length() - 1);
    }

    public int getJournalType() {
        return journalType;
    }

    public void setJournalType(int journalType) {
        this.journalType = journalType;
    }

    public boolean isAutoLink() {
        return autoLink;
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }


    public boolean isCustomDC() {
        return customDC;
    }

    public void setCustomDC(boolean customDC) {
        this.customDC = customDC;
    }

    /**
     * script demo:
     * Journal a = new Journal(ctx);
     * a.clear();
     * a.addProperty("H","field1","1");
     * a.addProperty("H","field2","1");
     * a.addProperty("D","field3","1");
     * a.addProperty("D","field4","1");
     * @param type 字段位置 H表示分录头 D标识分录行
     * @param property 自定义字段
     * @param value 字段值
     */
    public void addProperty(String type, String property, Object value) {

        // Head properties only take effect when added before open, because getAdjEntryByNumber
        // selects them and fillHeadFields writes them there. Entry properties apply to rows
        // created by later insert calls, and adding the same name again overwrites the earlier
        // value.
        if("H".equals(type)){
            if(!headProperties.contains(property)){
                throw  new RuntimeException("not exists property "+property);
            }
            headPropertyMap.put(property,value);
        }else if("D".equals(type)){
            if(!entryProperties.contains(property)){
                throw  new RuntimeException("not exists property "+property);
            }
            entryPropertyMap.put(property,value);
        }else{
            throw new BizRuleException(ResManager.loadKDString("未指定字段位置，其中H表示分录头，D标识分录行", "Journal_9", "fi-bcm-business", new Object[0]));
        }
    }

    private void doClear(ComputingContext ctx, boolean deleteShare, String jlCode) {

        // Scenario, year, period and entity are read as member ids, while the process is read as
        // its number because head rows store the process number.
        Long scenario = ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long year = ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1;
        Long period = ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1;
        Long entity = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1;
        String processNumber = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2;

        // Only rows with entrysource 8 match, which is the value addEntryRows stamps on every row
        // it builds, so other rows are left alone; a jlCode narrows the match to one head number.
        QFilter qFilter = new QFilter("entrysource", "=", "8");
        if (StringUtils.isNotEmpty(jlCode)) {
            qFilter.and("adjust.number", "=", jlCode);
        }
        qFilter.and("adjust.process", "=", processNumber);
        qFilter.and("adjust", "!=", 0L);
        // Without deleteShare, only rows whose head carries entrysource "0", the value
        // fillHeadFields writes, are cleared.
        if (!deleteShare) {
            qFilter.and("adjust.entrysource", "=", "0");
        }

        // For RAdj and ERAdj the entity filter widens to three kinds of id: the scope entity id,
        // the id of the member found by the scope entity number when it differs, and the ids of
        // that member's share nodes. Other processes match the scope entity id only.
        if ("ERAdj".equals(processNumber) || "RAdj".equals(processNumber)) {
            List<Long> ids = new LinkedList<>();
            ids.add(entity);
            String entityNum = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p2;
            IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getOutline().getModelNum(), PresetConstant.ENTITY_DIM, entityNum);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                if (!node.getId().equals(entity)) {
                    ids.add(node.getId());
                }
                //查询合并主体共享公司
                if (node.getShareNodes() != null) {
                    node.getShareNodes().forEach(s -> ids.add(s.getId()));
                }
            }
            qFilter.and("entity", "in", ids);
        } else {
            qFilter.and("entity", "=", entity);
        }
        List<Long> adjustIdlist = new ArrayList<Long>(10);
        // Collects the ids of heads that have matching rows in the scope's scenario, year and
        // period.
        adjustIdlist.addAll(AdjustQueryServiceHelper.queryAdjustIds(modelId, scenario, year, period, null, Collections.singletonList(qFilter)));

        // 清空逻辑
        List<IDynamicObjectModel> lockEntry = new ArrayList<>();
        // Checks data locks over those heads; the callback adds each locked entry to lockEntry, so
        // the error message can list its members.
        Map<Long, HashBasedTable<Long, Long, List<String>>> table = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds("Journal.clear",
                new AdjustOperationContext(modelId, ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
                        ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1,
                        ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1), adjustIdlist,
                pair -> String.valueOf(lockEntry.add(pair.p1)));
        if (!table.isEmpty()) {
            //如果表不为空，说明有锁定维度的成员往外击穿 → 不允许进行操作
            String lockDimNumber = LockScopeServiceHelper.getLockDimNumber(modelId);
            String idmName = MemberReader.getDimNumberMapNameById(modelId).get(lockDimNumber);

            // The lock dimension is turned into an entry field name: non-system dimensions go
            // through fieldMapped, and system ones use their lowercased number, so "Entity" gives
            // "entity" and member numbers are read from "entity.number".
            String field = fieldMapped.get(lockDimNumber) == null ? lockDimNumber.toLowerCase() : fieldMapped.get(lockDimNumber);
            Set<String> members = lockEntry.stream().map(entry -> entry.getString(field + ".number")).collect(Collectors.toSet());
            StringJoiner sj = new StringJoiner(",");
            members.forEach(sj::add);
            throw new BizRuleException(String.format(ResManager.loadKDString("删除分录失败，%1$s维度成员【%2$s】已锁定。", "Journal_12", "fi-bcm-business", new Object[0]), idmName, sj));
        }

        // When no head matched, clearing does nothing; otherwise the clear operation runs with
        // auto-elimination switched on.
        if (!adjustIdlist.isEmpty()) {
            AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scenario, year, period, adjustIdlist);
            clearOperation.setAutoElim(true);
            clearOperation.excute();
        }
    }

    /**
     * 动态规则清空全部规则生成的分录
     *
     * @param ctx         计算引擎上下文
     * @param deleteShare true-删除全部,false-删除非共享数据
     */
    public void clear(ComputingContext ctx, boolean deleteShare) {
        doClear(ctx, deleteShare, null);
    }

    /**
     * 清除当前数据
     */
    public void clear() {
        // Clears only non-shared rule rows across every journal number in the scope.
        this.doClear(ctx, false, null);
    }

    /**
     * 清除当前数据 参数控制是否清除共享
     *
     * @param deleteShare true-删除全部,false-删除非共享数据
     */
    public void clear(boolean deleteShare) {
        this.doClear(ctx, deleteShare, null);
    }

    /**
     * 清空指定分录编码的规则生成分录
     *
     * @param jlCode 分录编码
     */
    public void clear(String jlCode) {
        // The code gets the same prefix that open adds, so the number matches the head that open
        // created for the same jlCode.
        String finalJlCode = dealJlCodeParam(jlCode);
        this.doClear(ctx, false, finalJlCode);
    }

    /**
     * 清空指定分录编码的规则生成分录
     *
     * @param jlCode 分录编码
     */
    public void clear(String jlCode, boolean deletShare) {
        String finalJlCode = dealJlCodeParam(jlCode);
        this.doClear(ctx, deletShare, finalJlCode);
    }

    public void open(String jlCode, String jlName, String atCode, String templateCode, String jlDesc) {
        // All scope lookups below need the context, so a missing one stops open at once.
        if (ctx == null) {
            throw new RuntimeException("Journal Object should contain Context(ctx)");
        }
        // The order is: prefix the number, check the audit trail and the catalog, then load or
        // create the head. That last step also sets currentid and auditnumber for later insert
        // calls.
        String tempJLCode = dealJlCodeParam(jlCode);
        checkAuditTrail(atCode);//检查审计线索
        checkAdjCatalog(templateCode);//检查目录
        //检查是否存在，如果存在则更新，如果没有则新建
        getAdjEntryByNumber(tempJLCode, atCode, templateCode, jlName, jlDesc);
    }

    public void insert(Number srcDims, String tarDims, Double tarFactor, String summary, String groupNumber) {

        // Factor rules are checked before any value is computed.
        checkFactor(tarFactor);

        BigDecimal src;
        // With custom direction on, the amount is kept as given and the factor only picks the
        // side. Otherwise the amount is multiplied by the factor, so an Integer 5 with factor -1.0
        // becomes -5.0.
        Boolean isDebit = this.getDebit(tarFactor);
        if(isDebit!=null){
            src = new BigDecimal(srcDims.toString());
        }else{
            // Integer and Long amounts are multiplied as doubles before conversion, Double and
            // BigDecimal amounts are multiplied in BigDecimal arithmetic, and any other Number
            // type is converted from its text without applying the factor.
            if (srcDims instanceof Integer) {
                src = BigDecimal.valueOf((Integer) srcDims * tarFactor);
            } else if (srcDims instanceof Double) {
                BigDecimal tar = BigDecimal.valueOf((Double) srcDims);
                BigDecimal factor = BigDecimal.valueOf(tarFactor);
                src = tar.multiply(factor);
            } else if (srcDims instanceof BigDecimal) {
                BigDecimal tar = (BigDecimal) srcDims;
                BigDecimal factor = BigDecimal.valueOf(tarFactor);
                src = tar.multiply(factor);
            } else if (srcDims instanceof Long) {
                src = BigDecimal.valueOf((Long) srcDims * tarFactor);
            } else {
                src = new BigDecimal(srcDims.toString());
            }
        }
        // Each dimension gets a candidate member list, and the Cartesian product of these lists
        // yields one member combination per entry row.
        List<List<String>> memberList = dealTarDims(tarDims);
        List<List<String>> result = new LinkedList<List<String>>();

        // Throws before the product is expanded if it would exceed the size limit.
        checkDimSize(memberList);
        CartesianUtil.descartes(memberList, result, 0, new ArrayList<>(10));

        // An empty group number means group 1; text that is not an integer throws
        // NumberFormatException.
        int gNumber = StringUtils.isEmpty(groupNumber) ? 1 : Integer.parseInt(groupNumber);
        //记录最大的子组编号
        headId2GroupCount.putIfAbsent(currentid, gNumber);
        // Keeps the largest group number seen for the head; groups 2 and then 12 leave 12, which
        // later pads every group of that head to two digits.
        headId2GroupCount.put(currentid, Integer.max(headId2GroupCount.get(currentid), gNumber));

        // Every combination gets the same amount and a running sequence starting at 1, which
        // doSubmit later replaces with a per-head padded number.
        int seq = 1;
        int start = entryRows.size();
        for (List<String> lis : result) {
            addEntryRows(lis, src, summary, seq++, String.valueOf(gNumber), isDebit);
            cellSets.set(lis.toArray(new String[allDim.size()]), measures, src);
        }
        // Only the rows this call appended are checked for locks.
        entryInsertCheck(start);
    }

    /**
     * The start argument is the row count before the insert; when nothing was appended, for
     * example because every account had no debit or credit direction, there is nothing to check.
     */
    private void entryInsertCheck(int start){
        List<DynamicObject> list = new ArrayList<>(10);

        if(start == entryRows.size()) return;

        IntStream.range(start,entryRows.size()).forEach(ind->{
            list.add(entryRows.get(ind));
        });

        HashBasedTable<Long, Long, List<String>> res = AdjustOperationHelper.batchCheckOlapDataLock("Journal.insert",
                new AdjustOperationContext(modelId, ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
                        ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1,
                        ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1), list, null);
        if (!res.isEmpty()) {
            //如果表不为空，说明有锁定维度的成员往外击穿 → 不允许进行操作
            String lockDimNumber = LockScopeServiceHelper.getLockDimNumber(modelId);
            String idmName = MemberReader.getDimNumberMapNameById(modelId).get(lockDimNumber);

            String field = fieldMapped.get(lockDimNumber) == null ? lockDimNumber.toLowerCase() : fieldMapped.get(lockDimNumber);
            // Member numbers for the message come from every new row, not only from the locked
            // ones; each row's id in the lock field is resolved back to a number.
            Set<String> members = list.stream().map(entry->MemberReader.findMemberById(modelId
                    , MemberReader.getEntityNumberByDim(ctx.getOutline().getModelNum(), lockDimNumber), entry.getLong(field)).getNumber()).collect(Collectors.toSet());
            StringJoiner sj = new StringJoiner(",");
            members.forEach(sj::add);
            throw new BizRuleException(String.format(ResManager.loadKDString("插入分录失败，%1$s维度成员【%2$s】已锁定。", "Journal_14", "fi-bcm-business", new Object[0]), idmName, sj));
        }
    }

    /**
     * 未开启自定义借贷方向时返回null，按照科目原始方向处理；
     * 开启时factor为1表示借方，否则为贷方
     */
    private Boolean getDebit(Double tarFactor) {
        // For example, with custom direction on, a factor of 1 gives true (debit) and -1 gives
        // false (credit).
        Boolean isDebit = null;
        if (this.isCustomDC()) {
            isDebit = tarFactor == 1;
        }
        return isDebit;
    }

    private void checkFactor(Double tarFactor){
        // With custom direction on, the factor must be exactly 1 or -1, so 0.5 or 2 throws.
        if(customDC){
            if(tarFactor!=1 && tarFactor!=-1){
                throw new BizRuleException(ResManager.loadKDString("规则生成自定义借贷方向的分录时，factor参数只能输入1（借方）或-1（贷方）。", "Journal_8", "fi-bcm-business", new Object[0]));
            }
        }
    }

    // 按源维度组合从多维数据库取数，乘以因子后插入分录
    public void insert(String srcDims, String tarDims, Double tarFactor, String summary, String groupNumber) {
        checkFactor(tarFactor);
        // A null source falls back to the target-only insert, which stores null cells and creates
        // no rows, so summary and groupNumber are ignored.
        if (null == srcDims) {
            this.insert(tarDims, tarFactor, summary);
            return;
        }
        // A blank source string is rejected, while a null one was handled above.
        if (srcDims.trim().length() != 0) {
            Map<String, String> srcMap = dealSrcStr(srcDims);
            Map<String, String> tarMap = dealTarStr(tarDims);
            // Dimensions named in neither the source pairs nor the scope stay unfiltered, so the
            // store query returns every member of them.
            Map<String, String> commonMap = getCommonDimensionMap(srcMap);
            String process = commonMap.get(SysDimensionEnum.Process.getNumber());
            String entity = commonMap.get(SysDimensionEnum.Entity.getNumber());
            if (!TransMemberUtil.isSpecialEntity(process)) {
                // Unless the process is a special-entity process, an entity number such as "P_C"
                // is cut to its second part "C" before querying.
                String[] entityParts = entity.split("_");
                if (entityParts.length > 1) {
                    commonMap.put(SysDimensionEnum.Entity.getNumber(), entityParts[1]);
                }
            }
            MDResultSet mdResultSet = getOlapDatas(commonMap);
            // The column position of each dimension is looked up once and reused for every result
            // row.
            Map<String, Integer> allDimIndex = new HashMap<String, Integer>(mapped.size());
            MDResultSetMetaData md = mdResultSet.getMetaData();
            for (String dim : mapped.keySet()) {
                allDimIndex.put(dim, md.getColIndex(dim));
            }
            mdResultSet.beforeFirst();
            BigDecimal value;
            int seq = 1;
            Boolean isDebit = this.getDebit(tarFactor);
            int start =entryRows.size();
            while (mdResultSet.next()) {
                Row row = mdResultSet.getRow();
                List<String> members = new LinkedList<>();
                // Members are gathered in allDim order. The audit trail from open takes
                // precedence, then a target pair, then the member stored in the row, so a target
                // "Account@A2" moves each fetched amount to A2 while keeping the other members.
                for (String dim : allDim) {
                    //未指定审计线索时取多维数据库中的成员
                    if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                        if (StringUtils.isNotEmpty(auditnumber)) {
                            members.add(auditnumber);
                            continue;
                        }
                    }
                    String memberNum = row.getValue(allDimIndex.get(dim)).toString();
                    if (tarMap.get(dim) != null) {
                        members.add(tarMap.get(dim));
                    } else {
                        members.add(memberNum);
                    }
                }
                BigDecimal val = row.getBigDecimal(measures);
                // With custom direction on, the stored amount is kept as is; otherwise it is
                // scaled by the factor, for example 300 times -1 gives -300.
                if (isDebit != null) {
                    value = val;
                }else{
                    value = val.multiply(BigDecimal.valueOf(tarFactor));
                }
                cellSets.set(members.toArray(new String[members.size()]), measures, value);
                // Unlike the numeric overload, this overload passes groupNumber through unchanged
                // and records no group count.
                addEntryRows(members, value, summary, seq++, groupNumber, isDebit);
            }
            entryInsertCheck(start);
        } else {
            throw new RuntimeException("dimension or member missed!!!");
        }

    }

    /**
     * Only marks the target combinations in the CellSet with null values; no entry rows or lock
     * checks come from this overload.
     */
    public void insert(String tarDims, Double tarFactor, String summary) {
        List<List<String>> memberList = dealTarDims(tarDims);
        List<List<String>> result = new LinkedList<List<String>>();
        checkDimSize(memberList);
        CartesianUtil.descartes(memberList, result, 0, new ArrayList<>(10));
        for (List<String> lis : result) {
            cellSets.set(lis.toArray(new String[allDim.size()]), measures, null);
        }
    }

    /**
     * 提交
     */
    public void submit() {
        doSubmit();
    }

    public void doSubmit() {
        // pks ends up holding the ids of heads to save and sync, and linkage heads are added to it
        // later.
        List<Long> pks = new ArrayList<>(10);
        List<DynamicObject> newHeadList = new ArrayList<>(newHeads.values());
        List<DynamicObject> updateHeadList = new ArrayList<>(updateHeads.values());
        // Only heads that received at least one row are kept, so a head that was opened but got no
        // rows is neither saved nor synced.
        if (!(insertHead.isEmpty() || entryRows.isEmpty())) {
            //找到需要提交分录的头的id
            for (String headid : insertHead) {
                if (headId2EntryCount.get(headid) != null) {
                    pks.add(Long.valueOf(headid));
                }
            }
            //根据id过滤需要提交的newHeadList
            newHeadList.removeIf(item -> !pks.contains(item.getLong("id")));
            updateHeadList.removeIf(item -> !pks.contains(item.getLong("id")));
            List<DynamicObject> allHead = new ArrayList<>();
            allHead.addAll(newHeadList);
            allHead.addAll(updateHeadList);
            // Common and spread dimension entries are rebuilt from scratch on every head about to
            // be saved.
            for (DynamicObject head : allHead) {
                DynamicObjectCollection commembentry = head.getDynamicObjectCollection("commembentry");
                insertCommonEntry(commembentry);
                DynamicObjectCollection spreadmembentry = head.getDynamicObjectCollection("spreadmembentry");
                insertSpreadMemEntry(spreadmembentry);
            }
        }
        // int顺序占位  0001
        Map<String, NumberFormat> map = new HashMap<>();
        Map<String, Integer> countMap = new HashMap<>();
        //子组编号  G01
        Map<String, NumberFormat> groupMap = new HashMap<>();
        // The padding width is the digit count of the head's row count; 12 rows give "01" to "12",
        // while 9 rows give "1" to "9".
        headId2EntryCount.forEach((k, v) -> {
            //位数
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());
            numberFormat.setGroupingUsed(false);
            map.put(k, numberFormat);
            countMap.put(k, 0);
        });
        // Group numbers are padded the same way from the largest group; with a largest group of
        // 12, "G2" becomes "G02".
        headId2GroupCount.forEach((k, v) -> {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());
            numberFormat.setGroupingUsed(false);
            groupMap.put(k, numberFormat);
        });
        // Rows are numbered in insertion order with a separate counter per head, which overwrites
        // the provisional sequence set by addEntryRows.
        for (DynamicObject dyna : entryRows) {
            String adjust = dyna.getString("adjust");
            if (map.containsKey(adjust)) {
                int number = countMap.get(adjust) + 1;
                dyna.set("dseq", map.get(adjust).format(number));
                countMap.put(adjust, number);
            }
            //处理子组
            if (groupMap.containsKey(adjust)) {
                String groupnum = dyna.getString("groupnum");
                // Only group values that start with "G" are re-padded, using the number after that
                // letter.
                if (groupnum.startsWith("G")) {
                    int number = Integer.parseInt(groupnum.substring(1));
                    dyna.set("groupnum", "G" + groupMap.get(adjust).format(number));
                }
            }
        }
        // When no head qualified, nothing is saved and the pending state is kept for a later
        // submit.
        if (!pks.isEmpty()) {
            // 设置归属组织单据头字段
            Map<Long, List<DynamicObject>> pk2Entries = this.entryRows.stream().collect(Collectors.groupingBy(p -> p.getLong("adjust")));
            //重新根据分录顺号、模版目录下sort重新排序
            AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(entryRows, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            if (!newHeadList.isEmpty()) {
                for (DynamicObject head : newHeadList) {
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(head, pk2Entries.get(head.getLong("id")), true);
                }
                // Heads are saved before their rows; the saved rows are kept in saves so they can
                // be deleted if syncing hits a lock.
                SaveServiceHelper.save(newHeadList.toArray(new DynamicObject[0]));
            }
            if (!updateHeadList.isEmpty()) {
                for (DynamicObject head : updateHeadList) {
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(head, pk2Entries.get(head.getLong("id")), true);
                }
                SaveServiceHelper.save(updateHeadList.toArray(new DynamicObject[0]));
            }
            Object[] saves = SaveServiceHelper.save(entryRows.toArray(new DynamicObject[entryRows.size()]));
            //跳过清除规则生成的分录，新增完成才允许被清除
            ThreadCache.put("ignoreClear", true);
            if (isAutoLink()) {
                LinkageMappingService linkageMappingService = LinkageMappingService.newObject(pks, EntrySourceEnum.MANUALLINKAGECREATE);
                // When the model has lock dimensions, linkage rows are generated and lock-checked
                // first. On a lock, the new heads and all rows just saved are deleted before
                // throwing, while already existing heads keep their saved changes.
                if (LockScopeServiceHelper.isExistLockDim(modelId)) {
                    LinkageDataCollector linkageAdjustData = linkageMappingService.getPreGenerateLinkageAdjustData();
                    List<DynamicObject> links = linkageAdjustData.getCreateLinkageDatas();
                    HashBasedTable<Long, Long, List<String>> res = AdjustOperationHelper.batchCheckOlapDataLock("Journal.insert",
                            new AdjustOperationContext(modelId, ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
                                    ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1,
                                    ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1), links, null);
                    if (!res.isEmpty()) {
                        //发现联动的生成分录已被锁定，抛异常前先将已插入的分录删除
                        if (!newHeadList.isEmpty()) {
                            DeleteServiceHelper.delete(newHeadList.get(0).getDynamicObjectType(), newHeadList.stream().map(item -> item.getLong("id")).toArray());
                        }
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"), entryRows.stream().map(row -> row.getLong("id")).toArray());
                        throw new BizRuleException(ResManager.loadKDString("插入的维度组合成员存在锁定的联动的维度组合成员，规则执行失败。", "Journal_13", "fi-bcm-business", new Object[0]));
                    }
                    //原分录头id + 形成的联动分录头id
                    Collection<Long> values = linkageMappingService.buildAutoElimLinkage().getSourceId2LinkageIdMap().values().stream().filter(e -> e != 0L).collect(Collectors.toList());
                    pks.addAll(values);
                } else {
                    Collection<Long> values = linkageMappingService.buildAutoElimLinkage().getSourceId2LinkageIdMap().values().stream().filter(e -> e != 0L).collect(Collectors.toList());
                    pks.addAll(values);
                }
            }
            // Syncing runs with the ignoreLock flag set. Afterwards, an isLockException marker in
            // ThreadCache makes the code delete the new heads and saved rows without throwing.
            ThreadCache.put("ignoreLock", true);
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), pks, true, AdjustTypeEnum.ADJUST, false);
            if (ThreadCache.get("isLockException") != null) {
                ThreadCache.remove("isLockException");
                //如果是锁定异常抛异常，需要删除生成的分录
                //删除生成的头
                if (newHeadList.size() > 0) {
                    List<Long> ids = newHeadList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                    kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjust", new QFBuilder("id", "in", ids).toArray());
                }
                //删除生成的分录
                if (saves.length > 0) {
                    List<Long> entries = Arrays.stream(saves).map(save -> {
                        return ((DynamicObject) save).getLong("id");
                    }).collect(Collectors.toList());
                    kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjustdata", new QFBuilder("id", "in", entries).toArray());
                }
            }
            // The flags are removed and all pending maps emptied, so the next open starts fresh.
            ThreadCache.remove("ignoreLock");
            ThreadCache.remove("ignoreClear");
            this.newHeads.clear();
            this.updateHeads.clear();
            this.entryRows.clear();
            this.insertHead.clear();
            this.headId2EntryCount.clear();
            this.headId2GroupCount.clear();
        }
    }

    private void checkProcess() {
        this.process = this.getAdjProcess();
        String processNumber = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2;
        // A null process number or one outside the rule-enabled set stops construction.
        if (processNumber == null || !this.process.contains(processNumber)) {
            throw new RuntimeException(ResManager.loadKDString("非调整过程下，不能通过规则生成分录。", "Journal_0", "fi-bcm-business", new Object[0]));
        }
    }

    private Set<String> getAdjProcess() {
        QFBuilder range = new QFBuilder("model", "=", modelId);
        range.and("datasource", "=", "2");
        range.and("isbizrule", "=", true);

        // Loads the model's process members that have datasource "2" and isbizrule set, and keeps
        // only their numbers.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree", "number", range.toArray());
        return map.values().stream().map(value -> value.getString("number")).collect(Collectors.toSet());
    }

    // 获取分录头
    private void getAdjEntryByNumber(String tempJLCode, String atCode, String templateCode, String jlName, String jlDesc) {
        // The head is first looked up in the database by number and model, then among pending new
        // or updated heads, and is created only when neither has it.
        QFBuilder range = new QFBuilder("number", "=", tempJLCode);
        range.and("model.number", "=", ctx.getOutline().getModelNum());
        StringBuilder selectFields = new StringBuilder("id,name,number,model,scenario,year,period,process,audittrail,status,creator,createtime,modifier,modifytime,journaltype,balancetype,sourcetype,entity,bussnesstype,updatecycle,belongorg,inputmode,commembentry,commembentry.comdimension,commembentry.commembid,commembentry.seq,commembentry.comentitysign,spreadmembentry,spreadmembentry.spreaddimension,spreadmembentry.spreadmembid,spreadmembentry.seq,spreadmembentry.spreadentitysign,templatecatalog,description,checkrecord,entrysource,linkagelinksource,linkcreatetype,multiplecurrency,belongorglist,belongorglist.belongorgmem");
        // Custom head fields are added to the selected fields so they can be set on a loaded head.
        if (!headPropertyMap.isEmpty()) {
            for (String property : headPropertyMap.keySet()) {
                selectFields.append(",").append(property);
            }
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_rptadjust", selectFields.toString(), range.toArray());
        if (dyn == null) {
            dyn = newHeads.get(tempJLCode) == null ? updateHeads.get(tempJLCode) : newHeads.get(tempJLCode);
        }
        // A new head gets an id and creator; an existing head is registered for update and checked
        // for locks before any row is added to it.
        if (dyn == null) {
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
            initNewHead(dyn, tempJLCode);
            newHeads.put(tempJLCode, dyn);
        } else {
            // 根据打开的分录头做一次维度组合的锁定校验
            updateHeads.put(tempJLCode, dyn);
            Map<Long, HashBasedTable<Long, Long, List<String>>> res = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds("Journal.open",
                    new AdjustOperationContext(modelId, ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
                            ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1,
                            ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1), Collections.singletonList(dyn.getLong("id")), null);
            if (!res.isEmpty()) {
                //如果表不为空，说明有锁定维度的成员往外击穿 → 不允许进行操作
                throw new BizRuleException(ResManager.loadKDString("插入的维度组合成员存在锁定的维度组合成员，规则执行失败。", "Journal_11", "fi-bcm-business", new Object[0]));
            }
        }
        // Both new and existing heads get their scope, status and descriptive fields written, so
        // reopening a journal overwrites its name and description.
        fillHeadFields(dyn, tempJLCode, atCode, templateCode, jlName, jlDesc);
        // From here on, insert calls attach their rows to this head and use this audit trail.
        this.currentid = dyn.getString("id");
        this.auditnumber = atCode;
    }

    private void initNewHead(DynamicObject dyn, String number) {
        // Id, model, number, creator and creation time are set for new heads only.
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        dyn.set("model", this.modelId);
        dyn.set("number", number);
        dyn.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("createtime", TimeServiceHelper.now());
    }

    private void fillHeadFields(DynamicObject dyn, String number, String audNumber, String templateCode, String jlName, String jlDesc) {
        dyn.set("name", jlName);
        dyn.set("scenario", ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
        dyn.set("year", ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
        dyn.set("period", ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
        dyn.set("status", RptAdjustStatusEnum.AUDIT.status());
        dyn.set("process", ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2);
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        // A journal type of 0 means unset and is written as 1.
        dyn.set("journaltype", journalType == 0 ? 1 : journalType);
        dyn.set("balancetype", 2);
        // Both the head entity and its owning organisation come from getEntryId, so adjustment
        // processes in process2 store the parent of the scope entity.
        Long entryId = getEntryId(ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()));
        dyn.set("entity", entryId);
        dyn.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2));
        dyn.set("updatecycle", "REQUIRED");
        dyn.set("belongorg", entryId);
        dyn.set("inputmode", "summoney");
        // The catalog is loaded again here and an unknown number throws; an empty number falls
        // back to "root".
        dyn.set("templatecatalog", checkAdjCatalog(templateCode).getPkValue());
        dyn.set("description", jlDesc);
        dyn.set("checkrecord", 0);

        // The link type is taken from autoLink when open runs, while doSubmit reads autoLink again
        // at submit time, so setAutoLink belongs before open.
        dyn.set("linkcreatetype", this.isAutoLink() ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus()
                : AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        dyn.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        dyn.set("entrysource", "0");
        dyn.set("multiplecurrency", "0");

        //设置单据头属性字段
        if (headPropertyMap.size() > 0) {
            // Custom head fields are written last, so they override any field set above with the
            // same name.
            for (Map.Entry<String, Object> entry : headPropertyMap.entrySet()) {
                dyn.set(entry.getKey(), entry.getValue());
            }
        }
    }

    private DynamicObject checkAdjCatalog(String templateCode) {
        // An empty template number selects the catalog numbered "root".
        if (StringUtils.isEmpty(templateCode)) {
            templateCode = "root";
        }
        QFBuilder range = new QFBuilder("number", "=", templateCode);
        range.and("model.number", "=", ctx.getOutline().getModelNum());
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_templatecatalog", range.toArray());
        if (dyn == null) {
            throw new RuntimeException("AdjCatalog number is error!!!");
        }
        return dyn;
    }

    /**
     * Journal对象的的内部方法
     *
     * @param atCode 审计线索编码
     */
    private IDNumberTreeNode checkAuditTrail(String atCode) {
        // An empty audit-trail code skips the check and returns null; a node id of -1 counts as
        // not found.
        if (StringUtils.isNotEmpty(atCode)) {
            String modelNum = MemberReader.findModelNumberById(this.modelId);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.AUDITTRIAL.getNumber(), atCode);
            if (node == null || node.getId() == -1L) {
                throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("未找到编码为%s的审计线索，请检查后重试。", "Journal_2", "fi-bcm-business", new Object[0]), atCode)));
            }
            return node;
        }
        return null;
    }

    // 处理分录编号前缀
    private String dealJlCodeParam(String jlCode) {
        String result = jlCode;
        // curProcess numbers and the parent-level processes in parProcess, or children of EJE, get
        // a prefixed number; any other process keeps jlCode unchanged.
        Set<String> curProcess = new HashSet<>(Arrays.asList("RAdj", "ERAdj", "DEJE", "DADJ"));
        Set<String> parProcess = new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));
        Pair<Long, String> process = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
        Pair<Long, String> entity = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber());
        String year = ctx.getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p2;

        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(ctx.getOutline().getModelNum(), process.p1);
        if (process == null) {
            throw new RuntimeException("Dimension Process is missing");
        }
        String processNum = process.p2;
        if (curProcess.contains(processNum)) {
            // The number is built as R_JL_, the process number, the entity number, the year number
            // from its third character, the period number from its fourth character and finally
            // jlCode, joined by underscores.
            result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, entity.p2, year.substring(2), period.substring(3), jlCode);
        } else if (parProcess.contains(processNum) || (processNode.getParent() != IDNumberTreeNode.NotFoundTreeNode && ("EJE".equals(processNode.getParent().getNumber())))) {
            // 如果当前实体不是父实体
            String parentEntity = queryMemberParentNumber(entity.p1);
            if (entity.p2.startsWith(parentEntity)) {
                result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, entity.p2, year.substring(2), period.substring(3), jlCode);
            } else {
                result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, parentEntity + "_" + entity.p2, year.substring(2), period.substring(3), jlCode);
            }
        }
        return result;
    }

    private String queryMemberParentNumber(Long entityId) {
        // Loads the entity member record by id and returns the number of its parent.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(new Long[]{entityId}, "bcm_entitymembertree");
        return map.get(entityId).getDynamicObject("parent").getString("number");
    }

    private Long queryMemberParentId(Long entityId) {
        // Returns 0 when the member or its parent is not found in the entity tree.
        IDNumberTreeNode node = MemberReader.findMemberById(this.modelId, "bcm_entitymembertree", entityId);
        if (node != null && node.getParent() != null) {
            return node.getParent().getId();
        }
        return 0L;
    }

    /**
     * The argument is the scope entity pair; the result is the parent entity id for parent-level
     * processes and the entity's own id otherwise.
     */
    private Long getEntryId(Pair<Long, String> processPair) {
        Long entryId = 0L;
        Pair<Long, String> processDim = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(ctx.getOutline().getModelNum(), processDim.p1);
        if (process2.contains(processDim.p2) || (processNode.getParent() != IDNumberTreeNode.NotFoundTreeNode && ("EJE".equals(processNode.getParent().getNumber())))) {
            //父节点
            entryId = queryMemberParentId(processPair.p1);
        } else {
            //实体参数中的实体
            entryId = processPair.p1;
        }
        return entryId;
    }

    private List<List<String>> dealTarDims(String tarDims) {
        List<List<String>> memberList = new ArrayList<>(10);
        Map<String, String> memberMap = dealTarStr(tarDims);
        //环境中非scope维度的过滤信息
        Map<String, List<String>> notCommScopeInfo = new HashMap<>(16);
        // Runtime filter values are collected for dimensions outside the scope; they supply
        // candidate lists below.
        ctx.getRuntimeScope(null).getFilters().forEach(d -> {
            if (!ctx.getScopeItems().containsKey(d.getName())) {
                notCommScopeInfo.put(d.getName(), d.getValues());
            }
        });
        // For each dimension in allDim order, the candidates are the scope member, else the target
        // pair, else the runtime filter values, else for the audit trail the number from open,
        // else every leaf member.
        allDim.forEach(dim -> {
            if (ctx.getScopeItems().containsKey(dim)) {
                memberList.add(new ArrayList<String>(Collections.singletonList(ctx.getScopeItems().get(dim).p2)));
            } else if (memberMap.containsKey(dim)) {
                memberList.add(new ArrayList<String>(Collections.singletonList(memberMap.get(dim))));
            } else if (notCommScopeInfo.containsKey(dim)) {
                memberList.add(new ArrayList<String>(notCommScopeInfo.get(dim)));
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                if (StringUtils.isNotEmpty(auditnumber)) {
                    memberList.add(new ArrayList<String>(Collections.singletonList(auditnumber)));
                } else {
                    // An empty audit-trail member gives id 0 in getMemId, which makes addEntryRows
                    // throw "missing auditTrail".
                    memberList.add(new ArrayList<String>(Collections.singletonList("")));
                }
            } else {
                //取维度下全部明细成员
                List<String> members = getBaseMember(dim);
                memberList.add(members);
            }
        });

        return memberList;
    }

    private List<String> getBaseMember(String dim) {
        String modelNum = MemberReader.findModelNumberById(this.modelId);
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim, modelNum);
        List<String> numList = new ArrayList<>(nodes.size());
        for (IDNumberTreeNode node : nodes) {
            // Only leaf members are kept, because rows are written against detail members.
            if (node.isLeaf()) {
                numList.add(node.getNumber());
            }
        }
        return numList;
    }

    private Set<String> getBaseMemberSet(String dim) {
        SysDimensionEnum sysEnum = SysDimensionEnum.getEnumByNumber(dim);
        // System dimensions query their own member tree, and every other dimension queries the
        // user-defined tree; the query also filters by dimension id.
        String entity = sysEnum == null ? "bcm_userdefinedmembertree" : sysEnum.getMemberTreemodel();
        QFBuilder range = new QFBuilder("model", "=", modelId);
        range.and("isleaf", "=", true);
        range.and("dimension", "=", mapped.get(dim));

        return QueryServiceHelper.query(entity, "number", range.toArray()).stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
    }

    private Map<String, String> dealTarStr(String tarDims) {
        Map<String, String> memberMap = new HashMap<>(16);
        //tarDims 维度成员对  形如DMEMBER@D1M1 的集合
        String[] splits = tarDims.split(",");
        for (String split : splits) {
            if (split.contains("@")) {
                String[] temps = split.split("@");
                String dim = temps[0];
                String mem = temps[1];

                // Only full dimension numbers are checked against the scope, because scope
                // dimensions already have a fixed member.
                if (mapped.containsKey(dim)) {
                    if (ctx.getScopeItems().containsKey(dim)) {
                        throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("目标维度不可包含scope范围中的维度“%1$s”，请检查后重试。", "Journal_5", "fi-bcm-business", new Object[0]), dim)));
                    }
                    memberMap.put(dim, mem);
                } else if (shortNumberMap.containsKey(dim)) {
                    memberMap.put(shortNumberMap.get(dim), mem);
                } else {
                    throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度“%1$s”不存在，请检查修正后重试。", "Journal_4", "fi-bcm-business", new Object[0]), dim)));
                }
            } else {
                throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度成员“%1$s”的格式必须是“XX@XX”，请修改。", "Journal_6", "fi-bcm-business", new Object[0]), split)));
            }
        }
        return memberMap;
    }

    private Map<String, String> dealSrcStr(String srcDims) {
        Map<String, String> memberMap = new HashMap<>(16);
        // Parses source pairs the same way as targets, but here scope dimensions are allowed,
        // since a source pair overrides the scope in getCommonDimensionMap.
        String[] splits = srcDims.split(",");
        for (String split : splits) {
            if (split.contains("@")) {
                String[] temps = split.split("@");
                String dim = temps[0];
                String mem = temps[1];
                if (mapped.containsKey(dim)) {
                    memberMap.put(dim, mem);
                } else if (shortNumberMap.containsKey(dim)) {
                    memberMap.put(shortNumberMap.get(dim), mem);
                } else {
                    throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度“%1$s”不存在，请检查修正后重试。", "Journal_4", "fi-bcm-business", new Object[0]), dim)));
                }
            } else {
                throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度成员“%1$s”的格式必须是“XX@XX”，请修改。", "Journal_6", "fi-bcm-business", new Object[0]), split)));
            }
        }
        return memberMap;
    }

    private Map<String, String> getCommonDimensionMap(Map<String, String> srcMap) {
        //根据alldim
        Map<String, String> map = new HashMap<>(16);
        allDim.forEach(dim -> {
            //1、如果在商业规则中存在维成员对,最优先;
            //2、如果ctx.getScopeItems()维度成员取到，使用该维度成员;
            if (srcMap.get(dim) != null) {
                map.put(dim, srcMap.get(dim));
            } else if (ctx.getScopeItems().containsKey(dim)) {
                map.put(dim, ctx.getScopeItems().get(dim).p2);
            }
        });
        return map;
    }

    private void addEntryRows(List<String> members, BigDecimal value, String summary, int seq, String groupNumber, Boolean isDebit) {
        // The amount is rounded with the context's rule before it is split into debit or credit.
        value = (BigDecimal) ctx.executeRound(value);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObject entry = new DynamicObject(entityType, null);
        entry.set("id", GlobalIdUtil.genGlobalLongId());
        // Provisional sequence, for example "05" or 12; doSubmit replaces it with the per-head
        // padded number.
        entry.set("dseq", seq < 10 ? "0" + seq : Integer.valueOf(seq));
        entry.set("adjust", currentid);
        entry.set("model", this.modelId);
        entry.set("scenario", ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
        entry.set("year", ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
        entry.set("period", ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
        entry.set("process", ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p1);

        // Each row needs an audit trail; an empty member or a model without that dimension gives
        // 0, which aborts the insert.
        Long audit = getMemId(members, SysDimensionEnum.AuditTrail);
        if (audit == 0L) {
            throw new BizRuleException("missing auditTrail");
        }
        entry.set("audittrail", audit);

        entry.set("entity", ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1);
        entry.set("mycompany", getMemId(members, SysDimensionEnum.MyCompany));
        entry.set("internalcompany", getMemId(members, SysDimensionEnum.InternalCompany));
        // Merge uses the same entity rule as the head, so parent-level processes store the parent
        // entity.
        entry.set("merge", getEntryId(ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())));
        Long accountId = getMemId(members, SysDimensionEnum.Account);
        // The account's direction code decides the side when custom direction is off.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bcm_accountmembertree", "drcrdirect");
        if (isDebit != null) {
            // With custom direction on, the side follows the factor and the amount keeps its sign.
            if (isDebit) {
                entry.set("debit", value);
            } else {
                entry.set("credit", value);
            }
        } else {
            // Otherwise the absolute value is posted. Direction "1" puts -200 on credit as 200,
            // and direction "2" puts 200 on credit; summoney keeps the signed value.
            BigDecimal journalValue = value.abs();
            if ("1".equals(account.getString("drcrdirect"))) {
                if (value.compareTo(BigDecimal.ZERO) >= 0) {
                    entry.set("debit", journalValue);
                } else {
                    entry.set("credit", journalValue);
                }
            } else if ("2".equals(account.getString("drcrdirect"))) {
                if (value.compareTo(BigDecimal.ZERO) < 0) {
                    entry.set("debit", journalValue);
                } else {
                    entry.set("credit", journalValue);
                }
            } else {
                //没有借贷方向的科目不生成分录
                return;
            }
        }
        entry.set("summoney", value);
        entry.set("account", accountId);
        entry.set("changetype", getMemId(members, SysDimensionEnum.ChangeType));
        entry.set("multigaap", getMemId(members, SysDimensionEnum.MultiGAAP));
        entry.set("datasort", getMemId(members, SysDimensionEnum.DataSort));
        entry.set("currency", ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM).p1);
        // Custom dimension columns dim1 to dim6 are filled only when the preset field is mapped to
        // a model dimension; the member comes from that dimension's position in allDim, and 0 is
        // stored otherwise.
        entry.set("dim1", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)) == null ? 0L : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0))))));
        entry.set("dim2", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)) == null ? 0L : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1))))));
        entry.set("dim3", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)) == null ? 0L : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2))))));
        entry.set("dim4", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)) == null ? 0L : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3))))));
        entry.set("dim5", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)) == null ? 0L : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4))))));
        entry.set("dim6", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)) == null ? 0L : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5))))));
        // The group is stored as "G" plus the group number, which doSubmit later pads per head.
        entry.set("groupnum", "G" + groupNumber);
        entry.set("entrysource", 8);
        // An empty summary is replaced by the default business-rule description.
        entry.set("description", summary.length() > 0 ? summary : ResManager.loadKDString("业务规则分录", "Journal_1", "fi-bcm-business", new Object[0]));
        entry.set("differ", 0.0D);
        entry.set("isdefaultcurrency", "1");
        entry.set("linksource",0);

        //设置分录自定义字段
        if (entryPropertyMap.size() > 0) {
            for (Map.Entry<String, Object> objectEntry : entryPropertyMap.entrySet()) {
                entry.set(objectEntry.getKey(), objectEntry.getValue());
            }
        }

        // Queuing the row also marks its head for submit and increments the head's row count.
        this.entryRows.add(entry);

        //记录需要更新的头id
        this.insertHead.add(currentid);
        //记录同一个头下的数据个数
        headId2EntryCount.putIfAbsent(currentid, 0);
        headId2EntryCount.put(currentid, headId2EntryCount.get(currentid) + 1);
    }

    private Long getMemId(List<String> members, SysDimensionEnum sysDimensionEnum) {
        // Returns 0 when the model lacks the dimension or the member at its position is empty;
        // otherwise the number must resolve, or the lookup throws.
        if (allDim.contains(sysDimensionEnum.getNumber()) && !StringUtils.isEmpty(members.get(allDim.indexOf(sysDimensionEnum.getNumber())))) {
            return queryDimensionMemberByNumber(sysDimensionEnum.getNumber(), members.get(allDim.indexOf(sysDimensionEnum.getNumber())));
        }
        return 0L;
    }

    public Long queryDimensionMemberByNumber(String dimNumber, String dimMemNumber) {
        String modelNum = MemberReader.findModelNumberById(this.modelId);
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, dimMemNumber);
        // A null node or an id of -1 means the member does not exist, and the script stops with
        // the dimension and member numbers.
        if (node == null || node.getId() == -1L) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s不存在成员%2$s，请检查后重试。", "Journal_3", "fi-bcm-business", new Object[0]), dimNumber, dimMemNumber)));
        }
        return node.getId();
    }

    private void insertSpreadMemEntry(DynamicObjectCollection spreadmembentry) {
        // Spread entries are replaced each time: the default dimensions come first, then every
        // other dimension except the common ones, with seq running up from 0.
        spreadmembentry.clear();
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        //公共维度：年-》期间-》场景-》过程-》币种
        List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM);
        //默认展开维度
        List<String> spreadDefaultDimNumSet = new ArrayList<>(10);
        spreadDefaultDimNumSet.add(PresetConstant.ENTITY_DIM);
        spreadDefaultDimNumSet.add(PresetConstant.ACCOUNT_DIM);
        // Change type, my company, rule and data sort are only added when the model has them.
        if (MemberReader.isExistChangeTypeDimension(this.modelId)) {
            spreadDefaultDimNumSet.add(PresetConstant.CHANGETYPE_DIM);
        }
        if (allDim.contains(PresetConstant.MYCOMPANY_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.MYCOMPANY_DIM);
        }
        spreadDefaultDimNumSet.add(PresetConstant.INTERNALCOMPANY_DIM);
        if (allDim.contains(PresetConstant.RULE_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.RULE_DIM);
        }
        if (allDim.contains(PresetConstant.DATASORT_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.DATASORT_DIM);
        }
        //展开维度
        int seqspread = 0;
        for (String dim : spreadDefaultDimNumSet) {
            spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null, dimnumToFormMapper.get(dim), seqspread++));
        }
        //仅处理非公共、非默认展开的维度
        Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getOutline().getModelNum());
        // The remaining dimensions come from the short-number map, skipping both the common and
        // the default spread dimensions.
        for (String dim : dimMap.values()) {
            if (!commonDims.contains(dim) && !spreadDefaultDimNumSet.contains(dim)) {
                spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null, dimnumToFormMapper.get(dim), seqspread++));
            }
        }
    }

    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId, String spreadentitysign, int seq) {
        // Spread rows carry no member id, only the dimension, its form sign and order.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimId);
        dynaObj.set("spreadmembid", memId);
        dynaObj.set("spreadentitysign", spreadentitysign);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    private void insertCommonEntry(DynamicObjectCollection commembentry) {
        // Common entries are rebuilt as scenario, year, period, process and currency, each with
        // its scope member id and seq 0 to 4.
        commembentry.clear();
        DynamicObjectType type = commembentry.getDynamicObjectType();
        int seq = 0;
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.SCENE_DIM),
                ctx.getScopeItems().get(PresetConstant.SCENE_DIM).p1, dimnumToFormMapper.get(PresetConstant.SCENE_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.FY_DIM),
                ctx.getScopeItems().get(PresetConstant.FY_DIM).p1, dimnumToFormMapper.get(PresetConstant.FY_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PERIOD_DIM),
                ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p1, dimnumToFormMapper.get(PresetConstant.PERIOD_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PROCESS_DIM),
                ctx.getScopeItems().get(PresetConstant.PROCESS_DIM).p1, dimnumToFormMapper.get(PresetConstant.PROCESS_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.CURRENCY_DIM),
                ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM).p1, dimnumToFormMapper.get(PresetConstant.CURRENCY_DIM), seq++));
    }

    /**
     * Query field name per dimension in dseq order: the lowercased number for system dimensions
     * and the mapped field for the rest.
     */
    private List<String> fields = new ArrayList<>(10);

    private void getAllDimNumberIdMapped() {
        // Dimensions are read in dseq order, which fixes allDim and all positional member lists.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id, number, shortnumber, fieldmapped, issysdimension,memberform", new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        dims.forEach(dim -> {
            mapped.put(dim.getString("number"), dim.getLong("id"));
            allDim.add(dim.getString("number"));
            shortNumberMap.put(dim.getString("shortnumber"), dim.getString("number"));
            // For non-system dimensions, fieldMapped records both directions, so a field name
            // gives the dimension number and the dimension number gives the field name.
            if (!dim.getBoolean("issysdimension")) {
                fieldMapped.put(dim.getString("fieldmapped"), dim.getString("number"));
                fieldMapped.put(dim.getString("number"), dim.getString("fieldmapped"));
            }
            fields.add(dim.getBoolean("issysdimension") ? dim.getString("number").toLowerCase(Locale.ENGLISH) : dim.getString("fieldmapped"));
            dimnumToFormMapper.put(dim.getString("number"), dim.getString("memberform"));
        });
    }

    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId, String comentitysign, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimId);
        dynaObj.set("commembid", memId);
        dynaObj.set("comentitysign", comentitysign);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    private MDResultSet getOlapDatas(Map<String, String> dimensionMap) {
        SQLBuilder sqlBuilder = new SQLBuilder(ctx.getOutline().getModelNum());
        // Each common-map entry becomes a filter; every dimension is selected with the money
        // measure, rows without values are skipped and dynamic data is kept.
        dimensionMap.forEach((k, v) -> {
            sqlBuilder.addFilter(k, v);
        });
        sqlBuilder.addSelectField(allDim.toArray(new String[allDim.size()]));
        sqlBuilder.addMeasures(measures);
        sqlBuilder.setIncludeNull(false);
        sqlBuilder.setExcludeDynaData(false);
        return OlapServiceHelper.queryData(sqlBuilder);
    }

    /**
     * 检查维度组合大小
     *
     * @param memberList 插入的维度组合
     */
    private void checkDimSize(List<List<String>> memberList) {
        // The product of the candidate list sizes must stay within 500000; lists of 10, 200 and
        // 300 members give 600000 and throw before expansion.
        if (memberList.stream().mapToLong(List::size).reduce(1, (a, b) -> a * b) > 500000) {
            throw new KDBizException(ResManager.loadKDString("insert操作涉及的维度组合范围太大，请缩减范围后重试。", "Journal_7", "fi-bcm-business", new Object[0]));
        }
    }


}
