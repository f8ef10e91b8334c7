/*
 * Turns a member's aggregation operator code into the factor its value carries into its parent in
 * the cube's aggregation metadata.
 */
package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.fi.bcm.common.enums.AggOprtEnum;

/**
 * 多维数据库元数据的构造工具。
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /**
     * 由成员的聚合方式（aggoprt）构造其对父级的聚合系数：减为 -1；忽略以及乘、除不能以系数表示的，不汇总，为 0；加（及空或未知编码）为 1。
     *
     * @param number 子级成员编码
     * @param aggoprt 聚合方式编码
     */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String number, Integer aggoprt) {
        // The Integer code is matched by its decimal text against the enum's index strings; null
        // is read as add.
        String code = aggoprt == null ? AggOprtEnum.ADD.index : String.valueOf(aggoprt);
        double factor;
        if (AggOprtEnum.SUBTRACT.index.equals(code)) {
            factor = -1d;
        } else if (AggOprtEnum.MULTIPLY.index.equals(code) || AggOprtEnum.DIVIDE.index.equals(code)
                || AggOprtEnum.IGNORE.index.equals(code)) {
            factor = 0d;
        } else {
            factor = 1d;
        }
        return new AggFactorMetadataItem(number, factor);
    }
}
