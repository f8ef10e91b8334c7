/*
 * Rewrites the permission entries of users and roles tied to models whose report type is CM or
 * RPT, using rules read from a bundled CSV file, and exports a spreadsheet log of the changes.
 * upgrade parses the CSV into conditional-add, rename and delete rules, finds the models and their
 * users, and then, in one new transaction, processes user permission records and then role
 * permission records in batches of up to 2000. For each record, getTotalMap keeps, rewrites or
 * drops every existing entry and gathers the conditional additions. getFinalEntryentity then
 * appends each addition that the record does not already hold. Both steps share a per-record set
 * of bizapp###entity###permitem keys and add cells to that record's log row; export writes the
 * rows, and doExcuteUpgrade stores the file location with the success status.
 */
package kd.fi.bcm.business.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;

/**
 * 统一权限升级
 */
public class PlatformPermUpgradeService extends AbstractUpgradeService {
    /**
     * Joins ids into lookup keys, e.g. entity E1 and permission item P1 become "E1###P1", and with
     * app A the held-permission key "A###E1###P1"; the CSV's condition and target columns use the
     * same separator.
     */
    private static String SYMBOL = "###";
    /**
     * Starts as the localized "not started" text and is replaced by the exported file location
     * only when export runs, so a run that never reaches export reports this text.
     */
    private String fileAddr = ResManager.loadKDString("未开始", "PlatformPermUpgradeService_0", "fi-bcm-business");

    // 数据库批量查询数量
    private static final int BATCH_UPGRADE_SIZE = 2000;

    public PlatformPermUpgradeService (List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    /**
     * 按照配置表格升级权限
     */

    private void upgrade() {
        Map<String, Set<String>> addAnyhow = new HashMap<>();
        Map<String, Map<String, Set<String>>> addCondition = new HashMap<>();
        Map<String, String> updateCondition = new HashMap<>();
        Set<String> deleteCondition = new HashSet<>();
        getPermItem(addAnyhow, addCondition, updateCondition, deleteCondition);

        List<String> reportTypeList = new ArrayList<>();
        reportTypeList.add(ApplicationTypeEnum.CM.getOIndex());
        reportTypeList.add(ApplicationTypeEnum.RPT.getOIndex());
        // Limits the upgrade to models of the CM and RPT application types; users and roles of
        // other models are never loaded.
        QFilter appfilter = new QFilter("model.ReportType", "in", reportTypeList);

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_modelperm", "model.id,model.reporttype,modelpermentry.eusers", new QFilter[]{appfilter});
 
        Map<Long, Set<Long>> userMap = new HashMap<>();
        Set<Long> userSet = new HashSet<>();
        if (!doc.isEmpty()) {
            Long userId = 0L;
            for (DynamicObject dynamicObject : doc) {
                Long modelId = dynamicObject.getLong("model.id");
                userId = dynamicObject.getLong("modelpermentry.eusers");
                Integer reporttype = dynamicObject.getInt("model.reporttype");
                // 该类型模型下的用户不升级个人权限
                if (reporttype == 1) {
                    // Users collected here are filtered out of the personal-permission upgrade in
                    // batchUpgradeUser, though the roles they hold are still upgraded.
                    userSet.add(userId);
                }
                // Groups users by model id; only the key set is used afterwards, as the org filter
                // for both user and role permissions.
                if (userMap.containsKey(modelId)) {
                    userMap.get(modelId).add(userId);
                } else {
                    Set<Long> userList = new HashSet<>();
                    userList.add(userId);
                    userMap.put(modelId, userList);
                }
            }
        }
  
        JSONArray logArry = new JSONArray();

        // All saves from both batches and the export share one new transaction, so a failure
        // anywhere rolls back every saved batch instead of leaving a partial upgrade.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Model ids are matched against the org field, so both perm_userperm and
                // perm_userrole are selected by the models found above.
                QFilter modelfilter = new QFilter("org", "in", userMap.keySet());
                // Users are processed before roles, so in the log all user rows come before all
                // role rows.
                batchUpgradeUser(modelfilter, userSet, addCondition, updateCondition, deleteCondition, logArry);
                batchUpgradeRole(modelfilter, addCondition, updateCondition, deleteCondition, logArry);
                export(logArry, ResManager.loadKDString("重要升级记录请保存.xlsx", "PlatformPermUpgradeService_1", "fi-bcm-business"));
            } catch (Exception ex) {
                // Marks the transaction for rollback before rethrowing, so closing the handle does
                // not commit the batches already saved.
                tx.markRollback();
                throw new KDBizException(ex.toString());
            }
        }
    }

    /**
     * 批量处理角色
     *
     * @param modelFilter    模型过滤条件
     * @param addCondition
     * @param updateCondition
     * @param deleteCondition
     */
    public void batchUpgradeRole(QFilter modelFilter, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, JSONArray logArry) {

        // Only role assignments whose dimension type is the model form are considered, so roles
        // bound to other dimensions stay untouched.
        QFilter modelTypefilter = new QFilter("dimtype", "=", "bcm_model");
        DynamicObjectCollection modelList = QueryServiceHelper.query("perm_userrole", "role.id", new QFilter[]{modelFilter, modelTypefilter});

        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        //去重
        List<String> roleIds = modelList.stream().map(dy -> dy.getString("role.id")).distinct().collect(Collectors.toList());
        // Never zero here, because the empty case returned above; the do-while loop therefore
        // always runs at least once with a non-empty slice.
        int size = roleIds.size();

        int times = 0;
        int last = 0;
        do {
            // Each pass advances last by a full batch or by the remainder, e.g. 4500 ids give the
            // slices [0,2000), [2000,4000) and [4000,4500), and the loop ends once last reaches
            // size.
            last = last + Math.min(size - last, BATCH_UPGRADE_SIZE);
            upgradeRole(roleIds.subList(times * BATCH_UPGRADE_SIZE, last), addCondition, updateCondition, deleteCondition, logArry);
            times++;
        } while (size > last);
    }

    /***
     * 批量升级角色权限
     * @param roleIds 角色id
     * @param addCondition
     * @param updateCondition
     * @param deleteCondition
     */
    private void upgradeRole(List<String> roleIds, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, JSONArray logArry){
        // roleIds holds at most BATCH_UPGRADE_SIZE ids, which keeps each IN filter and load to one
        // batch.
        QFilter roleFilter = new QFilter("roleid", "in", roleIds);
        String selectFields = "id,roleperm.id,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.controlmode";
        //每次更新最多2000个角色
        DynamicObject[] modelRoleList = BusinessDataServiceHelper.load("perm_roleperm", selectFields, new QFilter[]{roleFilter});
        if (Objects.isNull(modelRoleList) || modelRoleList.length == 0) {
            return;
        }
        List<DynamicObject> saveRoleList = new ArrayList<>();

        for (DynamicObject dy : modelRoleList) {
            DynamicObjectCollection rolePermEntry = dy.getDynamicObjectCollection("roleperm");
            // Roles with no permission entries are neither logged nor saved.
            if (rolePermEntry.isEmpty()) {
                continue;
            }
            // Each log row ends up with five cells in this order: type label, record id, updates,
            // deletions and additions; the last three are appended by getTotalMap and
            // getFinalEntryentity.
            JSONArray roleArry = new JSONArray();// 日志
            JSONObject typeObj = getTypeJsonObj(ResManager.loadKDString("角色","PlatformPermUpgradeService_2", "fi-bcm-business"));
            roleArry.add(typeObj);
            JSONObject roleObj = getTypeJsonObj(dy.getString("id"));
            roleArry.add(roleObj);
            // 获取全部的权限
            Set<String> roleAllPerm = getAllPerm(rolePermEntry, "entity.id");
            // 接收追加的权限
            Map<String, Set<String>> totalMap = new HashMap<>();
            // 处理存量 包括 删除和更改 更改包含 修改原始数据和添加权限 新的权限表
            DynamicObjectCollection newRolePermEntry = getTotalMap(rolePermEntry, addCondition, updateCondition, deleteCondition, totalMap, roleAllPerm, roleArry, 2);
            // 最终结果处理
            getFinalEntryentity(totalMap, newRolePermEntry, roleAllPerm, roleArry, 2);
            // The role's entry collection is swapped for the rebuilt one, so dropped rows are gone
            // and appended rows are new when saved.
            dy.set("roleperm", newRolePermEntry);
            saveRoleList.add(dy);
            logArry.add(roleArry);
        }
        if (!saveRoleList.isEmpty()) {
            SaveServiceHelper.save(saveRoleList.toArray(new DynamicObject[0]));
        }
    }


    /***
     * 用户更新权限
     * @param modelFilter
     * @param userSet
     * @param addCondition
     * @param updateCondition
     * @param deleteCondition
     */
    public void batchUpgradeUser(QFilter modelFilter, Set<Long> userSet, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, JSONArray logArry) {
        //获取用户的全部权限。批量替换，分页查询
        DynamicObjectCollection models = QueryServiceHelper.query("perm_userperm", "id,user.id", new QFilter[]{modelFilter});
        if (CollectionUtils.isEmpty(models)) {
            return;
        }

        // Skips users of report type 1 models and removes duplicate record ids so that no record
        // is loaded twice across batches.
        List<String> permIds = models.stream().filter(dy -> !userSet.contains(dy.getLong("user.id")))
                .map(dy -> dy.getString("id")).distinct().collect(Collectors.toList());

        if(CollectionUtils.isEmpty(permIds)){
            return;
        }

        int size = permIds.size();
        // 下标
        int times = 0;
        int last = 0;
        // Same slicing as in batchUpgradeRole, e.g. 2001 ids give the slices [0,2000) and
        // [2000,2001).
        do {
            last = last + Math.min(size - last, BATCH_UPGRADE_SIZE);
            upgradeUser(permIds.subList(times * BATCH_UPGRADE_SIZE, last), addCondition, updateCondition, deleteCondition, logArry);
            times++;
        } while (size > last);
    }


    /***
     * 单批次处理用户升级
     * @param permIds
     * @param addCondition
     * @param updateCondition
     * @param deleteCondition
     */
    private void upgradeUser(List<String> permIds, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, JSONArray logArry) {
        QFilter filter = new QFilter("id", "in", permIds);
        // User entries store the entity under entitytype, whereas role entries use entity; the
        // type argument 1 passed below selects these field names.
        String selectFields = "id,entryentity.id,entryentity.entitytype,entryentity.permitem,entryentity.bizapp,entryentity.controlmode";
        DynamicObject[] permArr = BusinessDataServiceHelper.load("perm_userperm", selectFields, new QFilter[]{filter});
        if (Objects.isNull(permArr) || permArr.length == 0) {
            return;
        }

        List<DynamicObject> saveUserList = new ArrayList<>();
        for (DynamicObject dy : permArr) {
            DynamicObjectCollection userPermEntry = dy.getDynamicObjectCollection("entryentity");
            // Users with no permission entries are neither logged nor saved.
            if (userPermEntry.isEmpty()) {
                continue;
            }
            JSONArray userArry = new JSONArray();// 日志
            JSONObject typeObj = getTypeJsonObj(ResManager.loadKDString("个人", "PlatformPermUpgradeService_3", "fi-bcm-business"));
            userArry.add(typeObj);
            JSONObject userObj = getTypeJsonObj(dy.getString("id"));
            userArry.add(userObj);
            // 获取全部的权限
            Set<String> userAllPerm = getAllPerm(userPermEntry, "entitytype.id");
            // 接收追加的权限
            Map<String, Set<String>> totalMap = new HashMap<>();
            // 处理存量 包括 删除和更改 更改包含 修改原始数据和添加权限 新的权限表
            DynamicObjectCollection newUserPermEntry = getTotalMap(userPermEntry, addCondition, updateCondition, deleteCondition, totalMap, userAllPerm, userArry, 1);
            // 最终结果处理
            getFinalEntryentity(totalMap, newUserPermEntry, userAllPerm, userArry, 1);
            // The saved record receives the rebuilt collection, including rows rewritten in place
            // and rows appended for additions.
            dy.set("entryentity", newUserPermEntry);
            saveUserList.add(dy);
            logArry.add(userArry);
        }
        if (!saveUserList.isEmpty()) {
            SaveServiceHelper.save(saveUserList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Wraps a text as {"value":{"key":text}}, the cell shape also used for the update, delete and
     * add arrays in each log row.
     */
    private JSONObject getTypeJsonObj(String type) {
        JSONObject data = new JSONObject();
        data.put("key", type);
        JSONObject typeObj = new JSONObject();
        typeObj.put("value", data);
        return typeObj;
    }

    /**
     * Builds keys as bizapp###entity###permitem for each entry, so the same entity and item under
     * two apps count as two different permissions.
     */
    private Set<String> getAllPerm(DynamicObjectCollection rolePermEntry, String entityKey) {
        Set<String> roleAllPerm = new HashSet<>();
        for (DynamicObject dynamicObject : rolePermEntry) {
            String entity = dynamicObject.getString(entityKey);
            String permitem = dynamicObject.getString("permitem.id");
            String bizappId = dynamicObject.getString("bizapp.id");
            String key = bizappId + SYMBOL + entity + SYMBOL + permitem;
            roleAllPerm.add(key);
        }
        return roleAllPerm;
    }

    /**
     * type 2 means role entries, which use the entity field and get no control mode; type 1 means
     * user entries, which use entitytype and get controlmode "10".
     */
    private void getFinalEntryentity(Map<String, Set<String>> finalMap, DynamicObjectCollection newUserPermEntry, Set<String> userAllPerm, JSONArray userArry, int type) {
        String entitytype = "entitytype";
        if (type == 2) { // 角色
            entitytype = "entity";
        }
        JSONArray addArr = new JSONArray(); //新增数组
        JSONObject addkey = new JSONObject();
        addkey.put("key", addArr);
        JSONObject addValue = new JSONObject();
        addValue.put("value", addkey);
        // The add cell goes into the log row before it is filled, so rows added below show up in
        // the log through the shared array.
        userArry.add(addValue);

        for (Map.Entry<String, Set<String>> entry : finalMap.entrySet()) {
            Set<String> pitems = entry.getValue();
            String key = entry.getKey();
            // Keys in finalMap are bizapp###entity, as built by setTotalMap, so part 0 is the app
            // and part 1 is the entity.
            String bizapp = key.split(SYMBOL)[0];
            String entitytypeId = key.split(SYMBOL)[1];
            Set<String> newPitems = new HashSet<>();
            for (String item : pitems) {
                String itemKey = key + SYMBOL + item;
                // Set.add returns false when the key is already held, whether from an existing or
                // rewritten entry or from an earlier addition in this loop, so each permission is
                // appended once.
                if (userAllPerm.add(itemKey)) {
                    newPitems.add(item);
                }
            }
            for (String permitemId : newPitems) {
                DynamicObject newRow = new DynamicObject(newUserPermEntry.getDynamicObjectType());
                newRow.set(entitytype, entitytypeId);
                newRow.set("permitem", permitemId);
                if (type == 1) { // 用户
                    // Only user rows get an explicit control mode; role rows are appended without
                    // one.
                    newRow.set("controlmode", "10");
                }
                newRow.set("bizapp", bizapp);
                newUserPermEntry.add(newRow);
                // Logs the full bizapp###entity###permitem key of each appended row.
                addArr.add(key + SYMBOL + permitemId);
            }
        }
    }


    /**
     * Merges totalMap into finalMap by union; for keys that are new to finalMap it copies the set,
     * so later merges into finalMap do not change totalMap's sets.
     */
    private void getFinalMap(Map<String, Set<String>> finalMap, Map<String, Set<String>> totalMap) {
        for (Map.Entry<String, Set<String>> entry : totalMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            if (finalMap.containsKey(key)) {
                finalMap.get(key).addAll(value);
            } else {
                Set<String> tempSet = new HashSet<>();
                tempSet.addAll(value);
                finalMap.put(key, tempSet);
            }
        }
    }

    /**
     * Rebuilds the entry list row by row and fills totalMap with the additions triggered by the
     * existing rows. It updates userAllPerm so that it reflects the rows that are kept, and it
     * appends the update and delete cells to the log row.
     */
    private DynamicObjectCollection getTotalMap(DynamicObjectCollection userPermEntry, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, Map<String, Set<String>> totalMap, Set<String> userAllPerm, JSONArray userArry, int type) {
        // A new collection of the same entry type, so rows are kept by copying them over and
        // dropped by not adding them.
        DynamicObjectCollection newUserPermEntry = new DynamicObjectCollection(userPermEntry.getDynamicObjectType(), null);

        JSONArray updateArr = new JSONArray(); //更新数组
        JSONObject updatekey = new JSONObject();
        updatekey.put("key", updateArr);
        JSONObject updateValue = new JSONObject();
        updateValue.put("value", updatekey);
        userArry.add(updateValue);

        JSONArray deleteArr = new JSONArray(); //删除数组
        JSONObject deletekey = new JSONObject();
        deletekey.put("key", deleteArr);
        JSONObject deleteValue = new JSONObject();
        deleteValue.put("value", deletekey);
        userArry.add(deleteValue);
        String entitytypeId = "entitytype.id";
        String entitytype = "entitytype";
        if (type == 2) { // 角色
            entitytypeId = "entity.id";
            entitytype = "entity";
        }

        for (DynamicObject dynamicObject : userPermEntry) {
            String rewrittenKey = null;
            String entity = dynamicObject.getString(entitytypeId);
            String permitem = dynamicObject.getString("permitem.id");
            String bizappId = dynamicObject.getString("bizapp.id");
            // key = 实体id###权限项id, bizappId是应用id
            String key = entity + SYMBOL + permitem;
            // 新增权限 添加字段Map
            if (addCondition.containsKey(key)) {
                // The conditional-add check runs before the rename and delete rules and uses the
                // original key, so a row that is later renamed or deleted still triggers its
                // additions.
                setTotalMap(totalMap, bizappId, addCondition.get(key));
            }
            // 更新权限
            if (updateCondition.containsKey(key)) {
                // The old key is released first, so a later check or addition can treat this
                // permission as no longer held.
                userAllPerm.remove(bizappId + SYMBOL + key);
                // 修改后的如果在原有权限存在，原有权限将被删除掉
                String newPerim = updateCondition.get(key);

                // When the renamed permission is already held under the same app, this row is
                // dropped and logged as a deletion rather than becoming a duplicate, e.g. renaming
                // E1###P1 to E2###P2 while A###E2###P2 already exists.
                if (userAllPerm.contains(bizappId + SYMBOL + newPerim)) {
                    JSONObject deleteObj = new JSONObject();
                    deleteObj.put("entitytypeId", dynamicObject.getString(entitytypeId));
                    deleteObj.put("permitemId", dynamicObject.getString("permitem.id"));
                    deleteObj.put("controlmode", dynamicObject.getString("controlmode"));
                    deleteObj.put("bizappId", dynamicObject.getString("bizapp.id"));
                    deleteArr.add(deleteObj);
                    // Skips the delete check and the copy below, so the row is left out of the new
                    // collection.
                    continue;
                } else {
                    // 修改原始数据
                    String[] newPerimArr = newPerim.split(SYMBOL);
                    dynamicObject.set(entitytype, newPerimArr[0]);
                    dynamicObject.set("permitem", newPerimArr[1]);
                    // The key of the new permission is recorded here but added to userAllPerm only
                    // if the delete rule below does not drop the row.
                    rewrittenKey = bizappId + SYMBOL + newPerim;
                    JSONObject updateObj = new JSONObject();
                    updateObj.put("pre", key);
                    updateObj.put("post", newPerim);
                    updateObj.put("bizappId", dynamicObject.getString("bizapp.id"));
                    updateArr.add(updateObj);
                }
            }
            // Tested with the original key, so a row that is both renamed and listed for deletion
            // is logged in both arrays and then dropped.
            if (deleteCondition.contains(key)) {
                userAllPerm.remove(bizappId + SYMBOL + key);
                JSONObject deleteObj = new JSONObject();
                deleteObj.put("entitytypeId", dynamicObject.getString(entitytypeId));
                deleteObj.put("permitemId", dynamicObject.getString("permitem.id"));
                deleteObj.put("controlmode", dynamicObject.getString("controlmode"));
                deleteObj.put("bizappId", dynamicObject.getString("bizapp.id"));
                deleteArr.add(deleteObj);
            } else {
                if (rewrittenKey != null) {
                    // The rewritten row is kept, so its new key is now held.
                    userAllPerm.add(rewrittenKey);
                }
                // The same row object is moved into the new collection, carrying any in-place
                // rewrite of entity and permission item.
                newUserPermEntry.add(dynamicObject);
            }
        }
        return newUserPermEntry;
    }

    // 增加权限 entity
    private void setTotalMap(Map<String, Set<String>> totalMap, String bizappId, Map<String, Set<String>> addMap) {
        // Keys the additions by the triggering row's app plus target entity, e.g. app A and entity
        // E3 give "A###E3", so the additions inherit the app of the row that matched.
        for (Map.Entry<String, Set<String>> entry : addMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            String appKey = bizappId + SYMBOL + key;
            if (totalMap.containsKey(appKey)) {
                totalMap.get(appKey).addAll(value);
            } else {
                Set<String> newValue = new HashSet<>();
                // Copies the config set instead of storing it, because later addAll calls on this
                // entry would otherwise change the addCondition rules shared by all records.
                newValue.addAll(value);
                totalMap.put(appKey, newValue);
            }
        }
    }

    /**
     * 解析权限项配置csv数据
     *
     * @param addAnyhow       无条件自动有权 key 实体, 值 权限项
     * @param addCondition    按条件新增权限项 key 条件, 值 实体到权限项的映射
     * @param updateCondition 修改权限项 key 修改前, 值 修改后（实体###权限项）
     * @param deleteCondition 删除
     */
    private void getPermItem(Map<String, Set<String>> addAnyhow, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition) {
        // Uses the zh_CN text of each label, so the CSV action column is matched against the
        // Chinese words whatever the current locale is.
        String havePerm = ResManager.getLocaleString("自动有权","PlatformPermUpgradeService_4", "fi-bcm-business").getLocaleValue_zh_CN();
        String noCondition = ResManager.getLocaleString("无条件","PlatformPermUpgradeService_5",  "fi-bcm-business").getLocaleValue_zh_CN();
        String modify = ResManager.getLocaleString("修改","PlatformPermUpgradeService_6",  "fi-bcm-business").getLocaleValue_zh_CN();
        String delete = ResManager.getLocaleString("删除","PlatformPermUpgradeService_7",  "fi-bcm-business").getLocaleValue_zh_CN();

        // The rule file is read from the classpath, and any failure to open or read it is wrapped
        // by the catch below.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("bcm/permitemlist_930PlatPerm_0908.csv");
             BufferedReader br = new BufferedReader(new InputStreamReader(in))) {

            String DELIMITER = ",";
            String line;

            // Discards the header row before the data loop.
            line = br.readLine(); // 读取第一行表头
            int rowNum = 1;

            while ((line = br.readLine()) != null) {
                // String.split drops trailing empty fields, so a row whose reference column is
                // empty can come back with fewer than five columns and be skipped by the check
                // below.
                String[] columns = line.split(DELIMITER);

                // Column 2 is not read; columns 0, 1, 3 and 4 hold the entity, permission item,
                // action and reference.
                if (columns.length < 5) {
                    continue;
                }

                String entity = columns[0];
                String permitem = columns[1];
                String handType = columns[3];
                String handReference = columns[4];
                if (StringUtils.isEmpty(handType)) {
                    continue;
                }
                // startsWith allows extra text after the action word in the cell.
                if (handType.startsWith(havePerm)) {
                    if (StringUtils.isEmpty(handReference)) {
                        throw new KDBizException(rowNum + "line is not standard");
                    }
                    // Unconditional grants go into addAnyhow, keyed by entity; every other
                    // reference is a condition in entity###permitem form that keys addCondition.
                    if (noCondition.equals(handReference)) {
                        // 无条件，直接加入权限项列表
                        Set<String> addAnyhowSet = addAnyhow.get(entity);
                        if (addAnyhowSet == null) {
                            addAnyhowSet = new HashSet<>();
                            addAnyhow.put(entity, addAnyhowSet);
                        }
                        addAnyhowSet.add(permitem);
                    } else {
                        // 有条件，条件须为 实体###权限项 格式
                        if (!handReference.contains(SYMBOL)) {
                            // rowNum counts only data rows that were fully processed, so after
                            // skipped rows it can differ from the row's position in the file.
                            throw new KDBizException(rowNum + "line is not standard");
                        }
                        Map<String, Set<String>> addConditionMap = addCondition.get(handReference);
                        if (addConditionMap == null) {
                            addConditionMap = new HashMap<>();
                            addCondition.put(handReference, addConditionMap);
                        }
                        Set<String> addConditionSet = addConditionMap.get(entity);
                        if (addConditionSet == null) {
                            addConditionSet = new HashSet<>();
                            addConditionMap.put(entity, addConditionSet);
                        }
                        addConditionSet.add(permitem);
                    }

                } else if (handType.startsWith(modify)) {
                    // 拼接后加入到更新权限项列表
                    updateCondition.put(handReference, entity + SYMBOL + permitem);
                } else if (handType.startsWith(delete)) {
                    // 拼接后加入到删除权限项列表
                    deleteCondition.add(entity + SYMBOL + permitem);
                }
                // Incremented only at the end of a processed row; rows skipped by either continue
                // do not advance it.
                rowNum++;
            }
        } catch (Exception ex) {
            // Also wraps the KDBizException thrown above, so the row-format error reaches the
            // caller inside this exception's message text.
            throw new KDBizException(ThrowableHelper.toString(ex));
        }
    }

    /**
     * Turns a missing cell into an empty string and otherwise reads the cell as text.
     */
    private String getCellValue(XSSFCell cell) {
        if (cell == null) {
            return "";
        }
        // 根据单元格的类型来获取数据，这里假设都是字符串类型
        return cell.getStringCellValue();
    }


    public void export(JSONArray data, String fileName) throws IOException {
        // Keeps up to 500000 rows in memory before flushing to temporary files, which are
        // compressed to save disk space.
        SXSSFWorkbook wb = new SXSSFWorkbook(500000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        int rowIndex = 0; // 追踪实际写入的行号
        for (int i = 0; i < data.size(); i++) {
            JSONArray titles = data.getJSONArray(i);
            // getJSONArray returns null for null elements, so those are skipped and rowIndex
            // advances only for rows written, leaving no blank lines.
            if (titles != null) {
                ExportWriter.writeLine(wb, sheet, styles, titles, rowIndex);
                rowIndex++; // 有内容时，增加行号
            }
        }
        // The location returned by ExportUtil replaces the "not started" text and is later passed
        // to saveExcuteStatus.
        fileAddr = ExportUtil.writeFile(wb, fileName);
    }

    @Override
    void saveData() {
        // The whole upgrade, including reading the rules, runs in this save step.
        upgrade();
    }

    /**
     * No preparation is done here, because upgrade loads the rules and the records itself.
     */
    @Override
    protected void readyUpgradeData() {
    }

    @Override
    public boolean doExcuteUpgrade() {
        // 执行父类升级,
        boolean isSuccess = super.doExcuteUpgrade();
        // Only a successful run records the status together with fileAddr, which is the exported
        // log location once export has run.
        if (isSuccess) {
            super.saveExcuteStatus(ExcuteEnum.SUCESS, fileAddr);
        }
        return isSuccess;
    }

}
