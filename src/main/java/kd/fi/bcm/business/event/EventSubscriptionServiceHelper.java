/*
 * Aligns the enabled flag of event subscriptions that route bd_ or bos_ events to the custom base
 * data import plugin with the set of enabled base data mappings. It gathers the config numbers of
 * mappings with status 1, loads the matching subscriptions, enables those whose event belongs to a
 * mapped base data type and disables the others, then saves only records whose status actually
 * changed.
 */
package kd.fi.bcm.business.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class EventSubscriptionServiceHelper {

    private static final String appId = "cm";
    private static final String className = "kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin";

    /**
     * @Description 按基础资料映射中已启用的基础资料，同步自定义基础资料插件事件订阅关系的启用状态，其他订阅关系不处理
     * @param updateOperator 状态发生变更后是否更新操作人和操作时间
     */
    public static void setEventEnableAndDisEnableStatus(boolean updateOperator){
        QFilter filter = new QFilter("status", "=", "1");
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_bdmapping", "model,number,status,entryentity.config.number", filter.toArray());
        Set<String> basicDataNumberSet = new HashSet<>(16);
        for(DynamicObject record : list) {
            basicDataNumberSet.add(record.getString("entryentity.config.number"));
        }

        QFilter subscriptionFilter = new QFilter("servicenumber", "=","executePlugin");
        // The two like conditions are joined with or before being and-ed to the service filter, so
        // a subscription must call executePlugin and have an event number starting with bd_ or
        // bos_.
        subscriptionFilter.and(new QFilter("eventnumber","like","bd_%").or("eventnumber", "like","bos_%"));
        DynamicObject[] evtSubscriptions = BusinessDataServiceHelper.load("evt_subscription", "number,eventnumber,serviceconfig,servicenumber,status,modifier,modifydate", subscriptionFilter.toArray());
        List<DynamicObject> enableList = new ArrayList<>(10);
        List<DynamicObject> disEnableList = new ArrayList<>(10);
        for (DynamicObject evtSubscription : evtSubscriptions) {
            String serviceConfigJson = evtSubscription.getString("serviceconfig");
            if(StringUtils.isBlank(serviceConfigJson))
                continue;

            JSONObject serviceConfig = JSONObjectUtil.parseObjectOrder(serviceConfigJson);
            // The value is checked as text first, so configs without an appid key are skipped
            // before being read as a JSON object.
            String value = serviceConfig.getString("value");
            //通知接口配置中没有appid时不处理
            if(null == value || !value.contains("appid")) {
                continue;
            }
            JSONObject classSetting = serviceConfig.getJSONObject("value");
            //只处理与通知接口发生关系的自定义基础资料插件
            if(appId.equals(classSetting.getString("appid")) && className.equals(classSetting.getString("class"))){
                String serviceNumber = evtSubscription.getString("eventnumber");
                if(serviceNumber != null) {
                    // Only the part of the event number before the first dot is matched against
                    // the mapping config numbers, so "bd_x.save" is matched as "bd_x".
                    String[] split = serviceNumber.split("\\.");
                    if(split.length > 0) {
                        if (basicDataNumberSet.contains(split[0])) {
                            //如果基础资料配置中启用了，但是订阅关系中的数据没有启用，则修改为启用
                            if (!evtSubscription.getBoolean("status")) {
                                // Only records whose stored status differs from the target are
                                // changed and collected, so subscriptions already in the right
                                // state are neither touched nor saved.
                                evtSubscription.set("status","1");
                                // Modifier and modify date are stamped only when updateOperator is
                                // set; otherwise the earlier values stay.
                                if(updateOperator) {
                                    evtSubscription.set("modifier", RequestContext.get().getCurrUserId());
                                    evtSubscription.set("modifydate", TimeServiceHelper.now());
                                }
                                enableList.add(evtSubscription);
                            }
                        } else if (evtSubscription.getBoolean("status")){
                            //基础资料配置中未启用，但订阅关系已启用，则修改为不启用
                            evtSubscription.set("status","0");
                            if(updateOperator) {
                                evtSubscription.set("modifier", RequestContext.get().getCurrUserId());
                                evtSubscription.set("modifydate", TimeServiceHelper.now());
                            }
                             disEnableList.add(evtSubscription);
                        }
                    }
                }
            }
        }
        // Enabled and disabled records are saved in two separate batches, and an empty batch skips
        // its save call.
        if(!enableList.isEmpty()) {
            SaveServiceHelper.update(enableList.toArray(new DynamicObject[0]));
        }
        if(!disEnableList.isEmpty()) {
            SaveServiceHelper.update(disEnableList.toArray(new DynamicObject[0]));
        }
    }
}
