package kd.fi.bcm.common.util;

import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * Helpers for OLAP commands of the product.
 */
public class OlapCommandUtil {

    /** The measure that records, for each cell, which function of the product wrote its value. */
    public static final String SOURCE_MEASURE = "FSOURCE";

    private OlapCommandUtil() {
    }

    /**
     * Marks every cell the save command writes with its source: the source measure is saved with
     * the source's code ({@code J1} for adjustments, {@code I1} for integration, ...) next to the
     * command's own measures. The same for every model; {@code modelNum} names the cube the
     * command is for.
     */
    public static void addSourceMeasure(String modelNum, SaveCommandInfo info, OlapSourceEnum source) {
        if (info == null || source == null) {
            return;
        }
        info.getFixedMeasures().put(SOURCE_MEASURE, source.name());
    }
}
