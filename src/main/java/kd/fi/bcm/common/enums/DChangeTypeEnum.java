package kd.fi.bcm.common.enums;

/**
 * How a scenario's data is entered: year-to-date or per period.
 */
public enum DChangeTypeEnum {

    /** 累计数 */
    YTD,
    /** 当期数 */
    CurrentPeriods
}
