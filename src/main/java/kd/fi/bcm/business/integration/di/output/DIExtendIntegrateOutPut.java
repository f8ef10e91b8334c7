/*
 * Saves integrated rows as extended data into bcm_extenddata, or into bcm_extenddata_bus for
 * transaction-type extend models. beforeOutput reads the extend model from the context and checks
 * whether the scheme uses merge import. doOutput then runs one new transaction. In it, rows are
 * grouped by six fixed dimensions, old rows in each group's scope are deleted except locked ones,
 * and the new rows are saved. Source rows that are filtered out as auto-converted or rejected by
 * the save have their idnew marked in the convert table. Any rejected values finally raise a
 * KDBizException after "complete" is put in the context.
 */
package kd.fi.bcm.business.integration.di.output;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.time.StopWatch;

public class DIExtendIntegrateOutPut extends AbstractDIOutput {

    /**
     * Stays "bcm_extenddata" unless beforeOutput finds a transaction-type extend group.
     */
    private String extendDataEntity = "bcm_extenddata";

    private ExtendsModel extendsModel;

    /**
     * Order matters: group keys are joined in this order, and saveData reads positions 0 to 3 as
     * Entity, Scenario, Year and Period.
     */
    private List<String> fixDims;

    /** 是否是合并导入 */
    private boolean isMerge = false;

    /**
     * Each element is a rejected value array from the save, holding the column values first and
     * then the dimension values.
     */
    private List<Object[]> errorValues;

    /**
     * Holds the idnew of each source row that was skipped as auto-converted or matched to a
     * rejected value; saveData updates them in one statement.
     */
    private List<String> idNews;

    private String modelNumber;

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExtendIntegrateOutPut.class);

    public DIExtendIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput() {
        super.beforeOutput();
        extendsModel = (ExtendsModel)this._ctx.getCustomParam("extendModel");
        if(ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        fixDims = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Currency", "Process");
        isMerge = checkMerge();
        errorValues = new ArrayList<>(10);
        idNews =new ArrayList<>(10);
        this.modelNumber =  MemberReader.findModelSNumberById(_ctx.getModel().p1);
    }

    /**
     * Returns one pair per distinct fixed-dimension combination, for example key
     * "E1|S1|Y1|P1|CNY|IRpt", with p1 the six values and p2 the property maps of every row sharing
     * them.
     */
    private Collection<Pair<List<String>, List<Map<String,Object>>>> groupDataWithFixDim(ValueList valueList) {
        //按固定维度（Entity,Scenario,Year,Period,Currency,Process）分组数据
        Map<String,Pair<List<String>,List<Map<String,Object>>>> data = new HashMap<>(16);
        for(IValueItem valueItem : valueList.getValueList()) {
            List<String> collect = fixDims.stream().map(e->(String)valueItem.getProperty(e)).collect(Collectors.toList());
            String key = String.join("|", collect);
            // The first row seen for a key supplies p1; later rows only add their property maps.
            data.computeIfAbsent(key, k -> Pair.onePair(collect, new ArrayList<>(10)))
                    .p2.add(((ValueItem) valueItem).getProperties());
        }
        return data.values();
    }

    @Override
    protected void doOutput() {
        ValueList valueList = _ctx.getValueList();
        if (valueList == null || valueList.isEmpty()) {
            return;
        }
        log.startWatch();// 统计开始时间毫秒
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        // The new transaction is separate from the caller's; a failure while saving marks it for
        // rollback and rethrows with a message built from the first cause.
        try(TXHandle tx = TX.requiresNew()){
            try {
                saveData(sw, logMsg, valueList);
                String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) _ctx.getCustomParam("spendTimeMessage");
                // This run's timings are placed before any timing text already in the context.
                _ctx.putCustomParam("spendTimeMessage", outputSpend = logMsg.append(outputSpend).toString());
            }catch (Exception e){
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
            // This check sits outside the inner catch, so the transaction is not marked for
            // rollback before the rejected values are reported as JSON.
            if(!errorValues.isEmpty()){
                _ctx.putCustomParam("complete", "complete");
                throw new KDBizException(String.format((ResManager.loadKDString("采集成功，存在错误数据：%s。", "DIExtendIntegrateOutPut_1", "fi-bcm-business",
                        new Object[0])), JSON.toJSONString(errorValues)));
            }
        }

        // Reached only when no exception was thrown.
        sw.stop();
    }

    /**
     * Only AuditTrail and Scenario defaults are taken, each from the first member of its mapping;
     * an empty member list throws IndexOutOfBoundsException.
     */
    private Map<String,String> getTrgDefValues() {
        Map<String,String> trgDefValues = new HashMap<>(3);
        _ctx.getDefMapping().forEach((dimNumber,members)->{
            if("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber)) {//稽核链和场景默认维度成员的源只配一个
                trgDefValues.put(dimNumber, members.get(0));
            }
        });
        return trgDefValues;
    }

    private void saveData(StopWatch sw, StringBuilder logMsg, ValueList resultSet) {
        Map<String, String> trgDefValues = getTrgDefValues();
        Set<String> uniqueKeySet = checkUnique();
        appendSpendTimeMessage(sw, logMsg, (ResManager.loadKDString("输出预处理耗时:", "DIExtendIntegrateOutPut_2", "fi-bcm-business",
                new Object[0])));
        log.info(String.format("XExtendOutPut-[%s] processed data size:%s",_ctx.getSchema().p2,resultSet.getValueList().size()));
        Collection<Pair<List<String>, List<Map<String, Object>>>> datas = groupDataWithFixDim(resultSet);
        //自定义属性的number,description转换，source是number，target是description
        Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
        //自定义扩展字段number,mapped转换，source是number，target是mapped
        Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e -> e.getExtField().getNumber(), v -> v.getExtField().getMapped()));
        // The label lets a whole group be skipped from inside the inner loop.
        a:for (Pair<List<String>, List<Map<String, Object>>> pair : datas) {
            Map<String,String> fixDim = new HashMap<>(8);
            //pair.p2则表示该固定维度所对应的数据值，循环添加到fixDim里面，用来查询
            List<Map<String, Object>> datalist = pair.p2;
            for (int i = 0; i < fixDims.size(); i++) {
                String value =  pair.p1.get(i);
                //如果是币种DC，EC，换成组织的对应真实抓成自动抓成币种,如果在自动抓成里，则不要该数据
                if("Currency".equals(fixDims.get(i)) && ("EC".equals(value)|| "DC".equals(value))){
                    value = MemberReader.findEntityMemberByNum(this._ctx.getModel().p2, this._ctx.getOrg().p2).getCurrency();
                    Set<String> autoCvts = getAutoCvts(pair.p1.get(0), pair.p1.get(1), pair.p1.get(2), pair.p1.get(3));
                    if(autoCvts.contains(value)){
                        //过滤自动抓成数据
                        datalist.forEach(e->idNews.add(e.get("idnew").toString()));
                        continue a;
                    }
                }
                fixDim.put(fixDims.get(i), value);
            }
            //稽核链、场景的默认维度成员
            fixDim.putAll(trgDefValues);
            // Old data is cleared before saving, inside the same transaction, so the new rows
            // replace rather than add to the scope.
            removeOldData(uniqueKeySet, userDefDim2Mapped, extField2Mapped, fixDim, datalist );
            appendSpendTimeMessage(sw, logMsg, (ResManager.loadKDString("清数耗时[%s]:", "DIExtendIntegrateOutPut_3", "fi-bcm-business",
                    new Object[]{fixDim.toString()})));
            saveEDInfo(fixDim, datalist, extField2Mapped);
            appendSpendTimeMessage(sw, logMsg, (ResManager.loadKDString("保存拓展数据耗时[%s]:", "DIExtendIntegrateOutPut_4", "fi-bcm-business",
                    new Object[]{fixDim.toString()})));
        }
        if(!idNews.isEmpty()){
            // The ids are concatenated into the IN list, and the convert table name must be in the
            // context whenever any id was recorded; flagged rows get status "0" and the
            // extend-unique description.
            String sql = String.format("update %s set folapstatus=?,fmsg=? where fidnew in(%s)",this._ctx.getCustomParam("convertTable").toString(),String.join(",",idNews));
            DB.execute(DBRoute.of("bcm"),sql,new Object[]{"0",DIOlapDescEnum.EXTEND_UNIQUE.getIndex()});
        }
    }

    private void saveEDInfo(Map<String,String> fixDim, List<Map<String, Object>> datalist,Map<String, String> extField2Mapped){
        // One save request is built per fixed-dimension group.
        EDSaveComInfo eci = new EDSaveComInfo(modelNumber,extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
        eci.setIgnoreuniquevalue(true);
        eci.setFixDim(fixDim);
        //属性列使用扩展字段的number
        List<String> cols = extField2Mapped.keySet().stream().collect(Collectors.toList());
        eci.setCols(cols.toArray(new String[0]));
        //剩余的所有维度，不能和fixDim重复的，不能是属性列，这就是dims
        List<String> dims = this._ctx.getAllTarDim().stream().filter(key -> !fixDim.containsKey(key) && !extField2Mapped.containsKey(key)).collect(Collectors.toList());
        eci.setDims(dims.toArray(new String[0]));
        for (Map<String, Object> data : datalist) {
            String[] dimDatas = dims.stream().map(data::get).toArray(String[]::new);
            Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromDiCtx(_ctx);
            String lockDim = (String) this._ctx.getCustomParam(DIExtendIntegrateOutPut.LOCK_DIM);
            // 检查锁定
            boolean islock = IntegrationUtil.checkLock(eci.getDims(), dimDatas, lockDim, warnRpt, this._ctx.getModel().p1, _ctx.getScene().p2, this._ctx.getOrg().p2,
                    this._ctx.getFy().p2, this._ctx.getPeriod().p2,fixDim.get(DimTypesEnum.CURRENCY.getNumber()));
            // Locked rows are dropped here without being added to errorValues or idNews.
            if(!islock){
                eci.addValue(cols.stream().map(data::get).toArray(), dimDatas);
            }
        }
        ExtDataServiceHelper.saveData(eci);
        log.info(String.format("DIExtendIntegrateOutPut.scheme %s ,save:\n%s", _ctx.getSchema().p2,fixDim.toString()));
        collectErrorValues(eci, datalist);
        Integer count = (Integer)_ctx.getCustomParam("InsertOlapCount");
        // The count accumulates across groups and runs, starting from 0 when absent.
        _ctx.putCustomParam("InsertOlapCount", (count ==null?0:count) + eci.getValue().size());
    }

    /**
     * Maps each rejected array back to a source row: the first cols.length entries are compared
     * with the columns and the rest with the dims. Only the first matching row's idnew is recorded
     * for each rejected array.
     */
    private void collectErrorValues(EDSaveComInfo eci, List<Map<String, Object>> datalist) {
        if(!eci.getErrorvalues().isEmpty()) {
            eci.getErrorvalues().stream().forEach(e->{
                errorValues.add(e);
                a:for(Map<String, Object> data:datalist){
                    for(int i=0;i<eci.getCols().length;i++){
                        if(!ismatch(e[i], data.get(eci.getCols()[i]))){
                            continue a;
                        }
                    }
                    for(int i=0;i<eci.getDims().length;i++){
                        if(!ismatch(e[i+eci.getCols().length], data.get(eci.getDims()[i]))){
                            continue a;
                        }
                    }
                    idNews.add(data.get("idnew").toString());
                    break;
                }
            });
        }
    }
    /**
     * Values match when they are the same reference, or are BigDecimals equal by compareTo (1.0
     * matches 1.00), or have equal string forms. A BigDecimal compared with a non-BigDecimal
     * throws ClassCastException.
     */
    private boolean ismatch(Object v,Object v1){
        if(v==v1){
            return true;
        }
        if(v==null||v1==null){
            return false;
        }
        if(v instanceof BigDecimal){
            return ((BigDecimal)v).compareTo((BigDecimal)v1)==0;
        }
        return v.toString().equals(v1.toString());
    }



    /**
     * 删除旧数据
     *
     * @param uniqueKeySet
     * @param userDefDim2Mapped
     * @param extField2Mapped
     * @param fixDim
     * @param datas
     */
    private void removeOldData(Set<String> uniqueKeySet, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped, Map<String, String> fixDim, List<Map<String, Object>> datas ) {
        //  组织,场景,年,期间,币别,流程,维度,属性字段都要加上;
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        // Scope starts with model and data model, then adds every fixed dimension as a lowercase
        // field; Process EIRpt is matched as IRpt, and Entity is also matched on org.
        qf.and("datamodel", "=", extendsModel.getNumber());
        fixDim.forEach((dimNum, v) -> {
            if ("Process".equals(dimNum) && "EIRpt".equals(v))
            {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH), "=", "IRpt");
            } else {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH), "=", v);
                if ("Entity".equals(dimNum)) {
                    qf.and("org","=",v);
                }
            }
        });
        // Outside merge mode, or in merge mode with no unique fields, the whole fixed scope is
        // deleted. With one unique field, each field gets an "in" list of all incoming values.
        if(isMerge && uniqueKeySet.size() <= 1){
            getUniqueAttrMap(uniqueKeySet,datas).forEach((fieldNumber,v)-> qf.and(turnAttr(fieldNumber,userDefDim2Mapped,extField2Mapped), "in", v));
        } else if(isMerge){
            QFilter uniqueQf = getUniqueCombinationFilter(uniqueKeySet, userDefDim2Mapped, extField2Mapped, datas);
            if(uniqueQf != null){
                qf.and(uniqueQf);
            }
        }

        //此处需要找到有没有锁定日志，如果有的话，就不能被删除，这里用到了过滤器中的not in
        List<Long> cantDeleteIds = getCantDeleteIds(userDefDim2Mapped, qf, fixDim.get(DimTypesEnum.CURRENCY.getNumber()));
        if (!CollectionUtil.isEmpty(cantDeleteIds)) {
            qf.and("id", "not in", cantDeleteIds);
        }
        DeleteServiceHelper.delete(extendDataEntity, new QFilter[]{qf});
        String clearDataScope = (String)_ctx.getCustomParam("clearDataScope");
        if(StringUtils.isEmpty(clearDataScope)){
            clearDataScope = (ResManager.loadKDString("清数范围：", "DIExtendIntegrateOutPut_5", "fi-bcm-business",
                    new Object[0]));
        }
        // Each group's delete filter is appended, so the context holds the scope of every group
        // cleared in this run.
        _ctx.putCustomParam("clearDataScope", clearDataScope + ",[" + qf.toString() + "]");
    }

    /**
     * 清数的范围 和锁定日志做对比，查询到不能删除的ID集合
     */
    private List<Long> getCantDeleteIds(Map<String, String> userDefDim2Mapped, QFilter qf, String currency) {
        List<Long> cantDeleteIds = new ArrayList<>(16);
        String lockDim = (String) this._ctx.getCustomParam(DIExtendIntegrateOutPut.LOCK_DIM);
        // Without a lock dimension nothing is protected and the full scope is deleted.
        if (lockDim == null) {
            return cantDeleteIds;
        }
        //添加tablefield,用来拼接字段查询
        Pair<String, String> addField = getAddField(lockDim, userDefDim2Mapped);
        //查找待清的数据，只加载对应lockDim
        DynamicObject[] load = BusinessDataServiceHelper.load(extendDataEntity, addField.p1, qf.toArray());
        for (DynamicObject dynamicObject : load) {
            getCantDeleteIds(lockDim, cantDeleteIds, dynamicObject, addField.p2,currency);
        }
        return cantDeleteIds;
    }

    /**
     * 根据锁定日志判断数据是否不能删除
     * @param lockDim
     * @param cantDeleteIds
     * @param dynamicObject
     */
    private void getCantDeleteIds(String lockDim, List<Long> cantDeleteIds, DynamicObject dynamicObject, String tableField,String currency) {
        String lockDimNum = dynamicObject.getString(tableField);
        Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromDiCtx(_ctx);
        // The lock check uses the context's scenario, organization, year and period, with the
        // group's currency.
        boolean isLock = IntegrationUtil.checkLock(lockDim, lockDimNum, warnRpt, this._ctx.getModel().p1, _ctx.getScene().p2, this._ctx.getOrg().p2, this._ctx.getFy().p2, this._ctx.getPeriod().p2,
                currency);
        if (isLock) {
            cantDeleteIds.add(dynamicObject.getLong("id"));
        }
    }

    private Pair<String, String> getAddField(String lockDim, Map<String, String> userDefDim2Mapped) {
        // User-defined dimensions use their mapped table field, others their lowercase name; the
        // select string becomes "field,id,".
        String tableField = userDefDim2Mapped.get(lockDim) == null ? lockDim.toLowerCase() : userDefDim2Mapped.get(lockDim);
        String addField = tableField + ",id,";
        return Pair.onePair(addField, tableField);
    }


    /**
     * User-defined dimension mapping is tried first, then the extension-field mapping, then the
     * lowercase number.
     */
    private String turnAttr(String fieldNumber, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped) {
        if(userDefDim2Mapped.containsKey(fieldNumber)){
            return userDefDim2Mapped.get(fieldNumber);
        }
        if(extField2Mapped.containsKey(fieldNumber)){
            return extField2Mapped.get(fieldNumber);
        }
        return fieldNumber.toLowerCase(Locale.ENGLISH);
    }


    /**
     * Merge import applies when the scheme has a bcm_isimportmode record with the merge-import
     * code.
     */
    private boolean checkMerge() {
        QFilter qf = new QFilter("scheme", "=", this._ctx.getSchema().p1);
        qf.and("importmode", "=", ISImpModeEnum.MERGEIMPORT.getCode());
        DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode", "id", qf.toArray());
        return importModeObj != null;
    }

    private QFilter getUniqueCombinationFilter(Set<String> uniqueKeySet, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped, List<Map<String, Object>> datas){
        // One condition per incoming row: all its unique field values must match together.
        QFilter rowsQf = null;
        for(Map<String, Object> data : datas){
            QFilter rowQf = null;
            for(String unique : uniqueKeySet){
                QFilter fieldQf = new QFilter(turnAttr(unique,userDefDim2Mapped,extField2Mapped), "in", Lists.newArrayList(data.get(unique)));
                rowQf = rowQf == null ? fieldQf : rowQf.and(fieldQf);
            }
            if(rowQf != null){
                rowsQf = rowsQf == null ? rowQf : rowsQf.or(rowQf);
            }
        }
        // Returns null when there are no rows or no unique fields, and the caller then adds no
        // condition.
        return rowsQf;
    }

    private  Map<String,List<Object>> getUniqueAttrMap(Set<String> uniqueKeySet, Collection<Map<String, Object>> datas){
        Map<String,List<Object>> uniqueAttrMap = new HashMap<>();
        // Values are collected row by row, so duplicates and nulls are kept in each field's list.
        for(Map<String, Object> map : datas){
            uniqueKeySet.forEach(unique-> uniqueAttrMap.computeIfAbsent(unique, e -> new ArrayList<>()).add(map.get(unique)));
        }
        return uniqueAttrMap;
    }

    private Set<String> checkUnique() {
        Set<String> uniqueKeySet = new HashSet<>();
        for (FieldEntry entry : extendsModel.getFieldEntry()) {
            // 唯一性检查只针对目标维度中包含的字段
            if (entry.getUniqueCheck() && this._ctx.getAllTarDim().contains(entry.getNumber())) {
                uniqueKeySet.add(entry.getNumber());
            }
        }
        return uniqueKeySet;
    }

    private void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        // Splitting and then restarting makes each message show the time since the previous call
        // rather than since the start.
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }
}
