package kd.fi.bcm.business.integrationnew.provider.my2eas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Reads the cells of the context's organization, scene, year, period and currency from this module's cube, by the
 * model dimensions the scheme maps from (the source dimensions of its source-to-target mappings).
 */
public class OlapDataBulider {

    public static final String AMOUNT = "amount";

    private final IIntegrateContext ctx;

    public OlapDataBulider(IIntegrateContext ctx) {
        this.ctx = ctx;
    }

    /** Whether the scheme maps from dimensions and every one of them is a dimension of the model. */
    public boolean checkCtx() {
        Set<String> sources = sourceDims();
        return !sources.isEmpty() && DimensionServiceHelper.getAllDim(ctx.getModel().p1).containsAll(sources);
    }

    /**
     * The query of the cells: the mapped dimensions other than the fixed ones selected, the fixed ones limited to
     * the context's members; dynamic-float data left out unless asked for; null when nothing is to be selected.
     */
    public SQLBuilder getOlapSql(boolean isDynaFloat) {
        List<String> select = new ArrayList<>(sourceDims());
        Map<String, String> fixed = new HashMap<>(8);
        fixed.put(PresetConstant.ENTITY_DIM, ctx.getOrg().p2);
        fixed.put(PresetConstant.SCENE_DIM, ctx.getScene().p2);
        fixed.put(PresetConstant.FY_DIM, ctx.getFy().p2);
        fixed.put(PresetConstant.PERIOD_DIM, ctx.getPeriod().p2);
        fixed.put(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);
        select.removeAll(fixed.keySet());
        if (select.isEmpty()) {
            return null;
        }
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(select.toArray(new String[0]));
        fixed.forEach(sql::addFilter);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setExcludeDynaData(!isDynaFloat);
        return sql;
    }

    /** The cells as rows: members by dimension number, the amount under "amount". */
    public BCMDataSet transToBcmDataSet(MDResultSet rs) {
        BCMDataSet set = new BCMDataSet();
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        rs.beforeFirst();
        while (rs.next()) {
            Row row = rs.getRow();
            StdMdRow out = new StdMdRow();
            for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
                String column = rs.getMetaData().getColumnName(i);
                Object value = row.getValue(i);
                if (money.equals(column)) {
                    out.put(AMOUNT, value == null ? null : new BigDecimal(value.toString()));
                } else {
                    out.put(column, value);
                }
            }
            set.addRow(out);
        }
        return set;
    }

    private Set<String> sourceDims() {
        Set<String> dims = new LinkedHashSet<>(8);
        for (MappedDimItem source : ctx.getMappedRelation().getSingleMappedRelationPair().rowKeySet()) {
            dims.add(source.getNumber());
        }
        return dims;
    }
}
