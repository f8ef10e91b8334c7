package kd.fi.bcm.business.convert.extend;

import java.util.List;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;

/**
 * One conversion of extended data: the extension models of an org read under a process in the source currency and
 * written in the target currency, within the model, scene, year and period of the base data.
 */
public class ExtConvertBaseUnit {

    private final BaseData baseData;
    private final SimpleVo org;
    private final String process;
    private final String orginCurrency;
    private final String targetCurrency;
    private final List<SimpleVo> extModels;

    public ExtConvertBaseUnit(BaseData baseData, SimpleVo org, String process, String orginCurrency,
                              String targetCurrency, List<SimpleVo> extModels) {
        this.baseData = baseData;
        this.org = org;
        this.process = process;
        this.orginCurrency = orginCurrency;
        this.targetCurrency = targetCurrency;
        this.extModels = extModels;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public SimpleVo getOrg() {
        return org;
    }

    public String getProcess() {
        return process;
    }

    public String getOrginCurrency() {
        return orginCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public List<SimpleVo> getExtModels() {
        return extModels;
    }
}
