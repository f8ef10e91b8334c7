package kd.fi.bcm.business.innertrade.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads inner-trade data: the rows of the inner-trade reports of a template in a version and currency, kept by the
 * orgs below a merge org, with the template's fields.
 */
public class QueryIntrDataHelper {

    private QueryIntrDataHelper() {
    }

    /**
     * The data of the template for the merge org: the template's fields in order, and the rows of the reports of the
     * merge org and the orgs below it in the version and currency, each with its values by field number.
     */
    public static IntrTable queryIntrDataByParam(IntrMergeParam param) {
        List<IntrField> head = new ArrayList<>();
        for (DynamicObject field : QueryServiceHelper.query("bcm_intrtemplatefield", "id,number,formula,formulaseq",
                new QFBuilder("template", "=", param.getTemplateId()).toArray(), "seq")) {
            head.add(new IntrField(field.getLong("id"), field.getString("number"), field.getString("formula"), field.getInt("formulaseq")));
        }
        IDNumberTreeNode mergeOrg = MemberReader.findEntityMemberById(param.getModel().p1, param.getEntity().p1);
        List<Long> orgIds = new ArrayList<>(mergeOrg.getAllChildrenIds());
        orgIds.add(mergeOrg.getId());
        List<IntrRow> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_intrreportdata", "id,data", new QFBuilder("report.model", "=", param.getModel().p1)
                .and("report.papertemplate", "=", param.getTemplateId()).and("report.entity", "in", orgIds)
                .and("report.scenario", "=", param.getScenario().p1).and("report.year", "=", param.getYear().p1)
                .and("report.period", "=", param.getPeriod().p1).and("report.currency", "=", param.getCurrency().p1).toArray(), "id")) {
            Map<String, Object> data = new LinkedHashMap<>(JSON.parseObject(row.getString("data")));
            rows.add(new IntrRow(row.getLong("id"), data));
        }
        return new IntrTable(head, rows);
    }

    /**
     * The rows (every field) of the extension model (bcm_extenddata_bus) of the merge org in the version and currency.
     */
    public static DynamicObjectCollection queryMergeData(String modelNumber, String extModelNumber, String orgNumber,
                                                         String scenario, String year, String period, String currency) {
        String fields = String.join(",", EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet());
        return QueryServiceHelper.query("bcm_extenddata_bus", fields, new QFBuilder("modelnumber", "=", modelNumber)
                .and("datamodel", "=", extModelNumber).and("org", "=", orgNumber).and("scenario", "=", scenario)
                .and("year", "=", year).and("period", "=", period).and("currency", "=", currency).toArray());
    }
}
