package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads settings of equity paper templates (bcm_papertemplate).
 */
public class PaperTemplateService {

    private static final String ENTITY = "bcm_papertemplate";

    private PaperTemplateService() {
    }

    /** The template's default relation type: the number of the first relation type it expands; "" when none. */
    public static String getDefaultRelationTypeNumber(long templateId) {
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "invrelationtype.fbasedataid.number",
                new QFilter[]{new QFilter("id", "=", templateId)})) {
            String number = row.getString("invrelationtype.fbasedataid.number");
            if (number != null && !number.isEmpty()) {
                return number;
            }
        }
        return "";
    }

    /** The template's spread type (how its relations float: by rows or by columns); "" when unknown. */
    public static String querySpreadType(long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne(ENTITY, "spreadtype", new QFilter[]{new QFilter("id", "=", templateId)});
        return template == null ? "" : template.getString("spreadtype");
    }
}
