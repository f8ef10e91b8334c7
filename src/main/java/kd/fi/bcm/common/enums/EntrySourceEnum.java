package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * How an adjustment row was created ("entrysource" of bcm_rptadjustdata). The *LINKAGECREATE
 * sources are rows made by linkage.
 */
public enum EntrySourceEnum {

    /** 手工新增 */
    MANUALCREATE(0, false),
    /** 规则生成 */
    RULECREATE(1, false),
    /** 对账自动生成 */
    CHECKAUTOCREATE(2, false),
    /** 对账联动生成 */
    CHECKLINKAGECREATE(3, true),
    /** 权益底稿生成 */
    INVSHEETCREATE(4, false),
    /** 权益联动生成 */
    INVLINKAGECREATE(5, true),
    /** 手工联动生成 */
    MANUALLINKAGECREATE(6, true);

    private final int value;
    private final boolean link;

    EntrySourceEnum(int value, boolean link) {
        this.value = value;
        this.link = link;
    }

    public int getValue() {
        return value;
    }

    /**
     * The values of the linkage sources as strings, for an "in"/"not in" filter.
     */
    public static List<String> getLinkListToString() {
        List<String> result = new ArrayList<>(3);
        for (EntrySourceEnum value : values()) {
            if (value.link) {
                result.add(String.valueOf(value.value));
            }
        }
        return result;
    }
}
