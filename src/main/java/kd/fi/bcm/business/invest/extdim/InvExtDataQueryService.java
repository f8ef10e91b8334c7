package kd.fi.bcm.business.invest.extdim;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads the extended data of equity papers (bcm_extenddata_inv).
 */
public class InvExtDataQueryService {

    /**
     * The rows of the query's model (show number) and data model that match its dimension filters (Scenario,
     * Year, Period ... on the columns of the same name in lower case), field filters and custom filter, with the selected
     * fields plus id and datatype (which the result set always reads).
     */
    public DynamicObject[] populate(EdQueryComInfo edQueryComInfo) {
        QFBuilder qb = new QFBuilder("modelnumber", "=", edQueryComInfo.getShowNumber())
                .add("datamodel", "=", edQueryComInfo.getDatamodel());
        for (Map.Entry<String, String[]> dim : edQueryComInfo.getDimFilter().entrySet()) {
            qb.add(dim.getKey().toLowerCase(), "in", dim.getValue());
        }
        for (Map.Entry<String, ?> field : edQueryComInfo.getFilter().entrySet()) {
            qb.add(field.getKey(), "in", field.getValue());
        }
        if (edQueryComInfo.getCustomFilter() != null) {
            qb.add(edQueryComInfo.getCustomFilter());
        }
        String[] extselects = edQueryComInfo.getExtselects();
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "datatype"));
        fields.addAll(Arrays.asList(extselects == null || extselects.length == 0 ? InvExtDataConstant.getSelectField() : extselects));
        return QueryServiceHelper.query(InvExtDataConstant.ENTITY, String.join(",", fields), qb.toArray(), "id")
                .toArray(new DynamicObject[0]);
    }
}
