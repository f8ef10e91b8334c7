package kd.fi.bcm.common.enums;

/**
 * Source tag a cube save carries: C1 unit-org text data, I1 integration, J1 adjustments.
 */
public enum OlapSourceEnum {

    /** 组织文本数据 */
    C1,
    /** 数据集成 */
    I1,
    /** 调整抵销分录 */
    J1
}
