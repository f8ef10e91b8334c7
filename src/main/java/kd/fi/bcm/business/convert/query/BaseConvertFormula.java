package kd.fi.bcm.business.convert.query;

import java.io.Serializable;

/**
 * The base conversion plan of a model (bcm_basecvtformula): its rate organization, whether organizations convert
 * automatically and the audit trail (number) converted data is written under, null when none is set.
 */
public class BaseConvertFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long exchangeRateOrgId;
    private final boolean autoConvert;
    private final String convertAudittrial;

    public BaseConvertFormula(long exchangeRateOrgId, boolean autoConvert, String convertAudittrial) {
        this.exchangeRateOrgId = exchangeRateOrgId;
        this.autoConvert = autoConvert;
        this.convertAudittrial = convertAudittrial;
    }

    public long getExchangeRateOrgId() {
        return exchangeRateOrgId;
    }

    public boolean isAutoConvert() {
        return autoConvert;
    }

    public String getConvertAudittrial() {
        return convertAudittrial;
    }
}
