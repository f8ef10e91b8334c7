/*
 * Builds and saves the dimension mapping records (bcm_isdimmap) for an integration scheme, and
 * adds a target default for a newly preset custom dimension to a model's existing schemes.
 * isDimMap first validates the model. For the LG model type it then writes one record per business
 * dimension (source field to target dimension), one record holding all target default values, and
 * one account-combination record. Each record is created by addDynamicObject, filled by addItem
 * through addIsDimMapTargEntry and addIsDimMapSrcEntry, then saved. The static mapF2 is shared
 * state: checkDefaultDim rewrites member names inside it, so that step and the copy taken from it
 * run under a lock on the class.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class BcmISDimMapUtil {

    private static Log log = LogFactory.getLog(BcmISDimMapUtil.class);
    /**
     * Business dimensions for the LG type map a target dimension number to "source field|mapped
     * type|sequence", e.g. Entity maps source field companycode as mapped type 1 with sequence 1;
     * addIsDimMap creates one record per entry.
     */
    protected static final Map<String, String> mapF = new HashMap(16);
    /**
     * Target defaults map a dimension number to "null|2|sequence|default member number|default
     * member name|member tree entity". Index 4 starts as a localized name and is overwritten by
     * checkDefaultDim with the name loaded for the model.
     */
    protected static Map<String, String> mapF2 = new HashMap(16);
    /**
     * Account-combination entries use the same three-part format as mapF with mapped type 4;
     * addIsDimMapComb puts all of them into one record.
     */
    protected static final Map<String, String> mapF4 = new HashMap(16);
    /**
     * Read by finIsDimMap in place of mapF, mapF2 and mapF4; the static block adds no entries to
     * these three maps.
     */
    protected static final Map<String, String> mapJ = new HashMap(16);
    protected static final Map<String, String> mapJ2 = new HashMap(16);
    protected static final Map<String, String> mapJ4 = new HashMap(16);

    static {
        // 业务维度
        mapF.put("Entity", "companycode|1|1");
        mapF.put("Year", "year|1|2");
        mapF.put("Period", "period|1|3");
        mapF.put("Currency", "currency|1|4");
        mapF.put("Account", "sourceaccount|1|5");
        mapF.put("Custom1", "sourcec1|1|6");
        mapF.put("Custom2", "sourcec2|1|7");
        mapF.put("Custom3", "sourcec3|1|8");
        mapF.put("Custom4", "sourcec4|1|9");
        mapF.put("InternalCompany", "sourceicp|1|10");

        // 默认维度
        String irpt = ResManager.getLocaleString("报表", "BcmISDimMapUtil_9", "fi-bcm-business").getLocaleValue_zh_CN();
        String actual = ResManager.getLocaleString("实际数", "BcmISDimMapUtil_10", "fi-bcm-business").getLocaleValue_zh_CN();
        String ytd = ResManager.getLocaleString("本年累计", "BcmISDimMapUtil_11", "fi-bcm-business").getLocaleValue_zh_CN();
        String integra = ResManager.getLocaleString("接口集成数据", "BcmISDimMapUtil_12", "fi-bcm-business").getLocaleValue_zh_CN();
        mapF2.put("Process", "null" + "|" + "2" + "|1|"+"IRpt" +"|"+irpt+"|" + "bcm_processmembertree");
        mapF2.put("Scenario", "null" + "|" + "2" + "|2"+"|Actual" +"|"+actual+"|" + "bcm_scenemembertree");
        mapF2.put("ChangeType", "null" + "|" + "2" + "|3" +"|YTD"+"|"+ytd + "|" + "bcm_changetypemembertree");
        mapF2.put("AuditTrail", "null" + "|" + "2" + "|4"+"|Integration" +"|"+integra+"|" + "bcm_audittrialmembertree");
        // View carries only five parts, so checkDefaultDim skips it instead of reading split[5];
        // its default member number and name are both YTD.
        mapF2.put("View", "null" + "|" + "2" + "|5" +"|YTD"+"|"+"YTD");

        //科目组合
        mapF4.put("Account", "sourceaccount|4|1");
        mapF4.put("Custom1", "sourcec1|4|2");
        mapF4.put("Custom2", "sourcec2|4|3");
        mapF4.put("Custom3", "sourcec3|4|4");
        mapF4.put("Custom4", "sourcec4|4|5");
        mapF4.put("InternalCompany", "sourceicp|4|6");
    }

    /**
     * Returns the static map itself, not a copy.
     */
    public Map getMapF(){
        return mapF;
    }

    /**
     * Returns the live mapF2, whose name parts reflect the last checkDefaultDim run, because that
     * method writes into this shared map.
     */
    public Map getMapF2(){
        return  mapF2;
    }

    /**
     * 创建维度映射方案
     * @param modelId 目标模型
     * @param schemeId 方案id
     * @param modelType 方案模型类型
     * @param bcmIsbaseentlist 系统维度
     */
    public List<DynamicObject> isDimMap(Long modelId, Long schemeId, String modelType, Object[] bcmIsbaseentlist) {
        //检查业务维度是否存在；
        checkDefinedDim(modelId);
        // checkDefaultDim writes resolved member names into the shared static mapF2 and lgIsDimMap
        // then copies it, so both steps share one class-wide lock; interleaved calls for two
        // models could otherwise give one scheme the other model's member names.
        synchronized (BcmISDimMapUtil.class) {
            //验证默认维度成员是否存在；
            checkDefaultDim(modelId);

            // Stays empty, with nothing saved, when modelType matches neither LG nor FIN.
            List<DynamicObject> list = new ArrayList<>(10);
            if(HWModelTypeEnum.LG.getNumber().equals(modelType)){//非金融模板
                list = lgIsDimMap(modelId, schemeId, bcmIsbaseentlist);
            }else if(HWModelTypeEnum.FIN.getNumber().equals(modelType)){//金融模板
                list =  finIsDimMap(modelId, schemeId, bcmIsbaseentlist);
            }
            return list;
        }
    }

    /**
     * 非金融模型的系统维度映射
     * @param modelId 目标模型
     * @param schemeId 方案id
     * @param bcmIsbaseentlist 系统维度
     */
    private List<DynamicObject> lgIsDimMap(Long modelId, Long schemeId, Object[] bcmIsbaseentlist) {
        //1业务维度映射
        List<DynamicObject> bcmIsdimmapList0 = addIsDimMap(modelId, schemeId, mapF, bcmIsbaseentlist);
        //2默认维度缺省值映射
        Map<String, String> mapF2copy = new HashMap<>(mapF2);
        // Drops the ChangeType default when the model has no such dimension. AuditTrail is not
        // removed here, but addIsDimMapTargEntry only writes defaults for dimensions the model
        // has, so a missing one is skipped there.
        if(!MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))){
            mapF2copy.remove("ChangeType");
        }
        // A null source list is fine here because mapped type 2 returns from addItem before source
        // entries are read.
        List<DynamicObject> bcmIsdimmapList1 = addIsDimMap(modelId, schemeId, mapF2copy, null);
        //3科目组合的系统维度映射
        DynamicObject comb = addIsDimMapComb(modelId, schemeId, mapF4, bcmIsbaseentlist);

        bcmIsdimmapList0.addAll(bcmIsdimmapList1);
        bcmIsdimmapList0.add(comb);
        return bcmIsdimmapList0;
    }

    /**
     * 金融模型的系统维度映射
     * @param modelId 目标模型
     * @param schemeId 方案id
     * @param bcmIsbaseentlist 系统维度
     */
    private List<DynamicObject> finIsDimMap(Long modelId, Long schemeId, Object[] bcmIsbaseentlist) {
        //业务维度映射
        List<DynamicObject> bcmIsdimmapList0 = addIsDimMap(modelId, schemeId, mapJ, bcmIsbaseentlist);
        //默认维度缺省值映射
        List<DynamicObject> bcmIsdimmapList1 = addIsDimMap(modelId, schemeId, mapJ2, null);
        //科目组合的系统维度映射
        DynamicObject comb = addIsDimMapComb(modelId, schemeId, mapJ4, bcmIsbaseentlist);

        bcmIsdimmapList0.addAll(bcmIsdimmapList1);
        bcmIsdimmapList0.add(comb);
        return bcmIsdimmapList0;
    }

    /**
     * 创建维度映射
     * @param modelId 数据来源模型ID
     * @param schemeId 方案ID
     * @param map 维度Map
     * @param bcmIsbaseentlist 系统维度
     */
    private List<DynamicObject> addIsDimMap(Long modelId, Long schemeId, Map<String, String> map, Object[] bcmIsbaseentlist) {
        List<DynamicObject> bcmIsdimmapList = new ArrayList<>(10);
        DynamicObject bcmIsdimmap = null;
        for(Map.Entry<String, String> entry : map.entrySet()){
            String key = entry.getKey();
            String[] array = entry.getValue().split("\\|");
            // array[1] is the mapped type and array[2] the sequence, e.g. "sourceaccount|1|5"
            // gives type 1 and sequence 5; type 2 ignores the sequence and gets 99.
            bcmIsdimmap = addDynamicObject(schemeId, array[1], Integer.valueOf(array[2]));

            if("1".equals(array[1])){//非金融业务维度
                addItem(bcmIsdimmap, modelId, key, array, null,null, bcmIsbaseentlist);
            }else if("2".equals(array[1])){//默认维度
                // The model number is what MemberReader.findMemberByNumber needs to resolve each
                // default member id.
                DynamicObject bcmDimension = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                addItem(bcmIsdimmap, modelId, key, array, map, String.valueOf(bcmDimension.get("number")), null);
                SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
                bcmIsdimmapList.add(bcmIsdimmap);
                // addItem already consumed the whole map for this record, so one defaults record
                // covers every entry and the loop stops after the first; every mapF2 value has
                // type 2, so which entry comes first does not matter.
                return bcmIsdimmapList;
            }
            SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
            bcmIsdimmapList.add(bcmIsdimmap);
        }
        return bcmIsdimmapList;
    }

    /**
     * 科目组合映射
     * @param modelId 数据来源模型ID
     * @param schemeId 方案Id
     * @param map 科目维度
     * @param bcmIsbaseentlist 系统维度
     */
    private DynamicObject addIsDimMapComb(Long modelId, Long schemeId, Map<String, String> map, Object[] bcmIsbaseentlist) {
        // One record holds every account-combination pair; sequence 100000 is higher than the
        // business dimensions (1 to 10) and the defaults record (99).
        DynamicObject bcmIsdimmap = addDynamicObject(schemeId, "4", 100000);
        for(Map.Entry<String, String> entry : map.entrySet()){
            String tagNumber = entry.getKey();
            String[] array = entry.getValue().split("\\|");
            addItem(bcmIsdimmap, modelId, tagNumber, array, null,null, bcmIsbaseentlist);
        }
        SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
        return bcmIsdimmap;
    }

    /**
     * 创建父数据对象
     * @param schemeId 方案Id
     * @param mappedtype 映射类型 1源到目标映射 2目标缺省映射 4科目组合映射
     * @param sequence 目标维度排序
     */
    private DynamicObject addDynamicObject(Long schemeId, String mappedtype, Integer sequence) {
        DynamicObject bcmIsdimmap = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        bcmIsdimmap.set("scheme", schemeId);
        bcmIsdimmap.set("mappedtype", mappedtype);
        // Type 2 always gets 99 regardless of the argument, which lets setDimMapTargDef pass a
        // null sequence.
        if("2".equals(mappedtype)){//目标缺省映射固定到底部
            bcmIsdimmap.set("sequence", 99);
        }else{
            bcmIsdimmap.set("sequence", sequence);
        }

        // Creator and modifier are both the current user and share one timestamp, since the record
        // is new.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        bcmIsdimmap.set("creator_id", currentUserId);
        bcmIsdimmap.set("createtime", date);
        bcmIsdimmap.set("modifier_id", currentUserId);
        bcmIsdimmap.set("modifytime", date);
        return bcmIsdimmap;
    }

    /**
     * 创建维度映射明细
     * @param bcmIsdimmap 父id
     * @param modelId 数据来源模型ID
     * @param tarNumber 目标维度
     * @param array 维度数组
     * @param map 维度映射Map
     * @param modelNum  模型编码
     * @param bcmIsbaseentlist 系统维度
     */
    private void addItem(DynamicObject bcmIsdimmap, Long modelId, String tarNumber, String[] array, Map<String, String> map, String modelNum, Object[] bcmIsbaseentlist) {

        // For types 1 and 4 this returns the target's number and name each suffixed with "-", e.g.
        // Entity gives number "Entity-"; the map branch used for type 2 leaves both null.
        Map<String, String> rMap = addIsDimMapTargEntry(bcmIsdimmap, modelId, tarNumber, array, map, modelNum);
        if("2".equals(array[1])){//目标缺省映射
            return;
        }
        // Appends the matching source field, so a record number becomes e.g. "Entity-companycode".
        // The list must be non-null here, and the target must have been found, since a null number
        // or name makes the StringBuilder constructor throw NullPointerException.
        rMap = addIsDimMapSrcEntry(bcmIsdimmap, rMap.get("number"), rMap.get("name"),array, bcmIsbaseentlist);

        if("1".equals(array[1])){//源到目标映射-> 业务维度映射
            bcmIsdimmap.set("number", rMap.get("number"));
            bcmIsdimmap.set("name", rMap.get("name"));
        }
        // Called once per mapF4 entry on the same record; each call sets the same fixed name, and
        // the record number is never set here.
        if("4".equals(array[1])){//科目组合映射
            bcmIsdimmap.set("name", ResManager.loadKDString("科目组合映射", "BcmISDimMapUtil_13", "fi-bcm-business"));
        }
    }

    /**
     * 维度映射目标维度明细
     * @param bcmIsdimmap
     * @param modelId
     * @param tarNumber
     * @param array
     * @param map
     * @param modelNum
     * @return Map<String, String>获取目标维度的编码名称，用于下面源数据明细拼接
     */
    private Map<String, String> addIsDimMapTargEntry(
            DynamicObject bcmIsdimmap, Long modelId, String tarNumber, String[] array, Map<String, String> map, String modelNum) {
        Map<String,String> rMap = new HashMap<>(16);
        String name = null;
        String number = null;
        //查找模型下的维度
        DynamicObject[] bcmDimensionList = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,shortnumber,issysdimension,membermodel,dseq", new QFBuilder().add("model", "=", modelId).toArray());

        // Rows are added to the unsaved parent, which the caller saves together with them.
        DynamicObjectCollection isdimmaptargentry = bcmIsdimmap.getDynamicObjectCollection("isdimmaptargentry");
        // A non-null map marks the type-2 defaults record: target rows are added for every
        // matching map entry instead of the single tarNumber, and tarNumber and array go unused.
        if(null != map){//预置模型的自定义维度缺省
            // Runs first, so non-system dimensions other than Custom1 to Custom4 get their default
            // rows before the preset ones.
            constructDefinCustom(bcmDimensionList,isdimmaptargentry);
            for(Map.Entry<String, String> entry : map.entrySet()){
                String tarValue = entry.getKey();
                String[] arr = entry.getValue().split("\\|");
                for (DynamicObject dynamicObject : bcmDimensionList){
                    String dimNumber = dynamicObject.getString("number");
                    Object id = dynamicObject.getPkValue();
                    if(dimNumber.equals(tarValue)){
                        DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
                        dynamicObjectTarg.set("seq", arr[2]);
                        dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
                        dynamicObjectTarg.set("tagdimension_id", id);
                        dynamicObjectTarg.set("tagbyfrom", 1);

                        DynamicObjectCollection isdimmaptargdefval = dynamicObjectTarg.getDynamicObjectCollection("isdimmaptargdefval");
                        DynamicObject isdimmaptargdefvalSrc = isdimmaptargdefval.addNew();
                        //目标的缺省值；
                        IDNumberTreeNode tagMem = MemberReader.findMemberByNumber(modelNum, dimNumber, arr[3]);
                        isdimmaptargdefvalSrc.set("tagmemb", tagMem.getId());//加载成员
                        // arr[4] holds the name checkDefaultDim wrote into mapF2 before lgIsDimMap
                        // took this copy.
                        isdimmaptargdefvalSrc.set("tagmemname", arr[4]);
                        isdimmaptargdefvalSrc.set("targetmemnum", arr[3]);
                    }
                }
            }
        }else{
            // Only the dimension whose number equals tarNumber gets a target row; if none matches,
            // number and name stay null.
            for (DynamicObject dynamicObject : bcmDimensionList){
                String dimNumber = dynamicObject.getString("number");
                Object id = dynamicObject.getPkValue();
                if(dimNumber.equals(tarNumber)){
                    DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
                    number = dimNumber + "-";
                    name = dynamicObject.get("name") + "-";
                    dynamicObjectTarg.set("seq", array[2]);
                    dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
                    dynamicObjectTarg.set("tagdimension_id", id);
                    dynamicObjectTarg.set("tagbyfrom", 1);
                }
            }
        }
        rMap.put("number", number);
        rMap.put("name", name);
        return rMap;
    }

    /**
     * Adds a target row with a default value for each non-system dimension of the model whose
     * number is not Custom1 to Custom4, taking the row sequence from dseq.
     */
    private void constructDefinCustom(DynamicObject[] bcmDimensionList, DynamicObjectCollection isdimmaptargentry) {

        List<DynamicObject> dimList = Stream.of(bcmDimensionList).filter(x -> !x.getBoolean("issysdimension")
                && excludeCustoms(x.getString("number"))).collect(Collectors.toList());
        if (dimList.size() == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dimList){
            Object id = dynamicObject.getPkValue();
            //1目标维度
            DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
            dynamicObjectTarg.set("seq", dynamicObject.getString("dseq"));
            dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
            dynamicObjectTarg.set("tagdimension_id", id);
            dynamicObjectTarg.set("tagbyfrom", 1);

            //2目标的缺省值；
            DynamicObjectCollection isdimmaptargdefval = dynamicObjectTarg.getDynamicObjectCollection("isdimmaptargdefval");
            DynamicObject isdimmaptargdefvalSrc = isdimmaptargdefval.addNew();
            // The default is a level-2 member that has a parent; the first row returned is used,
            // so with several such members the choice follows the load order.
            DynamicObject[] obj = BusinessDataServiceHelper.load("bcm_userdefinedmembertree", "id,number,name",
                    new QFilter[]{new QFilter("dimension", "=", id),
                            new QFilter("parent", ">", 0),
                            new QFilter("level", "=", 2)});
            // A dimension without such a member aborts the whole mapping with a business exception
            // naming the dimension.
            if (obj.length == 0){
                throw new KDBizException(String.format(ResManager.loadKDString("系统维度%s无成员。", "BcmISDimMapUtil_5", "fi-bcm-business"), dynamicObject.getString("name")));
            }
            DynamicObject tagMem = obj[0];
            isdimmaptargdefvalSrc.set("tagmemb", tagMem.getPkValue());//目标的默认
            isdimmaptargdefvalSrc.set("tagmemname", tagMem.getString("name"));
            isdimmaptargdefvalSrc.set("targetmemnum", tagMem.getString("number"));
        }
    }

    /**
     * Returns true when the number is not one of Custom1 to Custom4, so the filter keeps those
     * dimensions; e.g. "Custom2" gives false and is excluded.
     */
    private boolean excludeCustoms(String dimNumber) {
        boolean isOutNumber = true;
        if (
                "Custom1".equals(dimNumber) ||
                "Custom2".equals(dimNumber) ||
                "Custom3".equals(dimNumber) ||
                "Custom4".equals(dimNumber)) {
            isOutNumber = false;
        }
        return isOutNumber;
    }

    /**
     * 维度映射源维度
     * @param bcmIsdimmap 父id
     * @param number 目标维度编码
     * @param name 目标维度名称
     * @param array 维度数组
     * @param bcmIsbaseentlist 系统维度
     * @return map
     */
    private Map<String, String> addIsDimMapSrcEntry(DynamicObject bcmIsdimmap, String number, String name, String[] array, Object[] bcmIsbaseentlist) {
        DynamicObjectCollection isdimmapsrcentry = bcmIsdimmap.getDynamicObjectCollection("isdimmapsrcentry");
        StringBuilder nameSb = new StringBuilder(name);
        StringBuilder numSb = new StringBuilder(number);
        // Every base entry whose number equals array[0] adds a source row and is appended to the
        // number and name; with no match the result keeps only the target part, e.g. "Entity-".
        for(Object object : bcmIsbaseentlist){
            DynamicObject dynamicObject = (DynamicObject) object;
            String srcNumber = dynamicObject.getString("number");
            if(srcNumber.equals(array[0])){
                numSb.append(srcNumber);
                nameSb.append(dynamicObject.get("name"));
                Object id = dynamicObject.getPkValue();
                DynamicObject dynamicObjectTarg = isdimmapsrcentry.addNew();
                // The source row reuses the target's sequence from array[2], pairing it with the
                // target row written earlier.
                dynamicObjectTarg.set("seq", array[2]);
                dynamicObjectTarg.set("srcdimtype", "bcm_isbaseentlist");
                dynamicObjectTarg.set("srcdimension_id", id);
                dynamicObjectTarg.set("srcbyfrom", 2);
            }
        }

        Map<String,String> rMap = new HashMap<>(16);
        rMap.put("number", numSb.toString());
        rMap.put("name", nameSb.toString());
        return rMap;
    }

    /**
     * check 定义的非金融业务维度是否存在
     *
     * @param modelId
     */
    private void checkDefinedDim(Long modelId) {

        // Only the number field is loaded, and the check is skipped entirely when the model has no
        // dimensions.
        DynamicObject[] dimList = BusinessDataServiceHelper.load("bcm_dimension", "number", new QFBuilder().add("model", "=", modelId).toArray());
        if (dimList.length > 0) {
            StringBuilder sb = new StringBuilder();
            // Collects one message per missing key so a single exception lists every absent
            // dimension, e.g. a model lacking Custom3 and Custom4 gets both messages.
            for (String key : mapF.keySet()) {
                boolean isNumber = false;
                for (DynamicObject dynamicObject : dimList){
                    if(key.equals(dynamicObject.getString("number"))){
                        isNumber = true;
                    }
                }
                if(!isNumber){
                    sb.append(String.format(ResManager.loadKDString("未找到编码为%s的维度。", "BcmISDimMapUtil_7", "fi-bcm-business"), key));
                }
            }
            if (sb.length() > 0) {
                throw new KDBizException(sb.toString());
            }
        }
    }

    /**
     * Confirms each default member exists in the model and copies its stored name into index 4 of
     * the shared mapF2 entry; it must run under the class lock taken in isDimMap.
     */
    private void checkDefaultDim(Long modelId) {
        Map<String, String> mapF2copy = new HashMap<>(mapF2);
        // ChangeType and AuditTrail are only checked when the model has those dimensions, so their
        // absence does not fail the check.
        if(!MemberReader.isExistChangeTypeDimension(modelId)){
            mapF2copy.remove("ChangeType");
        }
        if(!MemberReader.isExistAuditTrailDimension(modelId)){
            mapF2copy.remove("AuditTrail");
        }
        for (Map.Entry<String,String> entry : mapF2copy.entrySet()) {
            String key = entry.getKey();
            // View has no member entity in its value, so reading split[5] would go past the end of
            // the array.
            if(key.equals("View")){//视图类型跳过校验
                continue;
            }
            String value = entry.getValue();
            String[] split = value.split("\\|");
            String tagNumber = split[3];
            String entityName = split[5];
            // Looks up the member by number in the tree entity named by split[5], scoped to the
            // model; e.g. Process searches bcm_processmembertree for IRpt.
            DynamicObject[] obj = BusinessDataServiceHelper.load(entityName, "name",
                    new QFilter[]{new QFilter("number", "=", tagNumber),
                            new QFilter("model", "=", modelId)});
            if(obj.length == 0){
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "未找到编码为%s的成员。", "BcmISDimMapUtil_8", "fi-bcm-business"), tagNumber));
            }
            String tagName = obj[0].getString("name");
            //替换数组中指定索引数据
            Arrays.fill(split, 4, 5, tagName);
            // Writes into the static map, not the copy, so the loaded name persists for later
            // calls and for lgIsDimMap's copy.
            mapF2.put(key, array2String(split));
        }
    }

    /**
     * Joins the parts with "|" and no trailing separator, e.g. {"a","b","c"} gives "a|b|c"; a null
     * or empty array gives null.
     */
    private String array2String(String[] array){
        StringBuilder sb = new StringBuilder();
        if(array != null && array.length > 0){
            for (int i = 0; i < array.length; i++){
                if(i < array.length-1){
                    sb.append(array[i]).append("|");
                }else{
                    sb.append(array[i]);
                }

            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 预制新增自定义维度后集成方案中目标缺省新增维度
     * @param modelId
     * @param dimensionId
     * @param memberId
     */
    public void setDimMapTargDef(Long modelId, long dimensionId, long memberId) {
        // The same text goes to the info log and, on failure, into the operation log.
        String info = "modelId = " + modelId + "dimensionId = " + dimensionId + "memberId = " + memberId;
        log.info("start setDimMapTargDef " + info);
        try {
            // Only schemes of this model whose source product is outside getNotInProduct get a new
            // default.
            Set<Long> schemeIds = getSchemeId(modelId);
            if (!schemeIds.isEmpty()) {
                for (Long schemeId : schemeIds) {
                    // A type-2 record is given sequence 99, so the null sequence is never stored.
                    DynamicObject bcmIsdimmap = addDynamicObject(schemeId, "2", null);
                    DynamicObjectCollection isdimmaptargentry = bcmIsdimmap.getDynamicObjectCollection("isdimmaptargentry");
                    DynamicObjectCollection bcmDimensionList = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension,membermodel,dseq",
                            new QFBuilder().add("model", "=", modelId).and("id", "=", dimensionId).toArray());
                    if (bcmDimensionList != null && bcmDimensionList.size() > 0) {
                        //判断该维度是否已配置在方案的维度映射中：
                        if (!checkExistDimMapTargDef(schemeId, dimensionId, memberId)) {
                            Object id = bcmDimensionList.get(0).getLong("id");
                            DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
                            dynamicObjectTarg.set("seq", bcmDimensionList.get(0).getString("dseq"));
                            dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
                            dynamicObjectTarg.set("tagdimension_id", id);
                            dynamicObjectTarg.set("tagbyfrom", 1);

                            DynamicObjectCollection isdimmaptargdefval = dynamicObjectTarg.getDynamicObjectCollection("isdimmaptargdefval");
                            DynamicObject isdimmaptargdefvalSrc = isdimmaptargdefval.addNew();
                            // The member must belong to this dimension; when it does not, the
                            // record is built but never saved.
                            DynamicObjectCollection obj = QueryServiceHelper.query("bcm_userdefinedmembertree", "id,number,name",
                                    new QFilter[]{new QFilter("dimension", "=", id),
                                            new QFilter("id", "=", memberId)});
                            if (obj != null && obj.size() > 0) {
                                DynamicObject tagMem = obj.get(0);
                                isdimmaptargdefvalSrc.set("tagmemb", tagMem.getLong("id"));//目标的默认
                                isdimmaptargdefvalSrc.set("tagmemname", tagMem.getString("name"));
                                isdimmaptargdefvalSrc.set("targetmemnum", tagMem.getString("number"));
                                // Each scheme gets its own record, saved one at a time.
                                SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops the loop for the remaining schemes; it is recorded as an operation
            // log on bcm_isdimmap and as an error log instead of reaching the caller.
            ILogService logService = ServiceFactory.getService(ILogService.class);
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(new OpNameMultiLangEnumBridge("setDimMapTargDef",
                            "", "", "setDimMapTargDef"),
                    new OPDescMultiLangEnumBridge("预制新增自定义维度后集成方案的目标缺省值失败,%s",
                            "BcmISDimMapUtil_15", "fi-bcm-business",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {info})),
                    modelId, "bcm_isdimmap");

            logService.addLog(logInfo);
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }

    }

    /**
     * Querying the entry field returns one row per target entry, so each target dimension in the
     * scheme's single and target-default records is compared with dimensionId.
     */
    private boolean checkExistDimMapTargDef(long schemeId, long dimensionId, long memberId) {
        QFilter qFilterScheme = new QFilter("scheme", "=", schemeId);
        List<String> mapType = new ArrayList<>(10);
        mapType.add(DimMappTypeEnum.SINGLE.getCode());
        mapType.add(DimMappTypeEnum.TARGET_DEFAULT.getCode());
        qFilterScheme.and("mappedtype", "in", mapType);
        DynamicObjectCollection docScheme = QueryServiceHelper.query("bcm_isdimmap", "id,isdimmaptargentry.tagdimension",
                new QFilter[]{qFilterScheme});
        for (DynamicObject dynamicObject : docScheme) {
            if (dynamicObject != null) {
                if (Objects.nonNull(dynamicObject.getLong("isdimmaptargentry.tagdimension"))) {
                    if (dimensionId == dynamicObject.getLong("isdimmaptargentry.tagdimension")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Product numbers whose schemes setDimMapTargDef leaves alone: the listed integration products
     * plus the numbers SchemeUtil.getDIProduct returns.
     */
    public List<String> getNotInProduct() {
        List<String> notInList = new ArrayList<>(4);
        notInList.add(IntegrateProductEnum.JQProduct.getNumber());//清单
        notInList.add(IntegrateProductEnum.EXCELIMPORTProduct.getNumber());//excel
        notInList.add(IntegrateProductEnum.NGProduct.getNumber());
        notInList.add(IntegrateProductEnum.XExtendProduct.getNumber());
        notInList.add(IntegrateProductEnum.JQONLINEProduct.getNumber());
        notInList.addAll(SchemeUtil.getDIProduct());// 一并排除DI集成产品
        return notInList;
    }

    /**
     * Resolves the allowed product ids first, then returns the ids of this model's schemes whose
     * source product is among them; the set removes duplicates.
     */
    private Set<Long> getSchemeId(Long modelId) {
        Set<Long> productSet = new HashSet<>();
        QFilter notIntProduct = new QFilter("number", "not in", getNotInProduct());
        DynamicObjectCollection docProduct = QueryServiceHelper.query("bcm_isproduct", "id", new QFilter[]{notIntProduct});
        for (DynamicObject dynamicObject : docProduct) {
            productSet.add(dynamicObject.getLong("id"));
        }
        QFilter id = new QFilter("model", "=", modelId);
        QFilter isSrcId = new QFilter("issrc", "in", productSet);
        DynamicObjectCollection docScheme = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[]{id, isSrcId});
        Set<Long> schemeSet = new HashSet<>();
        for (DynamicObject dynamicObject : docScheme) {
            schemeSet.add(dynamicObject.getLong("id"));
        }
        return schemeSet;
    }


}
