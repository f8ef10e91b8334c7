package kd.fi.bcm.common.enums;

/**
 * Kind of global cache a helper asks for.
 */
public enum CacheTypeEnum {

    /** 临时缓存 */
    TemporaryCache
}
