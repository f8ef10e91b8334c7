package kd.fi.bcm.common.enums.adjust;

/**
 * 调整分录加锁的业务场景，决定锁由哪类操作持有。
 */
public enum AdjustLockOperTypeEnum {
    /**
     * 普通的分录操作。
     */
    CommonLocker,
    /**
     * 重算（审核、打回时的数据重算）。
     */
    RecomputeLocker,
    /**
     * 锁定范围设置。
     */
    LockScopeLocker
}
