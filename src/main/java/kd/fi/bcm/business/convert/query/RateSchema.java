package kd.fi.bcm.business.convert.query;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The rate plan an organization converts with: the rate organization (an entity member with
 * isexchangerate) whose rows of bcm_exchagerate hold the rates, and whether the organization converts
 * automatically. {@link #EMPTY_RATE_SCHEMA} stands for "no plan" and is compared by identity.
 */
public class RateSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final RateSchema EMPTY_RATE_SCHEMA = new RateSchema(null, 0L, "", false);

    private final BaseData baseData;
    private final long rateOrgId;
    private final String rateSchemaNumber;
    private final boolean autoConvert;
    private final Map<String, RateModel> rateModels = new HashMap<>(8);

    public RateSchema(BaseData baseData, long rateOrgId, String rateSchemaNumber, boolean autoConvert) {
        this.baseData = baseData;
        this.rateOrgId = rateOrgId;
        this.rateSchemaNumber = rateSchemaNumber;
        this.autoConvert = autoConvert;
    }

    public long getRateOrgId() {
        return rateOrgId;
    }

    public String getRateSchemaNumber() {
        return rateSchemaNumber;
    }

    public boolean isAutoConvert() {
        return autoConvert;
    }

    /**
     * The rates from the source to the target currency (numbers) in the plan's rate organization and
     * the base data's scene, year and period. A row stored the other way round gives a dividing rate
     * setting; with no row, {@link RateModel#EMPTY_RATE_MODEL}.
     */
    public RateModel getRateModelBySrcTgt(String srcCurrency, String tgtCurrency) {
        if (this == EMPTY_RATE_SCHEMA) {
            return RateModel.EMPTY_RATE_MODEL;
        }
        return rateModels.computeIfAbsent(srcCurrency + "->" + tgtCurrency, k -> {
            IDNumberTreeNode src = MemberReader.findCurrencyMemberByNum(baseData.getCube(), srcCurrency);
            IDNumberTreeNode tgt = MemberReader.findCurrencyMemberByNum(baseData.getCube(), tgtCurrency);
            if (src == IDNumberTreeNode.NotFoundTreeNode || tgt == IDNumberTreeNode.NotFoundTreeNode) {
                return RateModel.EMPTY_RATE_MODEL;
            }
            DynamicObject row = queryRate(src.getId(), tgt.getId());
            if (row != null) {
                return new RateModel(rateSchemaNumber + "_" + k, true, row.getBigDecimal("average"), row.getBigDecimal("periodend"));
            }
            row = queryRate(tgt.getId(), src.getId());
            if (row != null) {
                return new RateModel(rateSchemaNumber + "_" + k, false, row.getBigDecimal("average"), row.getBigDecimal("periodend"));
            }
            return RateModel.EMPTY_RATE_MODEL;
        });
    }

    private DynamicObject queryRate(long source, long target) {
        return QueryServiceHelper.queryOne("bcm_exchagerate", "average,periodend", new QFBuilder("model", "=", baseData.getModel().id)
                .and("entity", "=", rateOrgId).and("scene", "=", baseData.getScene().id).and("fy", "=", baseData.getYear().id)
                .and("period", "=", baseData.getPeriod().id).and("source", "=", source).and("target", "=", target).toArray());
    }
}
