/*
 * Buffers data-trace records for report cells in memory and publishes them in batches over a
 * message queue. It also reads stored records back for one cell. saveCellDataTemp resolves $Cur
 * members in the item formulas and builds a search key from the cell's dimension members, using
 * the model's dimension mapping held in pair. It then creates or merges a DataTraceInfo in
 * dataFromMap. Once the summed sizes reach save_size it calls saveCellDataPremanent, which
 * publishes and clears the map, so entries below the threshold stay buffered until the caller
 * invokes saveCellDataPremanent itself. queryDataTraceFrom rebuilds the same key, queries
 * bcm_isdatatrace_from and merges all matching rows.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.SerializationUtils;

public class DataTrace2FromService {
    private final static int dataLength = 1000;
    /**
     * Flush threshold measured in summed DataTraceInfo sizes, not in map entries; the constructor
     * replaces the default when the model has a DataTraceSaveSize parameter.
     */
    private int save_size = 10000;
    /**
     * The order of this list is the order members are concatenated into the search key, so
     * reordering it changes every key and stored records would no longer be found.
     */
    private static final LinkedList<String> preDimensionList = new LinkedList<>();
    /**
     * Field names that getDimensionPair maps to the model's user-defined dimension numbers; a
     * field with no mapped dimension adds nothing to the key.
     */
    private static final LinkedList<String> userDimensionList = new LinkedList<>();
    /**
     * Pending records, one per search key; a later save for the same cell replaces or merges into
     * the existing entry.
     */
    private Map<String, DataTraceInfo> dataFromMap = new HashMap<>();
    private Long modelId = 0L;
    private final Long saveId;
    /**
     * p1 holds every dimension number of the model, p2 maps each fieldmapped value to its
     * dimension number.
     */
    private Pair<Set<String>,Map<String,String>> pair;
    private static final Log log = LogFactory.getLog(DataTrace2FromService.class);

    static {
        preDimensionList.add(SysDimensionEnum.Entity.getNumber());
        preDimensionList.add(SysDimensionEnum.Account.getNumber());
        preDimensionList.add(SysDimensionEnum.Scenario.getNumber());
        preDimensionList.add(SysDimensionEnum.Year.getNumber());
        preDimensionList.add(SysDimensionEnum.Period.getNumber());
        preDimensionList.add(SysDimensionEnum.Process.getNumber());
        preDimensionList.add(SysDimensionEnum.Currency.getNumber());
        preDimensionList.add(SysDimensionEnum.AuditTrail.getNumber());
        preDimensionList.add(SysDimensionEnum.ChangeType.getNumber());
        preDimensionList.add(SysDimensionEnum.MyCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.InternalCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.MultiGAAP.getNumber());
        preDimensionList.add(SysDimensionEnum.DataSort.getNumber());

        userDimensionList.add("dim1");
        userDimensionList.add("dim2");
        userDimensionList.add("dim3");
        userDimensionList.add("dim4");
        userDimensionList.add("dim5");
        userDimensionList.add("dim6");
    }

    public DataTrace2FromService(Long modelId, Long saveId) {
        this.modelId = modelId;
        this.saveId = saveId;
        pair = getDimensionPair(modelId);
        // The parameter is read twice and parsed with Integer.parseInt, so a non-integer value
        // throws NumberFormatException from the constructor.
        if(StringUtils.isNotEmpty(ConfigServiceHelper.getStringParam(modelId, "DataTraceSaveSize"))){
            save_size = Integer.parseInt(ConfigServiceHelper.getStringParam(modelId,"DataTraceSaveSize"));
        }
    }

    /**
     * Type 1 replaces any buffered entry for the cell, type 2 merges into it; any other type
     * stores nothing but still runs the threshold check. Always returns true.
     */
    public boolean saveCellDataTemp(Map<String, String> dimension, DataTraceFrom dataFrom,int  type) {
        if(pair == null){
            pair = getDimensionPair(modelId);
        }
        //将公式中的当前成员替换为具体维度成员
        dealDataFormFormula(dimension,dataFrom);

        // p1 is the search key, p2 holds the Year and Period members used for the record's year
        // and period fields.
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
        DataTraceInfo dti = null;
        if(type == 1){
           dti = getNewDataTraceInfo(searchKeyPair, dataFrom);
        }else if(type == 2){
           dti = getMergeDataTraceInfo(searchKeyPair, dataFrom);
        }
        if(null!=dti){
            dti.setSaveId(saveId);
            dataFromMap.put(searchKeyPair.p1,dti);
        }
        //缓存数据达到保存阈值时发布
        if(getDataTraceMapSize() >= save_size) {
            saveCellDataPremanent();
        }
        return true;
    }

    /**
     * 将公式中的$Cur处理为维度具体表达条件
     * @param dimension
     * @param dataFrom
     */
    private void dealDataFormFormula(Map<String, String> dimension,DataTraceFrom dataFrom) {
        //公式中期间按照单层期间表达追踪
            if(dataFrom != null && dataFrom.getDf()!= null){
                // Items are changed in place, so the caller's DataTraceFrom carries the rewritten
                // formulas afterwards.
                dataFrom.getDf().forEach(df->{
                    String formula = df.getD();
                    // Only formulas beginning with v_data, in any letter case, are parsed; others
                    // are left as they are.
                    if(StringUtils.isNotEmpty(formula) && formula.toLowerCase().startsWith("v_data")) {
                        VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(formula);
                        for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
                            if(columnVo instanceof VDataDimNodeVo){
                                // Only a dimension column with exactly one member, scope 10 and
                                // number $Cur is replaced, and only when the cell map has a member
                                // for that dimension.
                                if(((VDataDimNodeVo)columnVo).getMultiF7Results().getList() != null
                                        && ((VDataDimNodeVo)columnVo).getMultiF7Results().getList().size() ==1){
                                    MultiF7Result multiF7Result = (MultiF7Result) ((VDataDimNodeVo)columnVo).getMultiF7Results().getList().get(0);
                                    if(multiF7Result != null && multiF7Result.getScope() == 10
                                            && "$Cur".equals(multiF7Result.getNumber())){
                                        //则采用单层的期间替换
                                        String dimNum = columnVo.getDimNum();
                                        if(dimension.containsKey(dimNum)){
                                            //将multiF7Result里的$cur 更新为具体的期间编码
                                            multiF7Result.setNumber(dimension.get(dimNum));
                                            columnVo.setCondition(dimension.get(dimNum));
                                        }
                                    }
                                }
                            }
                        }
                        // The formula is regenerated from the parsed form even when no column was
                        // replaced.
                        df.setD(formulaVo.toExcelFormula());
                    }
                });
            }
    }

    /**
     * Merges an incoming record into the buffered one for the same key, or creates a new record
     * when none is buffered.
     */
    private DataTraceInfo getMergeDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom) {
        DataTraceInfo dti = dataFromMap.get(searchKeyPair.p1);
        //保证新得到的公式存在时在外面加[]
        if(StringUtils.isNotEmpty(dataFrom.getD())){
            // Wrapping happens before the null check, so a record created by this path also stores
            // the bracketed formula.
            dataFrom.setD("["+dataFrom.getD()+"]");
        }
        if (dti == null) {
            return getNewDataTraceInfo(searchKeyPair, dataFrom);
        }
        DataTraceFrom dtf =  dti.getDtf();
        String mOld = dtf.getM();
        String mNew = dataFrom.getM();
        try{
            // Amounts are added when both parse as decimals, e.g. "100" and "25.5" give "125.5";
            // if either fails, e.g. "A" and "25.5", the text is joined with the plus symbol
            // instead.
            BigDecimal bigMOld = new BigDecimal(mOld);
            BigDecimal bigMNew = new BigDecimal(mNew);
            dtf.setM(bigMOld.add(bigMNew).toPlainString());
        }catch (NumberFormatException e){
            dtf.setM(dtf.getM() + ComputeOprtEnum.PLUS.getSymbol()+dataFrom.getM());
        }
        String symbol = dataFrom.getSymbol();
        if(StringUtils.isEmpty(symbol)){
            symbol = ComputeOprtEnum.PLUS.getSymbol();
        }
        // The incoming formula is appended only when the stored formula is also non-empty, so it
        // is dropped when the stored one is empty.
        if(StringUtils.isNotEmpty(dtf.getD()) && StringUtils.isNotEmpty(dataFrom.getD())) {
            dtf.setD(dtf.getD() + symbol + dataFrom.getD());
        }

        List<DataTraceFromItem> df = dtf.getDf();
        // Incoming sequence numbers are shifted past the current maximum, e.g. stored 1,2,3 and
        // incoming 1,2 become 4,5, keeping sequences unique within the record.
        int maxSeq = getMaxSeq(df);
        for (DataTraceFromItem dataTraceFromItem : dataFrom.getDf()){
            dataTraceFromItem.setS(dataTraceFromItem.getS()+maxSeq);
            df.add(dataTraceFromItem);
        }
        return dti;
    }

    /**
     * Returns the largest sequence number in the list, or 0 for an empty list.
     */
    private int getMaxSeq(List<DataTraceFromItem> df) {
        int maxSeq = 0;
        for(DataTraceFromItem dataTraceFromItem : df){
            Integer curSeq = dataTraceFromItem.getS();
            if (curSeq > maxSeq){
                maxSeq = curSeq;

            }
        }
        return maxSeq;
    }

    private DataTraceInfo getNewDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom){
        DataTraceInfo dti = new DataTraceInfo();
        dti.setModelId(modelId);
        dti.setSearchKey(searchKeyPair.p1);
        dti.setYear(searchKeyPair.p2.p1);
        dti.setPeriod(searchKeyPair.p2.p2);
        dti.setUpdateDate(new Date());
        long userId = RequestContext.get().getCurrUserId();
        dti.setModifierId(userId);
        if(StringUtils.isNotEmpty(dataFrom.getD())) {
            String symbol = dataFrom.getSymbol();
            // Only the subtract symbol is kept as a prefix of the formula; other symbols matter
            // only when a later merge joins formulas.
            if (ComputeOprtEnum.SUBTRACT.getSymbol().equals(symbol)) {
                dataFrom.setD(symbol + dataFrom.getD());
            }
        }
        // SerializationUtils.clone makes a deep copy through Java serialization, so later changes
        // to the caller's dataFrom do not reach the buffered record.
        dti.setDtf((DataTraceFrom) SerializationUtils.clone(dataFrom));
        return dti;
    }

    private Pair<String, Pair<String, String>> getSearchKey(Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
        StringBuilder sb = new StringBuilder();
        Pair<String,String> yearPeriod = getPreSb(sb,pair,dimension);
        getUserSb(sb,pair,dimension);
        // The key is the decimal hashCode of the concatenated members, which may be negative,
        // followed by the MD5 of the same string.
        String searchKey = getSearchKeyByStr(sb.toString());
        return Pair.onePair(searchKey,yearPeriod);
    }

    private String getSearchKeyByStr(String searchKey) {
        return searchKey.hashCode() + StringUtils.stringToMD5(searchKey);
    }


    /**
     * Publishes every buffered record as JSON arrays of up to 1000 records per message, then
     * empties the buffer. Returns true.
     */
    public boolean saveCellDataPremanent() {
        log.info("DataTrace2FromService saveCellData: "+modelId+" size: " + dataFromMap.size());
        //按1000条数据分批发布
        BatchProcessHelper.batchConsume(new ArrayList<>(dataFromMap.values()), 1000, (dataFromTempList) -> {
            MQCommonPublisher.publishDataTraceInfo(JSON.toJSONString(dataFromTempList), modelId);
        });
        dataFromMap.clear();
        return true;
    }

    /**
     * Looks up the stored record for a cell by model, search key, year and period. When nothing is
     * found and Process is IRpt or EIRpt, it retries once with the other member. Returns null if
     * both lookups find nothing.
     */
    public DataTraceFrom queryDataTraceFrom(Map<String, String> dimension) {
        if(pair == null){
            pair = getDimensionPair(modelId);
        }
        Pair<String, Pair<String, String>>  searchKeyPair = getSearchKey(pair, dimension);
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add("searchkey","=",searchKeyPair.p1);
        builder.add("yearnumber","=",dimension.get("Year"));
        builder.add("periodnumber","=",dimension.get("Period"));
        log.info("DataTrace2FromService query dimension: "+dimension.toString()+" filter: "+builder.toString());
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_isdatatrace_from", "datafrom", builder.toArray());
        if(data != null && !data.isEmpty()){
          return collectDataTraceFrom(data);
        } else {
            //根据处理的非进程转换  对应调整searchKey
            String process = dimension.get("Process");
            if("IRpt".equals(process)) {
                // The swap writes into the caller's map, so the caller sees the changed Process
                // member after this call.
                dimension.put("Process","EIRpt");
            } else if("EIRpt".equals(process)){
                dimension.put("Process","IRpt");
            } else {
                return null;
            }
            //重置上述searchKey
            searchKeyPair = getSearchKey(pair, dimension);
            // The retry filters only on model and the new search key, without the year and period
            // conditions.
            builder = new QFBuilder("model", "=", modelId);
            builder.add("searchkey","=",searchKeyPair.p1);
            log.info("DataTrace2FromService query dimension: "+dimension.toString()+" filter: "+builder.toString());
            data = QueryServiceHelper.query("bcm_isdatatrace_from", "datafrom", builder.toArray());
            if(data != null && !data.isEmpty()) {
                return collectDataTraceFrom(data);
            }
            return null;
        }
    }

    /**
     * Uses the first row as the base, adds later amounts the same way as a merge and appends their
     * items without renumbering sequences. Returns null for an empty collection.
     */
    private DataTraceFrom collectDataTraceFrom(DynamicObjectCollection data) {
        DataTraceFrom result = null;
        for (DynamicObject d : data){
            DataTraceFrom temp = JacksonUtils.fromJson(d.getString("datafrom"), DataTraceFrom.class);
            if(result == null){
                result = temp;
            } else {
                //合并金额与追踪明细
                String mOld = result.getM();
                String mNew = temp.getM();
                try{
                    BigDecimal bigMOld = new BigDecimal(mOld);
                    BigDecimal bigMNew = new BigDecimal(mNew);
                    result.setM(bigMOld.add(bigMNew).toPlainString());
                }catch (NumberFormatException e){
                    result.setM(result.getM() + ComputeOprtEnum.PLUS.getSymbol()+temp.getM());
                }

                List<DataTraceFromItem> df = result.getDf();
                df.addAll(temp.getDf());

            }

        }
        return result;
    }


    /**
     * Appends the members of dim1 to dim6, in that order, for the fields the model maps. It throws
     * KDBizException with the dimension number when a mapped dimension has no member in the cell
     * map.
     */
    private void getUserSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String,String> dimension) {
        String dim = null;
        String number = null;
        for(int i=0;i<userDimensionList.size();i++) {
            dim = userDimensionList.get(i);
            number = pair.p2.get(dim);
            if(null != number) {
                if(pair.p1.contains(number) && !dimension.containsKey(number)){
                    throw new KDBizException(String.format(ResManager.loadKDString("\u7ef4\u5ea6%s\u7f3a\u5931\u53c2\u6570\u3002", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
                }
                // The c1None dimension is skipped only when it is mapped to dim1, after the
                // missing-member check has run.
                if("dim1".equals(dim) && "c1None".equals(number)) {
                   continue;
                }
                sb.append(dimension.get(number));
            }
        }
    }

    /**
     * Appends the members of the system dimensions in list order and returns the Year and Period
     * members. A dimension outside the model that is also absent from the map appends the text
     * "null", since StringBuilder appends a null String that way.
     */
    private Pair<String,String> getPreSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String,String> dimension) {
        String number = null;
        String year = null;
        String period = null;
        for(int i=0;i<preDimensionList.size();i++){
            number = preDimensionList.get(i);
            if(pair.p1.contains(number) && !dimension.containsKey(number)){
                throw new KDBizException(String.format(ResManager.loadKDString("\u7ef4\u5ea6%s\u7f3a\u5931\u53c2\u6570\u3002", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
            }
            sb.append(dimension.get(number));
            if(SysDimensionEnum.Year.getNumber().equals(number)){
                year = dimension.get(number);
            }
            if(SysDimensionEnum.Period.getNumber().equals(number)){
                period = dimension.get(number);
            }
        }
        return Pair.onePair(year,period);
    }

    /**
     * Loads the model's dimensions from the cache. If two dimensions share a fieldmapped value,
     * whichever is iterated last overwrites the other in dimMap.
     */
    private Pair<Set<String>,Map<String,String>> getDimensionPair(long modelId){
        QFilter qf = new QFilter("model", "=", modelId);
        Map<Object,DynamicObject> dimension  = BusinessDataServiceHelper.loadFromCache("bcm_dimension","number,fieldmapped", new QFilter[]{qf});
        String number = null;
        String dim = null;
        Set<String> numberSet = new HashSet(dimension.size());
        Map<String,String> dimMap = new HashMap(dimension.size());
        for(Map.Entry<Object,DynamicObject> entry : dimension.entrySet()) {
             number = entry.getValue().getString("number");
             numberSet.add(number);
             dim = entry.getValue().getString("fieldmapped");
             dimMap.put(dim,number);
        }
        return Pair.onePair(numberSet,dimMap);
    }


    /**
     * Total of getSize over all buffered records, compared against save_size after each save.
     */
    public int getDataTraceMapSize(){
        int sum = 0;
        Collection<DataTraceInfo> collection = dataFromMap.values();
        for (DataTraceInfo value : collection) {
            sum += value.getSize();
        }
        return sum;
    }


}
