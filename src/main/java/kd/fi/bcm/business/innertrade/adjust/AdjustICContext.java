/*
 * Holds the ids, looked-up members, model flags and dimension records shared while internal-trade
 * adjustment entries are generated for one merge organization, template set, scenario, year,
 * period and currency. A constructor stores only raw ids; init() then runs queries and member
 * lookups that fill the name-resolved pairs, the model flags, the template and dimension maps and
 * the change-type entity ordering that the getters expose. Those fields stay null or empty until
 * init() has run. lockStageSchemes and unAutoAdjustLock start empty and are handed out by
 * reference, so whatever callers add to them is shared through this object.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 内部交易分录生成上下文信息
 */
public class AdjustICContext {

    /**
     * 模型id
     */
    private Long modelId;
    /**
     * 合并主体id
     */
    private Long mergeOrgId;
    /**
     * 合并主体number
     */
    private String mergeOrgNumber;
    /**
     * 合并主体longnumber
     */
    private String mergeOrgLongNumber;
    /**
     * 年id
     */
    private Long yearId;
    /**
     * 期间id
     */
    private Long periodId;
    /**
     * 场景Id
     */
    private Long scenarioId;
    /**
     * 币种Id
     */
    private Long currencyId;
    /**
     * 流程id
     */
    private List<Long> processIds;
    /**
     * 底稿模板id
     */
    private List<Long> tmpIds;
    /**
     * 是否启用审计轨迹
     */
    private boolean existAuditTrail;
    /**
     * 是否启用变动方式
     */
    private boolean existChangeType;
    /**
     * 分录排序策略
     */
    private boolean isSpptdatasort;
    /**
     * 启用多规则
     */
    private boolean isSpptmultrule;
    /**
     * 是否存在我司维度
     */
    private boolean existsMyCompanyDim;
    /**
     * 变动方式按主体排序
     */
    private Map<String, Pair<Long, String>> sortedOrgByChangeType = new HashMap<>(16);
    /**
     * 所有维度信息
     */
    private Map<String, DynamicObject> allDims = new HashMap<>(16);
    /**
     * 底稿模板信息
     */
    private Map<Long, DynamicObject> tmplInfo = new HashMap<>(16);
    /**
     * 模型
     */
    private Pair<Long, String> model;
    /**
     * 场景
     */
    private Pair<Long, String> scenario;
    /**
     * 年
     */
    private Pair<Long, String> year;
    /**
     * 期间
     */
    private Pair<Long, String> period;
    /**
     * 币种
     */
    private Pair<Long, String> currency;

    /**
     * 单位
     */
    private Tuple<Long, String, String> entity;

    /**
     * 进度消费者
     */
    private Consumer<Integer> taskConsumer;

    /**
     * 执行的页面来源
     */
    private String executeSourceType = "-1";

    /**
     * 锁定方式下的场景和年Id
     * Long,sceneneId
     * Long,yearId
     * Pair,<formnumber, attributeNumber>
     */
    private HashBasedTable<Long, Long, Set<Pair<String, String>>> lockStageSchemes = HashBasedTable.create();

    /**
     * 调整单据中因锁定关系未自动调整给上级方向锁定方式使用
     * Long,调整单据id
     * Long,锁定方式抵消分录id
     */
    private Multimap<Long, Long> unAutoAdjustLock = HashMultimap.create();

    /**
     * Leaves processIds null, so getProcessIds returns null for contexts built this way.
     */
    public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId, List<Long> tmpIds, String executeSourceType) {
        this.modelId = modelId;
        this.mergeOrgId = mergeOrgId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
        this.currencyId = currencyId;
        this.tmpIds = tmpIds;
        this.executeSourceType = executeSourceType;
    }

    /**
     * Same as the other constructor but also keeps the process ids.
     */
    public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId, List<Long> tmpIds, List<Long> processIds,  String executeSourceType) {
        this.modelId = modelId;
        this.mergeOrgId = mergeOrgId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
        this.currencyId = currencyId;
        this.tmpIds = tmpIds;
        this.processIds = processIds;
        this.executeSourceType = executeSourceType;
    }

    /**
     * 初始化
     */
    public void init() {
        // The order is required: initModeInfo sets model and entity, and initEntityVersion reads
        // model.p1 and entity.p2/p3, so calling it earlier would fail with a NullPointerException.
        initTemplateInfo();
        initModeInfo();
        initAllDims();
        initEntityVersion();
    }

    /**
     * 初始化底稿模板信息
     */
    private void initTemplateInfo() {
        // Reads id, number, name and usage of every template whose id is in tmpIds.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_papertemplate", "id,number,name,usage", new QFilter[]{new QFilter("id", "in", tmpIds)});
        // The merge function keeps the first row if an id repeats, so toMap does not throw on
        // duplicate keys.
        tmplInfo = docs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
    }


    /**
     * 初始化变动方式 版本
     */
    private void initEntityVersion() {
        // Resolves the model number used as the cube key for the entity node lookup below.
        String modelCubeNumber = MemberReader.findModelNumberById(model.p1);
        // Groups entity ids under string keys for this model, scenario, year and period, passing
        // the merge org's number and long number.
        Map<String, Set<Long>> orgByChangeType = IntrEntityHelper.getSortEntity(modelId, scenarioId, yearId, periodId,
                Pair.onePair(entity.p2, entity.p3));
        orgByChangeType.forEach((num, orgIdList) -> {
            // Keys with an empty id set get no entry in sortedOrgByChangeType; for the rest only
            // the first id the set's iterator yields is used.
            if (!orgIdList.isEmpty()) {
                // Looks the id up in the model's Entity dimension to obtain its long number, so
                // each map value becomes (node id, long number).
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelCubeNumber, "Entity", orgIdList.iterator().next());
                sortedOrgByChangeType.put(num, Pair.onePair(orgNode.getId(), orgNode.getLongNumber()));
            }
        });
    }

    /**
     * 初始化模型相关信息
     */
    private void initModeInfo() {
        QFilter modelFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber,isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
        // The audit-trail, change-type and my-company flags are asked of member and dimension
        // helpers by model id, while the sort and multi-rule flags come straight from the model
        // row.
        this.existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
        this.existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
        this.isSpptdatasort = model.getBoolean("isspptdatasort");
        this.isSpptmultrule = model.getBoolean("isspptmultrule");
        this.existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
        // Looks up the merge org in the model's entity member tree; an id of -1 on the returned
        // node means no member was found.
        IDNumberTreeNode orgMember = MemberReader.findMemberById(modelId, "bcm_entitymembertree", mergeOrgId);
        if (orgMember.getId() == -1) {
            // Stops initialization with a business exception whose localized message includes the
            // missing org id.
            throw new KDBizException(String.format(ResManager.loadKDString("组织维度未找到组织成员：%s", "AdjustICContext_01", "fi-bcm-business", new Object[0]), mergeOrgId));
        }
        this.mergeOrgNumber = orgMember.getNumber();
        this.mergeOrgLongNumber = orgMember.getLongNumber();
        // Packs the merge org as (id, number, long number); initEntityVersion passes the last two
        // on as its entity pair.
        this.entity = new Tuple<>(mergeOrgId, mergeOrgNumber, mergeOrgLongNumber);
        // The model pair carries shownumber, not the model's number field.
        this.model = Pair.onePair(modelId, model.getString("shownumber"));
        // Scenario, year, period and currency ids are each turned into (id, number) pairs from
        // their own member tree of this model.
        IDNumberTreeNode scenNode = MemberReader.findMemberById(modelId, "bcm_scenemembertree", scenarioId);
        this.scenario = Pair.onePair(scenNode.getId(), scenNode.getNumber());
        IDNumberTreeNode fyNode = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
        this.year = Pair.onePair(fyNode.getId(), fyNode.getNumber());
        IDNumberTreeNode periodNode = MemberReader.findMemberById(modelId, "bcm_periodmembertree", periodId);
        this.period = Pair.onePair(periodNode.getId(), periodNode.getNumber());
        IDNumberTreeNode curNode = MemberReader.findMemberById(modelId, "bcm_currencymembertree", currencyId);
        this.currency = Pair.onePair(curNode.getId(), curNode.getNumber());
    }

    /**
     * 初始化维度
     */
    private void initAllDims() {
        // Loads all dimensions of the model ordered by dseq.
        DynamicObjectCollection dims =
                QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension",
                        new QFBuilder().add("model", "=", this.getModelId()).toArray(), "dseq");

        // The HashMap built here does not keep the dseq order, and toMap without a merge function
        // throws IllegalStateException if two dimensions share a number.
        this.allDims = dims.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
    }

    /**
     * Keyed by dimension number; each value holds id, number, shortnumber, fieldmapped and
     * issysdimension.
     */
    public Map<String, DynamicObject> getAllDims() {
        return allDims;
    }

    public void setAllDims(Map<String, DynamicObject> allDims) {
        this.allDims = allDims;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isExistAuditTrail() {
        return existAuditTrail;
    }

    public void setExistAuditTrail(boolean existAuditTrail) {
        this.existAuditTrail = existAuditTrail;
    }

    public boolean isExistChangeType() {
        return existChangeType;
    }

    public void setExistChangeType(boolean existChangeType) {
        this.existChangeType = existChangeType;
    }

    public boolean isSpptdatasort() {
        return isSpptdatasort;
    }

    public void setSpptdatasort(boolean spptdatasort) {
        isSpptdatasort = spptdatasort;
    }

    public boolean isSpptmultrule() {
        return isSpptmultrule;
    }

    public void setSpptmultrule(boolean spptmultrule) {
        isSpptmultrule = spptmultrule;
    }

    public boolean isExistsMyCompanyDim() {
        return existsMyCompanyDim;
    }

    public void setExistsMyCompanyDim(boolean existsMyCompanyDim) {
        this.existsMyCompanyDim = existsMyCompanyDim;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public String getMergeOrgNumber() {
        return mergeOrgNumber;
    }

    public void setMergeOrgNumber(String mergeOrgNumber) {
        this.mergeOrgNumber = mergeOrgNumber;
    }

    public String getMergeOrgLongNumber() {
        return mergeOrgLongNumber;
    }

    public void setMergeOrgLongNumber(String mergeOrgLongNumber) {
        this.mergeOrgLongNumber = mergeOrgLongNumber;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Filled by initEntityVersion: key from IntrEntityHelper.getSortEntity, value (entity id, long
     * number); empty before init().
     */
    public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
        return sortedOrgByChangeType;
    }

    public void setSortedOrgByChangeType(Map<String, Pair<Long, String>> sortedOrgByChangeType) {
        this.sortedOrgByChangeType = sortedOrgByChangeType;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * The second element is the model's shownumber.
     */
    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    /**
     * Elements are merge org id, number and long number; null before init().
     */
    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public List<Long> getTmpIds() {
        return tmpIds;
    }

    public void setTmpIds(List<Long> tmpIds) {
        this.tmpIds = tmpIds;
    }

    /**
     * Keyed by template id; empty until init() runs the template query.
     */
    public Map<Long, DynamicObject> getTmplInfo() {
        return tmplInfo;
    }

    public void setTmplInfo(Map<Long, DynamicObject> tmplInfo) {
        this.tmplInfo = tmplInfo;
    }

    public List<Long> getProcessIds() {
        return processIds;
    }

    /**
     * Null unless setTaskConsumer was called; nothing in this class invokes it.
     */
    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public String getExecuteSourceType() {
        return executeSourceType;
    }

    /**
     * Row key is scenario id, column key year id, value a set of (form number, attribute number)
     * pairs; there is no setter, so callers fill the returned table directly.
     */
    public HashBasedTable<Long, Long, Set<Pair<String, String>>> getLockStageSchemes() {
        return lockStageSchemes;
    }

    /**
     * Maps an adjustment bill id to lock-entry ids; HashMultimap stores each (bill, entry) pair
     * once, so repeated puts add nothing.
     */
    public Multimap<Long, Long> getUnAutoAdjustLock() {
        return unAutoAdjustLock;
    }

    public void setUnAutoAdjustLock(Multimap<Long, Long> unAutoAdjustLock) {
        this.unAutoAdjustLock = unAutoAdjustLock;
    }
}
