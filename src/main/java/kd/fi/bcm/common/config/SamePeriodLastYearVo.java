/*
 * Bean for one CM056 row pairing a scenario and current period with the last-year period to
 * compare; JSON deserialization fills it through the setters.
 */
package kd.fi.bcm.common.config;

/**
 * 参数 CM056 分录中的一条上年同期对照：某情景下当前期间取上年的哪个期间，由参数 JSON 反序列化得到。
 */
public class SamePeriodLastYearVo {

    /** 情景编码 */
    private String sceario;
    /** 当前期间编码 */
    private String currentPeriod;
    /** 上年对照期间编码 */
    private String exchangePeriod;

    public String getSceario() {
        return sceario;
    }

    public void setSceario(String sceario) {
        this.sceario = sceario;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(String currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    /**
     * Stays null when the parameter JSON omits this key.
     */
    public String getExchangePeriod() {
        return exchangePeriod;
    }

    public void setExchangePeriod(String exchangePeriod) {
        this.exchangePeriod = exchangePeriod;
    }
}
