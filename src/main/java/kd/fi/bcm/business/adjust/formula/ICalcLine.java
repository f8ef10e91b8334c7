/*
 * Contract for a calculation line identified by a string line id.
 */
package kd.fi.bcm.business.adjust.formula;

/**
 * 公式计算行接口
 */
public interface ICalcLine {

    String getLineId();

    void setLineId(String lineId);

}
