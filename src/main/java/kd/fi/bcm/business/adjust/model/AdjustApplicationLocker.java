package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * 应用级互斥锁：先登记要加锁的键（addPreparedLockKey），再一次申请（batchRequest），用完一次释放（batchRelease）。
 * <p>
 * A key is held through the host's distributed lock named by the operation type, the group and the key, so two
 * operations of the same type on the same key exclude each other. The description tells what holds the lock.
 */
public class AdjustApplicationLocker {

    private final AdjustLockOperTypeEnum operType;
    /** Prepared keys (the group joined to the key) -> the key as the caller named it and the description. */
    private final Map<String, String[]> prepared = new LinkedHashMap<>(16);
    private final List<DLock> held = new ArrayList<>(16);

    public AdjustApplicationLocker(AdjustLockOperTypeEnum operType) {
        this.operType = operType;
    }

    /**
     * 登记加锁键。
     *
     * @param lockKey 锁键
     * @param desc    持有锁的操作说明
     */
    public void addPreparedLockKey(String lockKey, String desc) {
        prepared.put(lockKey, new String[]{lockKey, desc});
    }

    /**
     * 登记分组下的加锁键。
     *
     * @param groupId 分组
     * @param lockKey 锁键
     * @param desc    持有锁的操作说明
     */
    public void addPreparedLockKey(String groupId, String lockKey, String desc) {
        prepared.put(groupId + "@" + lockKey, new String[]{lockKey, desc});
    }

    /**
     * 申请所有已登记的键：返回 锁键 -> 是否加锁成功。已加上的锁由 batchRelease 释放。
     */
    public Map<String, Boolean> batchRequest() {
        Map<String, Boolean> result = new LinkedHashMap<>(prepared.size());
        for (Map.Entry<String, String[]> e : prepared.entrySet()) {
            DLock lock = DLock.create("AdjustApplicationLocker_" + operType.name() + "_" + e.getKey(), e.getValue()[1]);
            boolean ok = lock.tryLock();
            if (ok) {
                held.add(lock);
            }
            result.merge(e.getValue()[0], ok, (a, b) -> a && b);
        }
        return result;
    }

    /**
     * 释放已加上的锁，并清空登记的键。
     */
    public void batchRelease() {
        for (DLock lock : held) {
            lock.unlock();
        }
        held.clear();
        prepared.clear();
    }
}
