/*
 * Maps process codes to adjustment business type names and reads the model's CM005 business type
 * configuration. From that configuration it builds name maps, filtered drop-down items, and a
 * repaired list of entries. Each config entry is a JSON object with businesstypevalue, showname (a
 * locale map) and isshow. The repair removes types that do not apply to the model and appends
 * every other BusinessTypeEnum value that is not yet present.
 */
package kd.fi.bcm.business.adjust.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

public class AdjustBusinessTypeUtil {

    /**
     * Returns null for a process code that is not in the map, for example a code whose case
     * differs such as "radj" instead of "RAdj".
     */
    public static String getBusinessTypeByProcess(String process){
        return businessTypeMap.get(process);
    }

    // 根据process取值调整业务类型
    private static Map<String , String> businessTypeMap = buildBusinessTypeMap();

    /**
     * Some keys are put twice with the same value, so the map ends with 15 distinct codes. It is
     * built once, when the class is loaded.
     */
    private static Map<String , String> buildBusinessTypeMap(){
        Map<String , String> businessTypeMap = new HashMap<>(16);
        businessTypeMap.put("IRpt", BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        businessTypeMap.put("CS", BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());// 本级调整
        businessTypeMap.put("DEJE", BusinessTypeEnum.OFFSETSELFLEVEL.getName());// 本级抵销
        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());// 调整（下级合并）
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());// 抵销（下级合并）
        // 默认动态维度
        businessTypeMap.put("EICA", BusinessTypeEnum.OFFSETEICA.getName());
        businessTypeMap.put("EIT", BusinessTypeEnum.OFFSETEIT.getName());
        businessTypeMap.put("EOE", BusinessTypeEnum.OFFSETEOE.getName());
        businessTypeMap.put("ECF", BusinessTypeEnum.OFFSETECF.getName());
        businessTypeMap.put("EOther", BusinessTypeEnum.OFFSETEOther.getName());

        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());//贡献级调整;
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());//层级调整;
        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());//贡献级调整;
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());//抵销（下级合并）
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());//层级调整
        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());// "调整（下级合并）";
        businessTypeMap.put("RAdj", BusinessTypeEnum.RADJ.getName());
        businessTypeMap.put("ERAdj", BusinessTypeEnum.EADJ.getName());
        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());// 本级调整
        businessTypeMap.put("DEJE" , BusinessTypeEnum.OFFSETSELFLEVEL.getName());// 本级抵销
        return businessTypeMap;
    }

    /**
     * 获取所有调整业务类型
     */
    public static Map<String , String> getBizType( long modelId){
        // A LinkedHashMap keeps the order of the configuration entries. A later entry with the
        // same businesstypevalue replaces the earlier display name.
        Map<String, String> bizType = new LinkedHashMap<>(16);
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005( modelId );
        if (bizTypeConfig != null) {
            bizTypeConfig.forEach(e->{
                JSONObject entry = ( JSONObject ) e;
                bizType.put( entry.getString( "businesstypevalue" ), LocaleString.fromMap( ( Map ) entry.get( "showname" ) ).getLocaleValue() );
            } );
        }
        return bizType;
    }

    /**
     * 获取配置为显示的调整业务类型
     */
    public static Map<String , String> getBizType(long modelId , boolean isShow) {
        // Unlike the one-argument overload, this map does not keep configuration order.
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        Map<String , String> bizType = new HashMap<>();
        if (bizTypeConfig == null) {
            return bizType;
        }
        bizTypeConfig.forEach(e->{
            JSONObject entry = ( JSONObject ) e;
            // An entry is added only when isShow is true and the entry's own isshow flag is true;
            // with isShow false the returned map is empty.
            if (isShow && entry.getBoolean("isshow")){
                bizType.put(entry.getString("businesstypevalue"),LocaleString.fromMap((Map) entry.get("showname")).getLocaleValue());
            }
        });
        return bizType;
    }

    public static List<ComboItem> getConfigCM005ComboEditList(long modelId, boolean isOrgLeaf, boolean isCheckOpen) {
        // A model id of 0 returns an immutable empty list, while a missing configuration returns a
        // new empty list that can be modified.
        if (modelId == 0) {
            return Collections.emptyList();
        }
        List<ComboItem> comboEditList = Lists.newArrayList();
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        if (bizTypeConfig == null) {
            return comboEditList;
        }
        //组织条件过滤
        Predicate<JSONObject> isShowPre = (entryTemp) -> {
            String businesstypevalue = entryTemp.getString("businesstypevalue");
            //isCheckOpen 为false时不检验显示配置
            boolean isShow = !isCheckOpen || entryTemp.getBoolean("isshow");
            //末级组织仅保留EADJ、RADJ
            if(isOrgLeaf) {
                // For a leaf org, an entry passes only if it already passed the isshow check and
                // is EADJ or RADJ. A hidden RADJ is dropped when isCheckOpen is true and kept when
                // it is false.
                isShow &= BusinessTypeEnum.EADJ.getName().equals(businesstypevalue)
                        || BusinessTypeEnum.RADJ.getName().equals(businesstypevalue);
            }
            return isShow;
        };
        bizTypeConfig.forEach(entry -> {
            JSONObject entryTemp = ( JSONObject ) entry;
            if(isShowPre.test(entryTemp)) {
                // Each item shows the localized showname and carries businesstypevalue as its
                // value.
                comboEditList.add(new ComboItem(LocaleString.fromMap(( Map ) entryTemp.get("showname")), entryTemp.getString("businesstypevalue")));
            }
        });
        return comboEditList;
    }

    /**
     * 获取所有业务类型并更新配置
     */
    public static JSONArray repairConfigCM005(long modelId,JSONArray bizTypeConfig){
        // The given array is changed in place and returned. A null input is replaced with a new
        // empty array.
        if(bizTypeConfig == null){
            bizTypeConfig = new JSONArray();
        }
        Set<String> noContainsPr = getNoContainsBizTypeList(modelId);
        Set<String> existPr = new HashSet<>(16);
        //移除不需要的业务类型并记录已有的
        bizTypeConfig.removeIf(item -> {
            JSONObject itemJson=(JSONObject)item;
            String bizType=itemJson.getString("businesstypevalue");
            existPr.add(bizType);
            return noContainsPr.contains(bizType);
        });
        // Missing types are appended in enum order. Each gets isshow true, and presetname and
        // showname both come from the enum text.
        for(BusinessTypeEnum type : BusinessTypeEnum.values()){
            if(!existPr.contains(type.getName()) && !noContainsPr.contains(type.getName())){
                JSONObject json=new JSONObject();
                json.put("isshow",true);
                json.put("presetname",type.getTextLocale());
                json.put("showname",type.getTextLocale());
                json.put("entrydescription",type.getDescriptionLocale());
                json.put("businesstypevalue",type.getName());
                bizTypeConfig.add(json);
            }
        }
        return bizTypeConfig;
    }

    //不纳入配置的业务类型
    private static Set<String> getNoContainsBizTypeList(long modelId){
        // Three types are always excluded. Which offset types are also excluded depends on whether
        // the model's EJE process member is a leaf.
        Set<String> noContainsPr = new HashSet<>(16);
        noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.PADJ.getName());
        // If EJE is a leaf, the five default dynamic-dimension offset types are excluded;
        // otherwise only the offset (sub-level merge) type is excluded.
        IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
        if (eje.isLeaf()){//抵销流程为末级
            //隐藏默认动态维度的业务类型
            noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
        }else{
            //隐藏抵销（下级合并）
            noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        }
        return noContainsPr;
    }
}
