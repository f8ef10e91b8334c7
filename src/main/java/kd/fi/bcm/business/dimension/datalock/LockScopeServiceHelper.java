/*
 * Keeps the lock-scope rows in "bcm_lockscope" and their organisation rows in "bcm_lockscopeorg"
 * in step with the lock ranges that OlapServiceHelper holds in the multidimensional store.
 * Submitting and sending back a stage (mergeCommit, mergeBack) add or remove organisations per
 * currency under a distributed lock. Archiving swaps a period's per-stage ranges for one catch-all
 * range, and anti-archiving reverses it. The member-deletion hooks prune ranges when
 * organisations, lock-dimension members, or scenario, year, period or currency members are
 * removed. Where a method writes both the database and the store, the database work comes first
 * and the store calls last in one transaction, so a thrown store error marks the database work for
 * rollback.
 */
package kd.fi.bcm.business.dimension.datalock;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 多维度库OLAP锁定相关操作
 * 索引：
 * 1、addOrgToLockScope 新增组织to已经锁定的范围
 * 2、removeOrgToLockScope
 * 3、removeDimMember
 *
 */
public class LockScopeServiceHelper {

    /**
     * Shared logger; the error paths below log here before they throw or return early.
     */
    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, LockScopeServiceHelper.class);

    /**
     * 组合名称的最大长度
     */
    public static final int MAX_SCOPE_NAME_LENGTH = 49;

    /**
     * 查询当前情景年期下的锁定的数据。
     *
     * @param modelId  体系
     * @param sceneNum 情景
     * @param yearNums  年
     * @param periodNums  期间
     * @param currencyNums 币种
     * @return
     */
    public static LockScope queryLockScope(long modelId, String sceneNum, Set<String> yearNums, Set<String> periodNums, Set<String> currencyNums) {
        // The result is cached per thread under a key that joins the model id, the scene and the
        // sets' toString forms. A repeat call in the same thread with equal arguments returns the
        // same LockScope without querying. The key is built before the loader runs, so the blank
        // currency the loader adds is not part of it.
        return (LockScope) ThreadCache.get("QUERY_LOCK_SCOPE" + modelId + sceneNum + yearNums + periodNums + currencyNums, () -> {
            LockScope lockScope = new LockScope();
            Long lockDim = DataLockHelper.getLockDim(modelId);
            // A model with no lock dimension (null or 0) gets an empty LockScope marked as not
            // locking, and no table is read.
            if (lockDim == null || lockDim == 0) {
                lockScope.setDataLock(false);
                return lockScope;
            }
            // 查询 已记录的范围（归档，和非归档的）
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("scene", "=", sceneNum);
            qf.add("year", "in", yearNums);
            qf.add("period", "in", periodNums);
            // 币种过滤 币种是可选的
            if (!CollectionUtils.isEmpty(currencyNums)) {
                // Adds a single-space entry so the currency in-filter also matches rows whose
                // currency is stored as one space. This changes the caller's set in place. When
                // currencyNums is empty, no currency filter is applied at all.
                currencyNums.add(" ");
                qf.add("currency", "in", currencyNums);
            }
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,currency,stage.name,scheme.name,lockdim,type", qf.toArray());
            // With no rows, the LockScope keeps its default state and initData is not called.
            if (CollectionUtils.isEmpty(doc)) {
                return lockScope;
            }
            // 查询出来的锁定范围，按归档和非归档进行分组。
            Set<String> archRecords = new HashSet<>(16);
            List<DynamicObject> archDynList = new ArrayList<>(16);
            doc.stream()
                    .filter(e -> LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type")))
                    .forEach(e -> {
                        archRecords.add(getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null));
                        archDynList.add(e);
                    });
            Set<Long> antiArchScopeIds = new HashSet<>(16);
            List<DynamicObject> antiArchDynList = new ArrayList<>(16);
            // Keeps only the rows whose scene, year and period have no archive row. For example,
            // an archive key "S1_FY1_P1" excludes every stage row of S1/FY1/P1, including the
            // archive row itself, while rows of S1/FY1/P2 pass.
            doc.stream()
                    .filter(e -> !archRecords.contains(getCombineKey(e.getString("scene"),
                            e.getString("year"), e.getString("period"), null)))
                    .forEach(e -> {
                        antiArchScopeIds.add(e.getLong("id"));
                        antiArchDynList.add(e);
                    });
            // Organisation rows are read only for the active scopes. Archived periods are handed
            // to initData without per-organisation detail.
            DynamicObjectCollection orgDoc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org",
                    new QFilter[]{new QFilter("lockscope.id", "in", antiArchScopeIds)});
            // initData receives the archive rows, the active scope rows and the organisation rows
            // of those active scopes.
            lockScope.initData(archDynList, antiArchDynList, orgDoc);
            return lockScope;
        });
    }

    /**
     * 智能合并提交，进行分阶段锁定
     *  @param modelId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param stageId
     * @param currencyOrgs 当前提交的范围 p1:币种 p2:组织编码
     */
    public static void mergeCommit(long modelId, long sceneId, long yearId, long periodId, long stageId, List<Pair<String, String>> currencyOrgs) {
        // 提交的数据为空
        if (CollectionUtils.isEmpty(currencyOrgs)) {
            // An empty submission takes no lock, runs no query and writes nothing.
            return;
        }
        // 查询方案，成员，如果查询不到，则不往下走
        Pair<Long, Set<String>> schemeLockMember = DataLockHelper.getStageSetting(modelId, sceneId, yearId, periodId, stageId);
        // A missing scheme id (null or 0) or an empty lock-member set is logged and ends the call
        // without an exception, so nothing is locked for this submission.
        if (schemeLockMember == null || schemeLockMember.p1 == null || schemeLockMember.p1 == 0 || CollectionUtils.isEmpty(schemeLockMember.p2)) {
            logger.error(String.format("%s_%s_%s_%s_%s，没有找到锁定的方案或者成员", modelId, sceneId, yearId, periodId, stageId));
            return;
        }
        // 获取编号，比id好用一点
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Ids are turned into member numbers because scope rows, scope names, lock keys and store
        // ranges are all keyed by numbers.
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, sceneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        // 判断是不是已经归档了。如果已归档的话，不能进行智能合并
        if (isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前情景财年期间%1$s_%2$s_%3$s的分阶段锁定已归档，不允许提交智能合并，请反归档后再操作。", "LockScopeServiceHelper_7", "fi-bcm-business"), sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()));
        }
        long schemeId = schemeLockMember.p1;
        Set<String> lockMembers = schemeLockMember.p2;
        // The same lock-member set is used twice: stored on each scope row as JSON in lockdim, and
        // sent to the store as an array.
        String lockDimMembers = SerializationUtils.toJsonString(lockMembers);
        String[] lockMembersArray = lockMembers.toArray(new String[0]);
        // 获取锁定维度
        String lockDimension = getLockDimNumber(modelId);

        // Groups the submitted pairs by currency and drops duplicate organisations. For example,
        // [(CNY,A),(CNY,B),(CNY,A),(USD,A)] gives {CNY:[A,B], USD:[A]}.
        Map<String, Set<String>> currencyOrgMap = new HashMap<>(16);
        for (Pair<String, String> item : currencyOrgs) {
            currencyOrgMap.computeIfAbsent(item.p1, k -> new HashSet<>(16)).add(item.p2);
        }
        // 分阶段锁定，对币种+分阶段加锁
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.LockScopeLocker);
        // 加锁
        currencyOrgMap.keySet().stream()
                .map(item -> getLockKey(modelNum, sceneNode, yearNode, periodNode, stageId, item))
                .forEach(lockKey -> locker.addPreparedLockKey(lockKey, ResManager.loadKDString("提交分阶段锁定", "LockScopeServiceHelper_1", "fi-bcm-business")));
        // One distributed lock key is prepared per currency, built by getLockKey from model,
        // scene, year, period, currency and stage. This keeps submits and send-backs of the same
        // stage and currency from overlapping. The keys are requested together, and the finally
        // block calls batchRelease whatever happens.
        try {
            Map<String, Boolean> lockRes = locker.batchRequest();
            for (Map.Entry<String, Boolean> kv : lockRes.entrySet()) {
                // Any key not granted aborts the whole call. The business exception thrown here is
                // caught by the outer catch and rewrapped, and batchRelease still runs in the
                // finally block.
                if (!kv.getValue()) {
                    logger.error("获取分布式锁失败，lockKey=" + kv.getKey());
                    throw new KDBizException(ResManager.loadKDString("获取分布式锁失败，请稍后重试。", "LockScopeServiceHelper_10", "fi-bcm-business"));
                }
            }
            List<DynamicObject> insertDoc = new ArrayList<>(16);
            List<DynamicObject> updateDoc = new ArrayList<>(16);
            // 存储对应的组织操作数据。其中p1:lockScope的 dyn p2:组织的编码 p3:true新增，false，修改
            List<Tuple<DynamicObject, Set<String>, Boolean>> orgRecs = new ArrayList<>(16);
            // 根据年期阶段币种获取所有数据
            DynamicObject[] lockScopeDoc = getLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, currencyOrgMap.keySet());
            // 用编码做 key
            Map<String, DynamicObject> dbRecMap = new HashMap<>(16);
            // 存储lockScopeIds
            Set<Long> lockScopeIds = new HashSet<>(16);
            Arrays.stream(lockScopeDoc).forEach(e -> {
                dbRecMap.put(getUniqueKey(sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, e.getString("currency")), e);
                // 注意：在这里获取到lockScopeIds
                lockScopeIds.add(e.getLong("id"));
            });
            // 组织DB数据
            Map<Long, Set<String>> lockOrgMap = getLockOrgNums(lockScopeIds);
            // Each submitted currency either updates its existing row, with scheme and lock
            // members refreshed from the current stage setting, or becomes a new NORMAL row. The
            // Tuple's third value records which case applies, so the store later gets a create or
            // an update for that scope.
            for (Map.Entry<String, Set<String>> kv : currencyOrgMap.entrySet()) {
                // 找出需要更新的
                String olapScopeName = getUniqueKey(sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, kv.getKey());
                DynamicObject dyn = dbRecMap.get(olapScopeName);
                // 如果不存在，则新增，否则更新
                if (dyn != null) {
                    // 存在
                    updateDoc.add(dyn);
                    dyn.set("scheme", schemeId);
                    dyn.set("lockdim", lockDimMembers);
                    orgRecs.add(Tuple.create(dyn, kv.getValue(), false));
                } else {
                    DynamicObject newDyn = createLockScopeDyn(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, kv.getKey(), schemeId, lockDimMembers, LockScopeTypeEnum.NORMAL);
                    insertDoc.add(newDyn);
                    orgRecs.add(Tuple.create(newDyn, kv.getValue(), true));
                }
            }

            // The store's current range count plus the number of new ranges must not exceed the
            // model's lockDataSize parameter. For example, with a limit of 100, 98 existing ranges
            // and 3 new currencies, 98 + 3 = 101 > 100, so the submit is refused. Updates of
            // existing rows do not count toward the limit.
            Long maxCount = ParamSettingServiceHelper.getInt(modelId, "lockDataSize");
            if (getOlapLockSize(modelNum) + insertDoc.size() > maxCount) {
                throw new KDBizException(String.format(ResManager.loadKDString("多维库锁定记录已满%s条，请先操作期间归档后再提交组织流程。", "LockScopeServiceHelper_11", "fi-bcm-business"), maxCount));
            }
            // 持久化到数据库：注意，与OLAP交互的地方删除需要放在事务最后。
            try (TXHandle tx = TX.required()) {
                try {
                    // Scope rows are written before the organisation rows that point to them
                    // through item.p1's id. The store calls come last, so a failure there rolls
                    // the database writes back.
                    SaveServiceHelper.update(updateDoc.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(insertDoc.toArray(new DynamicObject[0]));
                    List<DynamicObject> orgDoc = new ArrayList<>(16);
                    // 索引：lockScopeName lockDimmap
                    Map<String, Map<String, String[]>> insertLockDimScopes = new HashMap<>(16);
                    Map<String, Map<String, String[]>> updateLockDimScopes = new HashMap<>(16);
                    for (Tuple<DynamicObject, Set<String>, Boolean> item : orgRecs) {
                        for (String orgNum : item.p2) {
                            // One new organisation row is created for each submitted organisation,
                            // for new and existing scopes alike.
                            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_lockscopeorg");
                            newDyn.set("model", modelId);
                            newDyn.set("lockscope", item.p1.getLong("id"));
                            newDyn.set("org", orgNum);
                            orgDoc.add(newDyn);
                        }
                        String olapScopeName = item.p1.getString("scopename");
                        // New scopes get a range of only the submitted organisations. Existing
                        // scopes get the union of the stored and submitted organisations, so the
                        // updated range covers both. In both cases createLockDimScope expands each
                        // organisation into its parent_child entries.
                        if (item.p3) {
                            // 新增，p2：当前的范围
                            Map<String, String[]> lockDimMap = createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), item.p1.getString("currency"), item.p2, lockDimension, lockMembersArray);
                            insertLockDimScopes.put(olapScopeName, lockDimMap);
                        } else {
                            // 已存在的组织，拼接上本次新增组织进行修改
                            Set<String> orgNumSet = lockOrgMap.getOrDefault(item.p1.getLong("id"), new HashSet<>(1));
                            orgNumSet.addAll(item.p2);
                            Map<String, String[]> lockDimMap = createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), item.p1.getString("currency"), orgNumSet, lockDimension, lockMembersArray);
                            updateLockDimScopes.put(olapScopeName, lockDimMap);
                        }
                    }
                    SaveServiceHelper.save(orgDoc.toArray(new DynamicObject[0]));
                    if (!CollectionUtils.isEmpty(insertLockDimScopes)) {
                        // 注意： 可能会出现数据不一致的问题，但是数据库可保证要么都成功，要么都失败，且可以完整的运行当前链路，无报错。
                        OlapServiceHelper.createLockDataScope(modelNum, insertLockDimScopes);
                    }
                    if (!CollectionUtils.isEmpty(updateLockDimScopes)) {
                        // 注意： 可能会出现数据不一致的问题，但是数据库可保证要么都成功，要么都失败，且可以完整的运行当前链路，无报错。
                        OlapServiceHelper.updateLockDataScope(modelNum, updateLockDimScopes);
                    }
                } catch (Throwable t) {
                    // Any failure in the transaction, including one from a store call, marks a
                    // rollback and is replaced by a generic business error. The original cause is
                    // kept only in the log.
                    tx.markRollback();
                    logger.error(String.format("%s_%s_%s_%s，操作分阶段锁定范围出错。", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                    throw new KDBizException(ResManager.loadKDString("分阶段锁定失败，请联系管理员。", "LockScopeServiceHelper_6", "fi-bcm-business"));
                }
            }

        } catch (Exception e) {
            // The outer catch rewraps every exception, including the business errors thrown above,
            // into a new KDBizException that carries only the message.
            logger.error(e);
            throw new KDBizException(e.getMessage());
        } finally {
            // Runs on success, on a lock failure, on the size check and on a transaction error.
            locker.batchRelease();
        }
    }

    /**
     * 查询多维度库里实际的范围大小
     *
     * @param modelNum
     * @return
     */
    private static int getOlapLockSize(String modelNum) {
        // The store returns its range names as a JSON set, and the number of names is the current
        // size. If parsing fails, the error is logged and 0 is returned, so the limit check in
        // mergeCommit then counts only the new ranges.
        String setString = OlapServiceHelper.queryLockScope(modelNum);
        int size = 0;
        try {
            Set<String> allScopeNames = SerializationUtils.fromJsonString(setString, Set.class);
            size = allScopeNames.size();
        } catch (Exception e) {
            logger.error("Serialize.formJsonString error, setString=" + setString, e);
        }
        return size;
    }

    /**
     * 获取锁定维度
     *
     * @param modelId
     * @return
     */
    public static String getLockDimNumber(long modelId) {
        // Unlike getLockDimNumber_HasEmpty and isExistLockDim, a missing lock dimension (null or
        // 0) throws here. Every store range built in this class names this dimension.
        Long lockDim = DataLockHelper.getLockDim(modelId);
        if (lockDim == null || lockDim == 0) {
            logger.error(String.format("体系：%s，没有找到锁定维度，请检查维度配置。", modelId));
            throw new KDBizException(ResManager.loadKDString("没有找到锁定维度，请检查维度配置。", "LockScopeServiceHelper_3", "fi-bcm-business"));
        }
        return MemberReader.getDimensionNumById(lockDim);
    }

    /**
     * 获取锁定维度，可以为空
     * @param modelId
     * @return
     */
    public static String getLockDimNumber_HasEmpty(long modelId) {
        // Same test as getLockDimNumber, but it returns an empty string instead of throwing.
        Long lockDim = DataLockHelper.getLockDim(modelId);
        if (lockDim == null || lockDim == 0) {
            return "";
        }
        return MemberReader.getDimensionNumById(lockDim);
    }

    /**
     * 判断是否存在锁定维度
     *
     * @param modelId
     * @return
     */
    public static boolean isExistLockDim(long modelId) {
        // Uses the same null-or-0 test as queryLockScope. A false result makes the member-deletion
        // hooks below return without doing anything.
        Long lockDim = DataLockHelper.getLockDim(modelId);
        if (lockDim == null || lockDim == 0) {
            return false;
        }
        return true;
    }

    /**
     * 智能合并打回
     *
     * @param modelId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param stageId
     * @param currencyOrgs p1:币种 p2:组织编码
     */
    public static void mergeBack(long modelId, long sceneId, long yearId, long periodId, long stageId, List<Pair<String, String>> currencyOrgs) {
        // 打回的数据为空
        if (CollectionUtils.isEmpty(currencyOrgs)) {
            return;
        }
        // 查询方案，成员，如果查询不到，则不往下走
        Pair<Long, Set<String>> schemeLockMember = DataLockHelper.getStageSetting(modelId, sceneId, yearId, periodId, stageId);
        // Mirrors mergeCommit's guards. Empty input or a missing scheme or members returns
        // quietly, and an archived period throws, all before any lock is taken.
        if (schemeLockMember == null || schemeLockMember.p1 == null || schemeLockMember.p1 == 0 || CollectionUtils.isEmpty(schemeLockMember.p2)) {
            logger.error(String.format("%s_%s_%s_%s_%s，没有找到锁定的方案或者成员", modelId, sceneId, yearId, periodId, stageId));
            return;
        }
        // 获取编号，比id好用一点
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, sceneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        // 判断是不是已经归档了。如果已归档的话，不能打回智能合并
        if (isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前情景财年期间%1$s_%2$s_%3$s的分阶段锁定已归档，不允许打回智能合并，请反归档后再操作。", "LockScopeServiceHelper_8", "fi-bcm-business"), sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()));
        }
        long schemeId = schemeLockMember.p1;
        Set<String> lockMembers = schemeLockMember.p2;
        String lockDimMembers = SerializationUtils.toJsonString(lockMembers);
        String[] lockMembersArray = lockMembers.toArray(new String[0]);
        // 获取锁定维度
        String lockDimension = getLockDimNumber(modelId);

        Map<String, Set<String>> currencyOrgMap = new HashMap<>(16);
        for (Pair<String, String> item : currencyOrgs) {
            currencyOrgMap.computeIfAbsent(item.p1, k -> new HashSet<>(16)).add(item.p2);
        }
        // 分阶段锁定，对币种+分阶段加锁
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.LockScopeLocker);
        // 加锁
        currencyOrgMap.keySet().stream()
                .map(item -> getLockKey(modelNum, sceneNode, yearNode, periodNode, stageId, item))
                .forEach(lockKey -> locker.addPreparedLockKey(lockKey, ResManager.loadKDString("打回分阶段锁定", "LockScopeServiceHelper_2", "fi-bcm-business")));
        // Uses the same per-currency lock keys as mergeCommit, so a send-back and a submit of the
        // same stage and currency cannot run at the same time.
        try {
            Map<String, Boolean> lockRes = locker.batchRequest();
            for (Map.Entry<String, Boolean> kv : lockRes.entrySet()) {
                if (!kv.getValue()) {
                    logger.error("获取分布式锁失败，lockKey=" + kv.getKey());
                    throw new KDBizException(ResManager.loadKDString("获取分布式锁失败，请稍后重试。", "LockScopeServiceHelper_10", "fi-bcm-business"));
                }
            }
            // 根据年期阶段币种获取所有数据
            DynamicObject[] lockScopeDoc = getLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, currencyOrgMap.keySet());
            // With no stored rows, there is nothing to send back. The method returns, and the
            // finally block still releases the keys.
            if (lockScopeDoc == null || lockScopeDoc.length == 0) {
                logger.error(String.format("%s_%s_%s_%s_%s，没有找到锁定记录。", modelId, sceneId, yearId, periodId, stageId));
                return;
            }
            Set<Long> lockScopeIds = Arrays.stream(lockScopeDoc).map(e -> e.getLong("id")).collect(Collectors.toSet());
            // 组织DB数据
            Map<Long, Set<DynamicObject>> lockOrgMap = getLockOrgs(lockScopeIds);
            List<DynamicObject> updateDoc = new ArrayList<>(16);
            Set<Long> needToDelScope = new HashSet<>(16);
            Set<Long> needToDelOrg = new HashSet<>(16);
            Set<String> dropScopeNames = new HashSet<>(16);
            // 索引：lockScopeName lockDimmap
            Map<String, Map<String, String[]>> lockScopeMap = new HashMap<>(16);
            // For each stored scope, the organisations sent back for its currency are removed. A
            // scope left without organisations is deleted and its range dropped; otherwise its
            // range is rebuilt from the rest. For example, orgs {A,B,C} with {B} sent back delete
            // row B and rebuild the range for {A,C}. With {A,B,C} sent back, the whole scope goes.
            for (DynamicObject dyn : lockScopeDoc) {
                // 查询出传入的需要删除的组织编码
                Set<String> delOrgs = currencyOrgMap.get(dyn.getString("currency"));
                if (!CollectionUtils.isEmpty(delOrgs)) {
                    Set<DynamicObject> dbOrgs = lockOrgMap.get(dyn.getLong("id"));
                    // A scope that has no organisation rows at all is dropped outright, without
                    // looking at which organisations were sent back.
                    if (CollectionUtils.isEmpty(dbOrgs)) {
                        // 数据库没有组织数据，则删除 dyn
                        dropScopeNames.add(dyn.getString("scopename"));
                        needToDelScope.add(dyn.getLong("id"));
                    } else {
                        Iterator<DynamicObject> it = dbOrgs.iterator();
                        for (; it.hasNext(); ) {
                            DynamicObject orgDyn = it.next();
                            if (delOrgs.contains(orgDyn.getString("org"))) {
                                needToDelOrg.add(orgDyn.getLong("id"));
                                it.remove();
                            }
                        }
                        // 移除后判断剩余组织是否为空。如果为空加入删除列表
                        if (CollectionUtils.isEmpty(dbOrgs)) {
                            dropScopeNames.add(dyn.getString("scopename"));
                            needToDelScope.add(dyn.getLong("id"));
                        } else {
                            // 否则需要更新 scope 和 维度数据
                            dyn.set("scheme", schemeId);
                            dyn.set("lockdim", lockDimMembers);
                            updateDoc.add(dyn);
                            // The remaining organisation numbers go to createLockDimScope, which
                            // expands them into parent and parent_child entries before the range
                            // update is sent.
                            lockScopeMap.put(dyn.getString("scopename"), createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), dyn.getString("currency"), dbOrgs.stream().map(e -> e.getString("org")).collect(Collectors.toSet()), lockDimension, lockMembersArray));
                        }
                    }
                }
            }
            // 持久化到数据库：注意，与OLAP交互的地方删除需要放在事务最后。
            try (TXHandle tx = TX.required()) {
                try {
                    // 步骤1 更新scope
                    SaveServiceHelper.update(updateDoc.toArray(new DynamicObject[0]));
                    // 步骤2 删除 scope
                    DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{
                            new QFilter("id", "in", needToDelScope)
                    });
                    // 步骤3 删除 scopeOrg
                    DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{
                            new QFilter("id", "in", needToDelOrg)
                    });
                    if (!CollectionUtils.isEmpty(dropScopeNames)) {
                        // 步骤4 aps 删除 scope名称
                        OlapServiceHelper.dropLockDataScope(modelNum, dropScopeNames);
                    }
                    if (!CollectionUtils.isEmpty(lockScopeMap)) {
                        // 步骤5 aps 按剩余组织更新 scope
                        OlapServiceHelper.updateLockDataScope(modelNum, lockScopeMap);
                    }
                } catch (Throwable t) {
                    tx.markRollback();
                    logger.error(String.format("%s_%s_%s_%s，操作分阶段锁定范围出错。", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                    throw new KDBizException(ResManager.loadKDString("分阶段锁定失败，请联系管理员。", "LockScopeServiceHelper_6", "fi-bcm-business"));
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        } finally {
            locker.batchRelease();
        }
    }

    /**
     * 归档
     *
     * @param modelId
     * @param secneId
     * @param yearId
     * @param periodId
     */
    public static void archiving(long modelId, long secneId, long yearId, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, secneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        String lockDimension = getLockDimNumber(modelId);
        // 判断是否存在归档数据，如果存在，则终止
        if (isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())) {
            logger.error(String.format(ResManager.loadKDString("体系：%s，已存在归档记录，跳过归档。", "LockScopeServiceHelper_4", "fi-bcm-business"), modelId));
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s情景%2$s财年%3$s期间已归档，无法再操作归档。", "LockScopeServiceHelper_14", "fi-bcm-business"), sceneNode.getName(), yearNode.getName(), periodNode.getName()));
        }
        // 查询所有的分阶段锁定
        DynamicObjectCollection lockScopes = getAllLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber());
        // 归档时，不用查询具体的member，直接在多维度库插入范围即可。
        if (CollectionUtils.isEmpty(lockScopes)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s情景%2$s财年%3$s期间，不存在分段锁定记录，无法操作归档。", "LockScopeServiceHelper_12", "fi-bcm-business"), sceneNode.getName(), yearNode.getName(), periodNode.getName()));
        }
        // 获取多维度库需要删除的范围名称
        Set<String> scopeNames = lockScopes.stream().map(e -> e.getString("scopename")).collect(Collectors.toSet());
        // 新增归档记录
        DynamicObject lockScopeDyn = createLockScopeDyn(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), null, null, null, null, LockScopeTypeEnum.ARCHIVING);
        // 需要的归档范围数据 lockScopeName indexMember
        Map<String, Map<String, String[]>> lockDimScopes = new HashMap<>(1);
        // The archive range uses "*" for currency, entity and the lock dimension, so it covers the
        // whole period. The stage rows stay in the database, which lets antiArchiving rebuild
        // their ranges later.
        lockDimScopes.put(lockScopeDyn.getString("scopename"), createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), null, null, lockDimension, null));
        try (TXHandle tx = TX.required()) {
            try {
                // The archive row is saved first, then the old store ranges are dropped and the
                // archive range is created. A store error rolls back the saved row.
                SaveServiceHelper.save(new DynamicObject[]{lockScopeDyn});
                if (!CollectionUtils.isEmpty(scopeNames)) {
                    OlapServiceHelper.dropLockDataScope(modelNum, scopeNames);
                }
                if (!lockDimScopes.isEmpty()) {
                    OlapServiceHelper.createLockDataScope(modelNum, lockDimScopes);
                }
            } catch (Throwable t) {
                tx.markRollback();
                logger.error(String.format("%s_%s_%s_%s，归档出错。", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                throw new KDBizException(ResManager.loadKDString("分阶段锁定失败，请联系管理员。", "LockScopeServiceHelper_6", "fi-bcm-business"));
            }
        }

    }

    /**
     * 反归档
     *
     * @param modelId
     * @param secneId
     * @param yearId
     * @param periodId
     */
    public static void antiArchiving(long modelId, long secneId, long yearId, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, secneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        String lockDimension = getLockDimNumber(modelId);
        // 判断是否存在归档数据，如果不存在，则终止
        if (!isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())) {
            logger.error(String.format(ResManager.loadKDString("体系：%s，没有存在归档记录，跳过反归档。", "LockScopeServiceHelper_5", "fi-bcm-business"), modelId));
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s情景%2$s财年%3$s期间，不存在已归档的分段锁定记录，无法操作反归档。", "LockScopeServiceHelper_13", "fi-bcm-business"), sceneNode.getName(), yearNode.getName(), periodNode.getName()));
        }
        // 查询所有的分阶段锁定，包含归档记录
        DynamicObjectCollection lockScopes = getAllLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber());
        // 查询具体的成员 p1:id p2:orgNums
        Map<Long, Set<String>> lockOrgMap = getLockOrgNums(lockScopes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        // 执行反归档，创建单独的范围，把归档的范围删掉
        Map<String, Map<String, String[]>> lockDimScopes = new HashMap<>(16);
        String archScopeName = "";
        Long archScopeId = 0L;
        // The archive row supplies the scope name and id to remove. Every other row gets a range
        // rebuilt from its stored lockdim JSON and its organisations, under its original scope
        // name. For example, two stage rows X and Y give two entries for the create call, and the
        // single archive range is dropped.
        for (DynamicObject dyn : lockScopes) {
            if (LockScopeTypeEnum.ARCHIVING.getValue().equals(dyn.getString("type"))) {
                archScopeName = dyn.getString("scopename");
                archScopeId = dyn.getLong("id");
            } else {
                // 全部取出来，新增对应的范围
                Set<String> lockdim = SerializationUtils.fromJsonString(dyn.getString("lockdim"), Set.class);
                // 需要的范围数据 lockScopeName indexMember
                lockDimScopes.put(dyn.getString("scopename"), createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), dyn.getString("currency"), lockOrgMap.getOrDefault(dyn.getLong("id"), new HashSet<>(1)), lockDimension, lockdim.toArray(new String[0])));
            }
        }

        try (TXHandle tx = TX.required()) {
            try {
                // Deletes the archive row by id first. The store drop and create follow, so a
                // store error rolls the delete back.
                DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{new QFilter("id", "=", archScopeId)});
                if (!StringUtils.isBlank(archScopeName)) {
                    OlapServiceHelper.dropLockDataScope(modelNum, Sets.newHashSet(archScopeName));
                }
                if (!lockDimScopes.isEmpty()) {
                    OlapServiceHelper.createLockDataScope(modelNum, lockDimScopes);
                }
            } catch (Throwable t) {
                tx.markRollback();
                logger.error(String.format("%s_%s_%s_%s，归档出错。", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                throw new KDBizException(ResManager.loadKDString("分阶段锁定失败，请联系管理员。", "LockScopeServiceHelper_6", "fi-bcm-business"));
            }
        }
    }


    /**
     * 新增组织to已经锁定的范围
     *
     * @param modelId 体系id
     * @param orgMap  父组织编码 -> 新增的子组织编码
     */
    public static void addOrgToLockScope(long modelId, Map<String, Set<String>> orgMap) {
        // A null map, or a model without a lock dimension, does nothing.
        if (orgMap == null) {
            return;
        }
        // 维度锁定的体系
        if (!isExistLockDim(modelId)) {
            return;
        }
        // The key "Entity" is removed before the lookup, which changes the caller's map in place.
        orgMap.remove("Entity");
        //更新前判断无需更新，直接返回
        if (orgMap.isEmpty()) {
            return;
        }
        // 查询在分阶段锁定的组织
        QFBuilder qf = new QFBuilder();
        qf.add("lockscope.model", "=", modelId);
        qf.add("org", "in", orgMap.keySet());
        // Finds the organisation rows, in any scope of the model, whose organisation is one of the
        // changed parents.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org", qf.toArray());
        //没有已经锁定过的组织，直接返回
        if (CollectionUtils.isEmpty(doc)) {
            return;
        }
        // 原来锁定的范围
        Map<Long, Set<String>> lockOrgMap = new HashMap<>(16);
        for (DynamicObject dyn : doc) {
            lockOrgMap.computeIfAbsent(dyn.getLong("lockscope.id"), k -> new HashSet<>(16)).add(dyn.getString("org"));
        }
        DynamicObjectCollection lockScopeDoc = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename,type", new QFilter[]{
                new QFilter("id", "in", lockOrgMap.keySet())
        });
        // 提交前剔除归档的 p1:id   p2:scopeName
        Set<String> archRecords = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename", new QFilter[]{
                new QFilter("model", "=", modelId),
                new QFilter("type", "=", LockScopeTypeEnum.ARCHIVING.getValue())
        }).stream().map(e -> getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)).collect(Collectors.toSet());
        List<Pair<Long, String>> antiArchScope = lockScopeDoc.stream()
                .filter(e -> !archRecords.contains(getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)))
                .map(e -> Pair.onePair(e.getLong("id"), e.getString("scopename")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(antiArchScope)) {
            return;
        }
        // 开始执行新增
        String modelNum = MemberReader.findModelNumberById(modelId);
        String lockDimension = getLockDimNumber(modelId);
        // lockScopeName indexMember
        Map<String, Map<String, String[]>> lockDimScopes = new HashMap<>(16);
        // For each active scope, every new child of each locked parent becomes a "parent_child"
        // entry, the same form getParentChilds builds. For example, parent P locked in scope S
        // with new children C1 and C2 adds P_C1 and P_C2 to S.
        for (Pair<Long, String> item : antiArchScope) {
            // 取出已锁定的范围 p1 新增的父节点的集合的key lockScopeId
            Set<String> parents = lockOrgMap.get(item.p1);
            if (CollectionUtils.isEmpty(parents)) {
                continue;
            }
            Set<String> parentChilds = new HashSet<>(16);
            for (String parent : parents) {
                // 父，子 的数据
                Set<String> childs = orgMap.get(parent);
                if (!CollectionUtils.isEmpty(childs)) {
                    childs.forEach(e -> parentChilds.add(parent + "_" + e));
                }
            }
            if (!CollectionUtils.isEmpty(parentChilds)) {
                // Only the Entity entry carries members here; the lock dimension and the other
                // dimensions are null in createMemberLockScope's map.
                lockDimScopes.put(item.p2, createMemberLockScope(parentChilds, lockDimension, null));
            }
        }
        // Only the store is changed. No organisation rows are written and no transaction is
        // opened.
        if (!lockDimScopes.isEmpty()) {
            // 注意： 可能会出现数据不一致的问题，但是数据库可保证要么都成功，要么都失败，且可以完整的运行当前链路，无报错。
            OlapServiceHelper.addLockDataScopeMember(modelNum, lockDimScopes);
        }
    }


    /**
     * 删除组织to已经锁定的范围
     *
     * @param modelId 体系id
     * @param orgNums 组织的编码.
     */
    public static void removeOrgToLockScope(long modelId, Set<String> orgNums) {
        // A null or empty set, or a model without a lock dimension, does nothing.
        if (orgNums == null || orgNums.isEmpty()) {
            return;
        }
        // 维度锁定的体系
        if (!isExistLockDim(modelId)) {
            return;
        }
        // Entries such as "P_C" are cut to the part before the first underscore for the database
        // lookup. For example, {"P_C","Q"} looks up {"P","Q"}.
        Set<String> inDbOrgNums = orgNums.stream().map(e -> e.contains("_") ? e.split("_")[0] : e).collect(Collectors.toSet());
        // 查询在分阶段锁定的组织
        QFBuilder qf = new QFBuilder();
        qf.add("lockscope.model", "=", modelId);
        qf.add("org", "in", inDbOrgNums);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org", qf.toArray());
        //没有已经锁定过的组织，直接返回
        if (CollectionUtils.isEmpty(doc)) {
            return;
        }
        // Collects the ids of the affected scopes and of the matching organisation rows to delete.
        Set<Long> lockScopeIds = new HashSet<>(16);
        Set<Long> lockOrgIds = new HashSet<>(16);
        for (DynamicObject dyn : doc) {
            lockScopeIds.add(dyn.getLong("lockscope.id"));
            lockOrgIds.add(dyn.getLong("id"));
        }
        DynamicObjectCollection lockScopeDoc = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename,type", new QFilter[]{
                new QFilter("id", "in", lockScopeIds)
        });
        // 剔除归档的范围
        Set<String> archRecords = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename", new QFilter[]{
                new QFilter("model", "=", modelId),
                new QFilter("type", "=", LockScopeTypeEnum.ARCHIVING.getValue())
        }).stream().map(e -> getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)).collect(Collectors.toSet());
        Set<String> antiArchScopes = lockScopeDoc.stream()
                .filter(e -> !archRecords.contains(getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)))
                .map(e -> e.getString("scopename")).collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(lockOrgIds) && CollectionUtils.isEmpty(antiArchScopes)) {
            return;
        }
        // lockScopeName indexMember
        String modelNum = MemberReader.findModelNumberById(modelId);
        String lockDimension = getLockDimNumber(modelId);
        // Every active scope gets the same removal map, built from the original orgNums including
        // any parent_child forms, with only Entity filled. The merge function keeps the later
        // value for a repeated name.
        Map<String, Map<String, String[]>> lockDimScopes = antiArchScopes.stream().collect(Collectors.toMap(k -> k, v -> createMemberLockScope(orgNums, lockDimension, null), (e1, e2) -> e2));

        try (TXHandle tx = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(lockOrgIds)) {
                    // 删除组织
                    DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{
                            new QFilter("id", "in", lockOrgIds)
                    });

                }
                // 查询是否有组织和锁定范围相关
                Set<Long> haveOrgscopeIds = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id", new QFilter[]{
                                new QFilter("lockscope.id", "in", lockScopeIds)
                        }).stream()
                        .map(e -> e.getLong("lockscope.id"))
                        .collect(Collectors.toSet());

                // What remains in lockScopeIds are the scopes that no longer have any organisation
                // rows.
                lockScopeIds.removeAll(haveOrgscopeIds);

                if (!CollectionUtils.isEmpty(lockScopeIds)) {
                    // 删除范围（因为不存在相关组织）
                    DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{
                            new QFilter("id", "in", lockScopeIds)
                    });
                }
                // Removes the organisations from the active scopes' store ranges rather than
                // dropping those ranges.
                if (!lockDimScopes.isEmpty()) {
                    // 注意： 可能会出现数据不一致的问题，但是数据库可保证要么都成功，要么都失败，且可以完整的运行当前链路，无报错。
                    OlapServiceHelper.dropLockDataScopeMember(modelNum, lockDimScopes);
                }
            } catch (Throwable t) {
                tx.markRollback();
                logger.error(String.format("%s_%s_，删除组织，更新锁定范围出错。", modelNum, orgNums), t);
                throw new KDBizException(ResManager.loadKDString("删除锁定维度成员失败，请联系管理员。", "LockScopeServiceHelper_16", "fi-bcm-business"));
            }
        }

    }

    /**
     * 删除组织后，级联删除合并流程控制记录
     *
     * @param modelId 体系号
     * @param orgNums 删除的组织编码
     */
    public static void deleteOrgMergeControlRecord(long modelId, Set<String> orgNums) {
        // A transaction wraps a single delete. A failure rolls back and is replaced by a generic
        // business error.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Entries containing an underscore (parent_child forms) are skipped. Only plain
                // organisation numbers are deleted from "bcm_mergecontrolstatus" for this model.
                Set<String> deleteOrgNumberSet = orgNums.stream().filter(r -> !r.contains("_")).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(deleteOrgNumberSet)) {
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and("orgnumber", "in", deleteOrgNumberSet);
                    DeleteServiceHelper.delete("bcm_mergecontrolstatus", qFilter.toArray());
                }
            } catch (Throwable e1) {
                txHandle.markRollback();
                logger.error("delete mergecontrol record error:\n" + e1);
                throw new KDBizException(ResManager.loadKDString("级联删除合并流程控制记录失败。", "LockScopeServiceHelper_15", "fi-bcm-business"));
            }
        }
    }


    /**
     * 删除锁定维度成员
     *
     * @param modelId  体系id
     * @param delNums 删除的成员编码
     */
    public static void removeLockDimMember(long modelId, Set<String> delNums) {
        // Empty input, or a model without a lock dimension, does nothing.
        if (CollectionUtils.isEmpty(delNums)) {
            return;
        }
        // 维度锁定的体系
        if (!isExistLockDim(modelId)) {
            return;
        }
        // 查询体系下的锁定范围
        DynamicObject[] lockScopeDoc = BusinessDataServiceHelper.load("bcm_lockscope",
                "id,scene,year,period,scopename,lockdim,type",
                new QFilter[]{
                        new QFilter("model", "=", modelId)
                });
        //没有锁定范围，直接返回
        if (lockScopeDoc == null || lockScopeDoc.length == 0) {
            return;
        }
        // 获取到归档库的combinekey
        Set<String> archScopes = Arrays.stream(lockScopeDoc)
                .filter(e -> LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type")))
                .map(e -> getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null))
                .collect(Collectors.toSet());
        // 需要更新的lockScope
        Set<Long> needToDelScopeIds = new HashSet<>(16);
        Set<String> needToUpdateScope = new HashSet<>(16);
        Set<String> needToDeleteScope = new HashSet<>(16);

        List<DynamicObject> needToUpdate = new ArrayList<>(16);
        // For each non-archive row, the deleted members are removed from its lockdim JSON. A row
        // that loses all its members is deleted along with its organisation rows and store range.
        // A row that keeps some is saved with the smaller set. For example, {M1,M2} minus {M2}
        // leaves {M1} and an update, while minus {M1,M2} deletes the scope.
        for (DynamicObject dyn : lockScopeDoc) {
            //归档型的跳过
            if (LockScopeTypeEnum.ARCHIVING.getValue().equals(dyn.getString("type"))) {
                continue;
            }
            Set<String> lockdim = SerializationUtils.fromJsonString(dyn.getString("lockdim"), Set.class);
            // Comparing the sizes before and after removeAll shows whether any deleted member was
            // in this row.
            int orginSize = lockdim.size();
            lockdim.removeAll(delNums);
            // 有差距说明需要更新
            if (lockdim.size() != orginSize) {
                if (lockdim.isEmpty()) {
                    needToDelScopeIds.add(dyn.getLong("id"));
                    needToDeleteScope.add(dyn.getString("scopename"));
                } else {
                    dyn.set("lockdim", SerializationUtils.toJsonString(lockdim));
                    needToUpdate.add(dyn);
                    // Archived periods have only the catch-all range in the store, so for them
                    // just the database row is updated.
                    if (!archScopes.contains(getCombineKey(dyn.getString("scene"), dyn.getString("year"), dyn.getString("period"), null))) {
                        needToUpdateScope.add(dyn.getString("scopename"));
                    }
                }
            }
        }
        // lockScopeName indexMember
        String modelNum = MemberReader.findModelNumberById(modelId);
        String lockDimension = getLockDimNumber(modelId);
        // Each affected range gets the same map: null everywhere except the lock dimension, which
        // lists every deleted member, not only the ones that range held. Scope names come from a
        // set, so toMap sees no duplicate keys.
        Map<String, Map<String, String[]>> lockDimScopes = needToUpdateScope.stream().collect(
                Collectors.toMap(k -> k, v -> createMemberLockScope(null, lockDimension, delNums))
        );
        try (TXHandle tx = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(needToUpdate)) {
                    SaveServiceHelper.save(needToUpdate.toArray(new DynamicObject[0]));
                }
                // 删除范围
                if (!CollectionUtils.isEmpty(needToDelScopeIds)) {
                    // 删除组织
                    DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{
                            new QFilter("lockscope.id", "in", needToDelScopeIds)
                    });
                    DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{
                            new QFilter("id", "in", needToDelScopeIds)
                    });
                }
                if (!CollectionUtils.isEmpty(needToDeleteScope)) {
                    // 注意： 可能会出现数据不一致的问题，但是数据库可保证要么都成功，要么都失败，且可以完整的运行当前链路，无报错。
                    OlapServiceHelper.dropLockDataScope(modelNum, needToDeleteScope);
                }
                if (!lockDimScopes.isEmpty()) {
                    // 注意： 可能会出现数据不一致的问题，但是数据库可保证要么都成功，要么都失败，且可以完整的运行当前链路，无报错。
                    OlapServiceHelper.dropLockDataScopeMember(modelNum, lockDimScopes);
                }
            } catch (Throwable t) {
                tx.markRollback();
                logger.error(String.format("%s_%s，删除锁定维度成员，更新锁定范围出错。", modelNum, delNums), t);
                throw new KDBizException(ResManager.loadKDString("删除锁定维度成员失败，请联系管理员。", "LockScopeServiceHelper_16", "fi-bcm-business"));
            }
        }
    }


    /**
     * 删除情景、财年、期间或币种成员时，删除相关的锁定范围。
     * @param modelId
     * @param dimNum
     * @param delMembers
     */
    public static void removeDimMember(long modelId, String dimNum, Set<String> delMembers) {
        if (CollectionUtils.isEmpty(delMembers) || StringUtils.isBlank(dimNum)) {
            return;
        }
        // 维度锁定的体系
        if (!isExistLockDim(modelId)) {
            return;
        }
        boolean isHaveDimNum = false;
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        // Only "Scenario", "Year", "Period" and "Currency" pick a filter column. Any other
        // dimension number leaves isHaveDimNum false, and the call logs and returns instead of
        // running a query filtered only by model.
        switch (dimNum) {
            case "Scenario":
                qf.add("scene", "in", delMembers);
                isHaveDimNum = true;
                break;
            case "Year":
                qf.add("year", "in", delMembers);
                isHaveDimNum = true;
                break;
            case "Period":
                qf.add("period", "in", delMembers);
                isHaveDimNum = true;
                break;
            case "Currency":
                qf.add("currency", "in", delMembers);
                isHaveDimNum = true;
                break;
            default:
        }
        if (!isHaveDimNum) {
            logger.error(String.format("没有传对维度编码，禁止删除。modelId=%s,dimNum=%s", modelId, dimNum));
            return;
        }

        // When scenario, year or period members are deleted, archive rows match too, so they are
        // removed together with their ranges.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscope", "id,scopename", qf.toArray());
        // 需要删除的lockScope
        Set<Long> lockIds = new HashSet<>(16);
        Set<String> scopeNames = new HashSet<>(16);
        doc.forEach(e -> {
            lockIds.add(e.getLong("id"));
            scopeNames.add(e.getString("scopename"));
        });

        try (TXHandle tx = TX.required()) {
            try {
                // 删除范围和组织
                if (!CollectionUtils.isEmpty(lockIds)) {
                    // Scope rows and their organisation rows are deleted by scope id, and then the
                    // ranges are dropped in the store last.
                    DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{
                            new QFilter("id", "in", lockIds)
                    });
                    DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{
                            new QFilter("lockscope.id", "in", lockIds)
                    });
                }
                if (!CollectionUtils.isEmpty(scopeNames)) {
                    // 注意： 可能会出现数据不一致的问题，但是数据库可保证要么都成功，要么都失败，且可以完整的运行当前链路，无报错。
                    OlapServiceHelper.dropLockDataScope(MemberReader.findModelNumberById(modelId), scopeNames);
                }
            } catch (Throwable t) {
                tx.markRollback();
                logger.error(String.format("%s_%s_%s，删除锁定维度成员，更新锁定范围出错。", modelId, dimNum, delMembers), t);
                throw new KDBizException(ResManager.loadKDString("删除锁定维度成员失败，请联系管理员。", "LockScopeServiceHelper_16", "fi-bcm-business"));
            }
        }
    }


    /**
     * 查询情景年期下所有的锁定范围
     *
     * @param modelId
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @return
     */
    private static DynamicObjectCollection getAllLockScope(long modelId, String sceneNum, String yearNum, String periodNum) {
        // 查询所有的分阶段锁定
        QFBuilder qf = new QFBuilder();
        // Returns every row of one scene, year and period regardless of stage, currency or type,
        // including the archive row.
        qf.add("model", "=", modelId);
        qf.add("scene", "=", sceneNum);
        qf.add("year", "=", yearNum);
        qf.add("period", "=", periodNum);
        return QueryServiceHelper.query("bcm_lockscope", "id,currency,stage,scheme,scopename,lockdim,type", qf.toArray());
    }


    /**
     * 是否存在归档
     *
     * @param modelId
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @return
     */
    public static boolean isExistArchiving(long modelId, String sceneNum, String yearNum, String periodNum) {
        // Cached per thread by model, scene, year and period. Within one thread the first answer
        // stays fixed, so an archive row saved later in the same thread is not seen by a repeat
        // check.
        return (Boolean) BcmThreadCache.get("isExistArchiving", modelId, sceneNum, yearNum, periodNum, () -> {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("scene", "=", sceneNum);
            qf.add("year", "=", yearNum);
            qf.add("period", "=", periodNum);
            qf.add("type", "=", LockScopeTypeEnum.ARCHIVING.getValue());
            return QueryServiceHelper.exists("bcm_lockscope", qf.toArray());
        });
    }


    /**
     * 组合维度成员，增删多维度库范围成员时使用。
     *
     * @param orgNums       组织编码
     * @param lockDimension 锁定维度编码
     * @param lockDimMembers 锁定维度成员编码
     * @return
     */
    private static Map<String, String[]> createMemberLockScope(Set<String> orgNums, String lockDimension, Set<String> lockDimMembers) {
        // Scenario, Year, Period and Currency are always null. Entity and the lock dimension are
        // null when their sets are null or empty, so each call carries members only for the
        // dimensions being changed.
        Map<String, String[]> dimMembers = new HashMap<>(6);
        // 情景 财年 期间 币种
        dimMembers.put("Scenario", null);
        dimMembers.put("Year", null);
        dimMembers.put("Period", null);
        dimMembers.put("Currency", null);
        dimMembers.put("Entity", orgNums == null || orgNums.isEmpty() ? null : orgNums.toArray(new String[0]));
        dimMembers.put(lockDimension, lockDimMembers == null || lockDimMembers.isEmpty() ? null : lockDimMembers.toArray(new String[0]));
        return dimMembers;
    }

    /**
     * 获取锁定scop 中的组织编码,
     *
     * @param lockScopeIds
     * @return <lockScopeId, List<OrgNum>>
     */
    public static Map<Long, Set<String>> getLockOrgNums(Set<Long> lockScopeIds) {

        // Groups organisation numbers by scope id. Scopes without organisation rows are absent
        // from the map, which is why callers use getOrDefault or a null check.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org",
                new QFilter[]{
                        new QFilter("lockscope.id", "in", lockScopeIds)
                });
        Map<Long, Set<String>> result = new HashMap<>(16);
        if (doc == null || doc.isEmpty()) {
            return result;
        }
        for (DynamicObject dyn : doc) {
            result.computeIfAbsent(dyn.getLong("lockscope.id"), v -> new HashSet<>(16)).add(dyn.getString("org"));
        }
        return result;
    }

    /**
     * 获取锁定scop 中的组织动态对象
     *
     * @param lockScopeIds
     * @return <lockScopeId, List<orgDyns>>
     */
    public static Map<Long, Set<DynamicObject>> getLockOrgs(Set<Long> lockScopeIds) {

        // Same grouping as getLockOrgNums, but it keeps the row objects, because mergeBack needs
        // their ids to delete them.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org",
                new QFilter[]{
                        new QFilter("lockscope.id", "in", lockScopeIds)
                });
        Map<Long, Set<DynamicObject>> result = new HashMap<>(16);
        if (doc == null || doc.isEmpty()) {
            return result;
        }
        for (DynamicObject dyn : doc) {
            result.computeIfAbsent(dyn.getLong("lockscope.id"), v -> new HashSet<>(16)).add(dyn);
        }
        return result;
    }


    /**
     * 组合维度成员，创建或更新多维度库范围时使用。
     *
     * @param sceneNum    情景编码
     * @param yearNum     年
     * @param periodNum   期间
     * @param orgNums     组织编码
     * @param lockDimension 锁定维度编码
     * @return
     */
    private static Map<String, String[]> createLockDimScope(String modelNum, String sceneNum, String yearNum, String periodNum, String currency, Set<String> orgNums, String lockDimension, String[] lockDimMembers) {
        // Builds a full range with one member each for scene, year and period. Currency is "*"
        // when null, Entity comes from getParentChilds or is "*" when orgNums is null, and the
        // lock dimension uses the given members or "*". For example, currency CNY and orgs {P},
        // where P has children C1 and C2, give Entity [P, P_C1, P_C2].
        Map<String, String[]> dimMembers = new HashMap<>(6);
        dimMembers.put("Scenario", new String[]{sceneNum});
        dimMembers.put("Year", new String[]{yearNum});
        dimMembers.put("Period", new String[]{periodNum});
        if (currency == null) {
            currency = "*";
        }
        dimMembers.put("Currency", new String[]{currency});
        // An empty but non-null set gives an empty Entity array, not "*". Only a null set means
        // the whole entity dimension.
        if (orgNums != null) {
            Set<String> allOrgNums = getParentChilds(modelNum, orgNums);
            dimMembers.put("Entity", allOrgNums.toArray(new String[0]));
        } else {
            // 归档时为null
            dimMembers.put("Entity", new String[]{"*"});
        }
        if (lockDimMembers != null) {
            dimMembers.put(lockDimension, lockDimMembers);
        } else {
            dimMembers.put(lockDimension, new String[]{"*"});
        }
        return dimMembers;
    }

    /**
     * 获取orgNums的 父，子，如果存在父，子，则把父子单独组合。
     *
     * @param orgNums
     * @return
     */
    public static Set<String> getParentChilds(String modelNum, Set<String> orgNums) {
        // Organisation numbers that are not in the entity tree are dropped. Each one that is found
        // is kept, and if it has children, each direct child is added as "parent_child". Only one
        // level below is expanded.
        Set<String> allOrgNums = new HashSet<>(16);
        for (String parent : orgNums) {
            // 查询编码树，有父节点则把父，全部成员放进去
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, parent);
            // NotFoundTreeNode is the shared sentinel returned for unknown numbers, so it is
            // compared by identity.
            if (IDNumberTreeNode.NotFoundTreeNode != node) {
                allOrgNums.add(parent);
                if (!node.isLeaf() && !CollectionUtils.isEmpty(node.getChildren())) {
                    for (IDNumberTreeNode child : node.getChildren()) {
                        allOrgNums.add(parent + "_" + child.getNumber());
                    }
                }
            }
        }
        return allOrgNums;
    }


    /**
     * 创建lockScope
     *
     * @param modelId
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param stageId
     * @param currency
     * @param schemeId
     * @param lockdim
     * @param type
     * @return
     */
    private static DynamicObject createLockScopeDyn(long modelId, String sceneNum, String yearNum, String periodNum, Long stageId, String currency, Long schemeId, String lockdim, LockScopeTypeEnum type) {
        // Optional values are left unset when null. Archiving passes null for currency, stage,
        // scheme and lockdim.
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_lockscope");
        newDyn.set("model", modelId);
        newDyn.set("scene", sceneNum);
        newDyn.set("year", yearNum);
        newDyn.set("period", periodNum);
        if (currency != null) {
            newDyn.set("currency", currency);
        }
        if (stageId != null) {
            newDyn.set("stage", stageId);
        }
        if (schemeId != null) {
            newDyn.set("scheme", schemeId);
        }
        newDyn.set("combinekey", getCombineKey(sceneNum, yearNum, periodNum, currency));
        // getOlapScopeName can throw on an over-long key, so creating a row can fail before
        // anything is saved.
        newDyn.set("scopename", getOlapScopeName(sceneNum, yearNum, periodNum, currency));
        if (lockdim != null) {
            newDyn.set("lockdim", lockdim);
        }
        newDyn.set("type", type.getValue());
        return newDyn;
    }


    /**
     * 构造锁定范围名称：
     * sce_year_period_currency_UUID，总长度不超过 MAX_SCOPE_NAME_LENGTH，超出时截取UUID。
     *
     * @return
     */
    public static String getOlapScopeName(String sceneNum, String yearNum, String periodNum, String currency) {
        // Joins the parts with underscores and rejects a key longer than 43 characters (49 − 6).
        // It then appends "_" and a generated global id, cutting digits from the front of the id
        // so the name fits in 49. For example, a 40-character key and a 19-digit id give 40 + 19 +
        // 1 = 60, so 11 digits are dropped. The 43 limit keeps at least 5 id digits.
        List<String> items = new ArrayList<>(5);
        items.add(sceneNum);
        items.add(yearNum);
        items.add(periodNum);
        if (currency != null) {
            items.add(currency);
        }
        String combineKey = String.join("_", items);
        if (combineKey.length() > MAX_SCOPE_NAME_LENGTH - 6) {
            logger.error(String.format("锁定范围超过了限定范围，请联系管理员。combineKey=%s", combineKey));
            throw new KDBizException(ResManager.loadKDString("锁定范围名称超过了限定长度，请联系管理员。", "LockScopeServiceHelper_9", "fi-bcm-business"));
        }
        // The generated id makes each scope name distinct even when two rows share the same scene,
        // year, period and currency.
        String uid = String.valueOf(GlobalIdUtil.genGlobalLongId());
        int allLength = combineKey.length() + uid.length() + 1;
        if (allLength > MAX_SCOPE_NAME_LENGTH) {
            int subIndex = allLength - MAX_SCOPE_NAME_LENGTH;
            uid = uid.substring(subIndex);
        }
        return combineKey + "_" + uid;
    }


    /**
     * 查询指定阶段和币种的锁定范围
     *
     * @param modelId
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param currencys
     * @return
     */
    private static DynamicObject[] getLockScope(long modelId, String sceneNum, String yearNum, String periodNum, long stageId, Set<String> currencys) {
        // 查询所有的分阶段锁定
        QFBuilder qf = new QFBuilder();
        // Filters by stage and the set of currencies; used by mergeCommit and mergeBack to find
        // the rows they change.
        qf.add("model", "=", modelId);
        qf.add("scene", "=", sceneNum);
        qf.add("year", "=", yearNum);
        qf.add("period", "=", periodNum);
        qf.add("stage", "=", stageId);
        qf.add("currency", "in", currencys);
        return BusinessDataServiceHelper.load("bcm_lockscope", "id,currency,scheme,scopename,lockdim", qf.toArray());
    }

    private static String getLockKey(String modelNum, IDNumberTreeNode sceneNode, IDNumberTreeNode yearNode, IDNumberTreeNode periodNode, long stageId, String currency) {
        // The lock key is model_scene_year_period_currency_stage, so different currencies or
        // stages of the same period are locked independently.
        return modelNum + "_" + sceneNode.getNumber() + "_" + yearNode.getNumber() + "_" + periodNode.getNumber() + "_" + currency + "_" + stageId;
    }

    /**
     * 得到唯一业务标识。
     *
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param currencyNum 可为空
     * @return
     */
    public static String getCombineKey(String sceneNum, String yearNum, String periodNum, String currencyNum) {
        // For example, ("S1","FY1","P1",null) gives "S1_FY1_P1", and with "CNY" it gives
        // "S1_FY1_P1_CNY". Archive checks always pass null, so rows are compared on the period
        // alone.
        String combineKey = sceneNum + "_" + yearNum + "_" + periodNum;
        if (currencyNum != null) {
            combineKey += "_" + currencyNum;
        }
        return combineKey;
    }

    /**
     * 得到唯一业务标识。
     *
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param stageId   必须存在
     * @param currencyNum 可为空
     * @return
     */
    public static String getUniqueKey(String sceneNum, String yearNum, String periodNum, long stageId, String currencyNum) {
        // Like getCombineKey, with the stage id appended last. For example, stage 5 gives
        // "S1_FY1_P1_CNY_5". mergeCommit uses it in memory to match loaded rows to submitted
        // currencies.
        String combineKey = sceneNum + "_" + yearNum + "_" + periodNum;
        if (currencyNum != null) {
            combineKey += "_" + currencyNum;
        }
        combineKey += "_" + stageId;
        return combineKey;
    }

}
