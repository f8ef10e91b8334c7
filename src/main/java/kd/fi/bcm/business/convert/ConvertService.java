/*
 * Converts one organisation's data for one scene, year, period and optional process from the fixed
 * source currency into the context's target currency. A conversion-status record is checked first
 * and written last, so a non-forced run skips data that is already converted. The rate comes from
 * ExchangeQueryHelper, and each account's exchange type picks either the average or the closing
 * rate. Cells are read with ConvertUtil.queryCells under filters built from the fixed members and
 * the context scope, and are saved with ConvertUtil.saveCells under the target currency. Any rate
 * problem returns messages without saving anything.
 */
package kd.fi.bcm.business.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * Converts an organization's data of a scene, year and period from its source currency into the context's currency:
 * every cell in the context's scope is multiplied (or divided, for a rate stored the other way round) by the
 * organization's rate of its account's exchange (ExchangeEnum; none: the cell is left out) and written under the
 * target currency. Converted data is converted again only when forced or changed since (bcm_convertstatus).
 */
public class ConvertService implements IConvertService {

    /**
     * Decimal places kept when dividing; 100 divided by 3 gives 33.3333333333 with HALF_UP
     * rounding.
     */
    private static final int RATE_SCALE = 10;

    private final ICvtContext ctx;

    public ConvertService(ICvtContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Set<String> convert() {
        Set<String> errors = new LinkedHashSet<>(4);
        FixScopeParameter fix = ctx.getFixScopeParam();
        SimpleVo model = ctx.getModel();
        SimpleVo org = fix.getFixScopeByDimType(DimTypesEnum.ENTITY);
        SimpleVo scene = fix.getFixScopeByDimType(DimTypesEnum.SCENARIO);
        SimpleVo year = fix.getFixScopeByDimType(DimTypesEnum.YEAR);
        SimpleVo period = fix.getFixScopeByDimType(DimTypesEnum.PERIOD);
        SimpleVo src = fix.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        SimpleVo tgt = ctx.getCvtCurrency();
        // When source and target currency are the same there is nothing to convert and an empty
        // set is returned.
        if (src.number.equals(tgt.number)) {
            return errors;
        }
        String cube = model.number;
        IDNumberTreeNode srcNode = MemberReader.findCurrencyMemberByNum(cube, src.number);
        // The status record is keyed by the source currency's member id, which is looked up by
        // number in the cube.
        DynamicObject status = ConvertUtil.getConvertStatus(model.id, scene.id, year.id, period.id, org.id, srcNode.getId(), tgt.id,
                ctx.getProcess());
        // Unless the run is forced, a status already marked converted ends the call early with no
        // messages.
        if (!ctx.isForceExec() && ConvertStatusEnum.CONVERTED.getIndex().equals(status.getString("status"))) {
            return errors;
        }
        RateModel rate = ExchangeQueryHelper.getRateData(new BaseData(model.id, scene.id, year.id, period.id), org, src.number, tgt.number);
        // An identity comparison with the shared empty-rate constant, which stands for "no rate
        // found".
        if (rate == RateModel.EMPTY_RATE_MODEL) {
            errors.add(String.format(ResManager.loadKDString("组织 %1$s 找不到 %2$s 到 %3$s 的汇率。", "ConvertService_0", "fi-bcm-business",
                    new Object[0]), org.number, src.number, tgt.number));
            return errors;
        }
        List<String> crossDims = ConvertUtil.getCrossDims(model.id);
        // Holds the members that pin the written cells; the currency member is added only at the
        // write step.
        Map<String, String> fixed = new LinkedHashMap<>(8);
        fixed.put(PresetConstant.ENTITY_DIM, org.number);
        fixed.put(PresetConstant.SCENE_DIM, scene.number);
        fixed.put(PresetConstant.FY_DIM, year.number);
        fixed.put(PresetConstant.PERIOD_DIM, period.number);
        Map<String, String[]> filters = new HashMap<>(16);
        fixed.forEach((dim, member) -> filters.put(dim, new String[]{member}));
        filters.put(PresetConstant.CURRENCY_DIM, new String[]{src.number});
        // Scope entries are keyed by their dimension, so they may replace a fixed member's filter
        // for the same dimension.
        ctx.getScope().values().forEach(scope -> filters.put(scope.p1, scope.p2));
        if (ctx.getProcess() != null) {
            filters.put(PresetConstant.PROCESS_DIM, new String[]{ctx.getProcess()});
        }
        Map<String, ExchangeEnum> exchanges = ConvertUtil.getAccountExchanges(model.id);
        // The account's position in the pipe-separated cell key; when it is -1 the account is null
        // and every cell converts at the closing rate.
        int accountIndex = crossDims.indexOf(PresetConstant.ACCOUNT_DIM);
        Map<String, BigDecimal> converted = new LinkedHashMap<>(64);
        ConvertUtil.queryCells(cube, crossDims, filters).forEach((key, amount) -> {
            // The -1 limit keeps trailing empty members, so "A|B|" splits into three parts and the
            // positions match crossDims.
            String account = accountIndex < 0 ? null : key.split("\\|", -1)[accountIndex];
            // An account without an entry in exchanges is converted at the closing rate.
            ExchangeEnum exchange = exchanges.getOrDefault(account, ExchangeEnum.CLOSING);
            if (exchange == ExchangeEnum.NONE) {
                return;
            }
            BigDecimal r = exchange == ExchangeEnum.AVERAGE ? rate.getAverage() : rate.getClosing();
            // A zero rate adds a message for each affected cell, but the set keeps only one copy
            // of identical text.
            if (r.signum() == 0) {
                errors.add(String.format(ResManager.loadKDString("组织 %1$s 的 %2$s 到 %3$s 的汇率为0。", "ConvertService_1", "fi-bcm-business",
                        new Object[0]), org.number, src.number, tgt.number));
                return;
            }
            // With a rate of 7.1, an amount of 100 becomes 710 when multiplying, or 14.0845070423
            // when dividing.
            converted.put(key, rate.isMultiply() ? amount.multiply(r) : amount.divide(r, RATE_SCALE, RoundingMode.HALF_UP));
        });
        // A single error means nothing is saved and the status stays as it was.
        if (!errors.isEmpty()) {
            return errors;
        }
        // The fixed members are reused for the write, with the currency switched to the target.
        fixed.put(PresetConstant.CURRENCY_DIM, tgt.number);
        ConvertUtil.saveCells(cube, fixed, crossDims, converted, ctx.isNeedMonitorDataStatus());
        // Marking the status converted with a modification time makes later non-forced runs skip
        // this data.
        status.set("status", ConvertStatusEnum.CONVERTED.getIndex());
        status.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{status});
        return errors;
    }
}
