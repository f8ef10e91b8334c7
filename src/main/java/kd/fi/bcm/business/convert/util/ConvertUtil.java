package kd.fi.bcm.business.convert.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Cube reads and writes, rates and conversion status shared by the conversions.
 */
public class ConvertUtil {

    private static final String[] FIXED_DIMS = {PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM, PresetConstant.CURRENCY_DIM};

    /** The model's dimensions other than organization, scenario, year, period and currency, in order. */
    public static List<String> getCrossDims(long modelId) {
        List<String> dims = new ArrayList<>(DimensionServiceHelper.getAllDim(modelId));
        for (String fixed : FIXED_DIMS) {
            dims.remove(fixed);
        }
        return dims;
    }

    /** The amounts of the cube's cells within the filters, by their cross-dimension members joined with "|". */
    public static Map<String, BigDecimal> queryCells(String cube, List<String> crossDims, Map<String, String[]> filters) {
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addSelectField(crossDims.toArray(new String[0]));
        filters.forEach(sql::addFilter);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, BigDecimal> cells = new LinkedHashMap<>(rs.size() * 2);
        rs.asMap().forEach((key, value) -> {
            if (value != null) {
                cells.put(key, new BigDecimal(value.toString()));
            }
        });
        return cells;
    }

    /** Writes amounts by cross-dimension members joined with "|" under the fixed members. */
    public static void saveCells(String cube, Map<String, String> fixed, List<String> crossDims, Map<String, BigDecimal> cells,
                                 boolean needMonitorDataStatus) {
        OlapSaveBuilder builder = new OlapSaveBuilder(cube);
        builder.setNeedMonitorDataStatus(needMonitorDataStatus);
        builder.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        fixed.forEach(builder::addFixedDimension);
        builder.setCrossDimensions(crossDims.toArray(new String[0]));
        List<Pair<String[], Object>> cellSet = new ArrayList<>(cells.size());
        cells.forEach((key, value) -> cellSet.add(Pair.onePair(key.split("\\|", -1), value)));
        builder.setCellSet(cellSet);
        builder.doSave();
    }

    /**
     * The rate an account converts with, by account number: its exchange, or average for profit and loss and
     * closing for the other accounts when it has none.
     */
    public static Map<String, ExchangeEnum> getAccountExchanges(long modelId) {
        Map<String, ExchangeEnum> exchanges = new HashMap<>(64);
        QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype,exchange", new QFilter("model", "=", modelId).toArray())
                .forEach(a -> {
                    ExchangeEnum exchange = ExchangeEnum.getExchangeEnumByIndex(a.getString("exchange"));
                    if (exchange == null) {
                        exchange = AccountTypeEnum.LOSS == AccountTypeEnum.getEnum(a.getString("accounttype")) ? ExchangeEnum.AVERAGE : ExchangeEnum.CLOSING;
                    }
                    exchanges.put(a.getString("number"), exchange);
                });
        return exchanges;
    }

    /** The rate of a rate setting for an exchange code (ExchangeEnum): average, closing, else none (zero). */
    public static BigDecimal getRate(RateModel rateModel, String realExchange) {
        ExchangeEnum exchange = ExchangeEnum.getExchangeEnumByIndex(realExchange);
        if (exchange == ExchangeEnum.AVERAGE) {
            return rateModel.getAverage();
        }
        return exchange == ExchangeEnum.CLOSING ? rateModel.getClosing() : BigDecimal.ZERO;
    }

    /** The rate of a rate setting for an exchange: average, closing, else none (zero). */
    public static BigDecimal getRate(RateModel rateModel, ExchangeEnum exchange) {
        if (exchange == ExchangeEnum.AVERAGE) {
            return rateModel.getAverage();
        }
        return exchange == ExchangeEnum.CLOSING ? rateModel.getClosing() : BigDecimal.ZERO;
    }

    /** The scale of amounts of the account in the currency and scene of the cube (CurrencyScaleHandler). */
    public static Integer getCurrencyScale(String cube, String sceneNum, String currencyNum, String accountNum) {
        return CurrencyScaleHandler.getNewCurrencyScale(MemberReader.findModelIdByNum(cube), sceneNum, currencyNum, accountNum);
    }

    /**
     * Marks the conversions of the given data (rows of Scenario, Year, Period, Entity, Currency and Process member
     * numbers) as changed since, into the given currency only when one is given.
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrencyNum) {
        Long modelId = MemberReader.findModelIdByNum(cube);
        for (Map<String, String> row : rows) {
            QFBuilder qf = new QFBuilder("model", "=", modelId)
                    .and("scene", "=", MemberReader.findScenaMemberByNum(cube, row.get(PresetConstant.SCENE_DIM)).getId())
                    .and("year", "=", MemberReader.findFyMemberByNum(cube, row.get(PresetConstant.FY_DIM)).getId())
                    .and("period", "=", MemberReader.findPeriodMemberByNum(cube, row.get(PresetConstant.PERIOD_DIM)).getId())
                    .and("entity", "=", MemberReader.findEntityMemberByNum(cube, row.get(PresetConstant.ENTITY_DIM)).getId())
                    .and("currency", "=", MemberReader.findCurrencyMemberByNum(cube, row.get(PresetConstant.CURRENCY_DIM)).getId());
            if (row.get(PresetConstant.PROCESS_DIM) != null) {
                qf.and("process", "=", row.get(PresetConstant.PROCESS_DIM));
            }
            if (cvtCurrencyNum != null) {
                IDNumberTreeNode cvt = MemberReader.findCurrencyMemberByNum(cube, cvtCurrencyNum);
                qf.and("cvtcurrency", "=", cvt.getId());
            }
            DynamicObject[] status = BusinessDataServiceHelper.load("bcm_convertstatus", "id,status", qf.toArray());
            for (DynamicObject s : status) {
                s.set("status", ConvertStatusEnum.UPDATED.getIndex());
            }
            SaveServiceHelper.save(status);
        }
    }

    /** The status row of one conversion, made when there is none. */
    public static DynamicObject getConvertStatus(long modelId, long sceneId, long yearId, long periodId, long entityId,
                                                 long currencyId, long cvtCurrencyId, String process) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_convertstatus", "id,status,modifytime", new QFBuilder("model", "=", modelId)
                .and("scene", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId).and("entity", "=", entityId)
                .and("currency", "=", currencyId).and("cvtcurrency", "=", cvtCurrencyId).and("process", "=", process == null ? "" : process).toArray());
        if (rows.length > 0) {
            return rows[0];
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_convertstatus");
        row.set("model", modelId);
        row.set("scene", sceneId);
        row.set("year", yearId);
        row.set("period", periodId);
        row.set("entity", entityId);
        row.set("currency", currencyId);
        row.set("cvtcurrency", cvtCurrencyId);
        row.set("process", process == null ? "" : process);
        row.set("status", "");
        return row;
    }
}
