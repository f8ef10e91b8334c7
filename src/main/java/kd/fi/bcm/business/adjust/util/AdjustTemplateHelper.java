/*
 * Reads adjustment templates and their assignment to units. getAssignOrgNumToTempIdCache finds the
 * template ids assigned to a unit number for a type and scenario. getAssignTemplateOrgDataRange
 * expands each assignment's range code around the unit into entity member ids.
 * getTemplateListCache loads whole templates, ordered by execute order and number, into
 * CommonAdjustTemplateModel objects: settings, common and spread dimensions sorted by seq, and
 * lines sorted by row through toEntry. The only state shared between the methods is the assignment
 * form name.
 */
package kd.fi.bcm.business.adjust.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * Adjustment (common paper) templates: which are given out to a unit ({@code bcm_adjusttmplassign})
 * and the orgs they take there, and the templates themselves ({@code bcm_papertemplate} with its
 * adjustment settings, lines and dimensions).
 */
public class AdjustTemplateHelper {

    private static final String ASSIGN = "bcm_adjusttmplassign";

    private AdjustTemplateHelper() {
    }

    /** The ids of the templates of the type given out to the unit with the number, in the scenario or in every scenario. */
    public static Collection<Long> getAssignOrgNumToTempIdCache(long modelId, long scenarioId, String orgNumber, String templateType) {
        // A linked set keeps the query order and drops repeats, such as a template assigned both
        // to the scenario and to every scenario.
        Set<Long> ids = new LinkedHashSet<>(16);
        QFilter[] filters = new QFBuilder("model", "=", modelId).add("entity.number", "=", orgNumber).add("templatetype", "=", templateType).toArray();
        // Scenario 0 marks an assignment that holds in every scenario, so those rows match
        // whatever scenarioId is asked for.
        QFilter scene = new QFilter("scenario", "=", scenarioId).or("scenario", "=", 0L);
        // The or-filter is appended as its own array element, so its two branches stay grouped
        // apart from the model, unit and type conditions.
        QFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = scene;
        QueryServiceHelper.query(ASSIGN, "template", all, "id").forEach(row -> ids.add(row.getLong("template")));
        return ids;
    }

    /** The orgs the template takes under the unit: the members in the range of its assignment to the unit. */
    public static Set<Long> getAssignTemplateOrgDataRange(long modelId, long unitOrgId, Long templateId) {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        IDNumberTreeNode unit = MemberReader.findEntityMemberById(modelId, unitOrgId);
        for (DynamicObject row : QueryServiceHelper.query(ASSIGN, "range", new QFBuilder("model", "=", modelId)
                .add("entity", "=", unitOrgId).add("template", "=", templateId).toArray())) {
            // The assignment's int range code, together with the unit's long number and number,
            // selects members of the entity member tree. The id of every matched member is
            // collected, so rows with overlapping ranges add each org once.
            new MembRangeItem("bcm_entitymembertree", unitOrgId, unit.getLongNumber(), unit.getNumber(), row.getInt("range"), false, modelId)
                    .matchItems(item -> orgIds.add(item.getId()));
        }
        return orgIds;
    }

    /** The templates with the ids, each read anew (the caller narrows their lines and orgs). */
    public static List<CommonAdjustTemplateModel> getTemplateListCache(long modelId, long scenarioId, Collection<Long> templateIds) {
        List<CommonAdjustTemplateModel> models = new ArrayList<>(templateIds.size());
        // An empty id list returns at once, before any scheme lookup or query.
        if (templateIds.isEmpty()) {
            return models;
        }
        SchemeContext sctx = SchemeContext.getInstance(modelId);
        Map<Long, Dimension> dims = new HashMap<>(16);
        // Dimensions are indexed by id so template dimension entries can resolve their
        // dimension_id. Entries naming a dimension missing from the model's scheme are skipped
        // below.
        sctx.getDimensions().forEach(dim -> dims.put(dim.getId(), dim));
        // Every field: the template is read whole, with its entries.
        Object[] tmplIds = QueryServiceHelper.queryPrimaryKeys("bcm_papertemplate", new QFBuilder("model", "=", modelId)
                .add("id", "in", templateIds).toArray(), "executeorder,number", -1).toArray();
        // Loading with the full bcm_papertemplate type fills every field and entry collection that
        // the mapping below reads.
        for (DynamicObject tmpl : BusinessDataServiceHelper.load(tmplIds, BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate").getDynamicObjectType())) {
            CommonAdjustTemplateModel model = new CommonAdjustTemplateModel();
            model.setId(tmpl.getLong("id"));
            model.setNumber(tmpl.getString("number"));
            model.setName(tmpl.getString("name"));
            DynamicObject process = tmpl.getDynamicObject("process");
            model.setProcess(process == null ? null : process.getString("number"));
            BigDecimal order = tmpl.getBigDecimal("executeorder");
            // An unset order becomes zero, and trailing zeros are stripped: 2.50 becomes 2.5, and
            // 100 becomes 1E+2 (scale -2).
            model.setExecuteOreder(order == null ? BigDecimal.ZERO : order.stripTrailingZeros());
            model.setSpreadManager(JsonSerializerUtil.toSpreadManager(tmpl.getString("data")));
            // Each settings row writes the same model fields, so if there are several rows, the
            // values of the last row stand.
            for (DynamicObject set : tmpl.getDynamicObjectCollection("adjsetting")) {
                model.setBussnesstype(set.getString("bussnesstype"));
                model.setBalancetype(set.getInt("balancetype"));
                model.setJournaltype(set.getString("journaltype"));
                model.setMultiplecurrency(set.getString("multiplecurrency"));
                // An unset currency reads as id 0, so this stores the string "0".
                model.setCvtBeforeCurrencyId(String.valueOf(set.getLong("cvtbeforecurrency_id")));
                model.setLinkCreateType(set.getString("linkcreatetype"));
                DynamicObject catalog = set.getDynamicObject("adjustcatalog");
                if (catalog != null) {
                    model.setTemplateCatalog(SimpleItem.newOne(catalog.getLong("id"), catalog.getString("number")));
                }
                long permClass = set.getLong("permclass_id");
                // A permission class id of 0 means none, and the model's permission class is then
                // left untouched.
                if (permClass != 0L) {
                    JSONObject pc = new JSONObject();
                    pc.put("id", permClass);
                    model.setPermClass(pc);
                }
            }
            // Sorting a copy orders the entries by seq without reordering the loaded template's
            // own collection.
            List<DynamicObject> comDims = new ArrayList<>(tmpl.getDynamicObjectCollection("comdimentry"));
            comDims.sort(Comparator.comparingInt(r -> r.getInt("seq")));
            for (DynamicObject com : comDims) {
                Dimension dim = dims.get(com.getLong("dimension_id"));
                if (dim != null) {
                    Member member = new Member();
                    // Only the member id is filled in; the other fields of the Member stay unset.
                    member.setId(com.getLong("member"));
                    model.getCommDimensionEntries().add(new CommDimensionEntry(dim, member, com.getInt("seq")));
                }
            }
            List<DynamicObject> spreadDims = new ArrayList<>(tmpl.getDynamicObjectCollection("spreaddimentry"));
            spreadDims.sort(Comparator.comparingInt(r -> r.getInt("seq")));
            for (DynamicObject spread : spreadDims) {
                Dimension dim = dims.get(spread.getLong("dimension_id"));
                if (dim != null) {
                    model.getSpreadDimensionEntries().add(new SpreadDimensionEntry(dim, spread.getInt("seq")));
                }
            }
            List<DynamicObject> lines = new ArrayList<>(tmpl.getDynamicObjectCollection("adjentry"));
            // Lines are ordered by row number. List.sort is stable, so lines with the same row
            // keep their loaded order.
            lines.sort(Comparator.comparingInt(r -> r.getInt("row")));
            for (DynamicObject line : lines) {
                model.getEntries().add(toEntry(line));
            }
            models.add(model);
        }
        return models;
    }

    private static CommonTemplateEntry toEntry(DynamicObject line) {
        CommonTemplateEntry entry = new CommonTemplateEntry();
        entry.setRow(line.getInt("row"));
        String dc = line.getString("dc");
        // dc is matched against each direction's OIndex. A null dc or one with no match falls back
        // to BORROW_PLUS_lOAN_MINUS.
        entry.setDc(Arrays.stream(DrCRDirectEnum.values()).filter(e -> e.getOIndex().equals(dc)).findFirst().orElse(DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS));
        entry.setValue(line.getBigDecimal("value"));
        entry.setBalanceLine(line.getBoolean("isbalance"));
        String formula = line.getString("formula");
        if (formula != null) {
            // Formulas are one per line, trimmed, with blank lines dropped: "a\n  \n b " gives [a,
            // b].
            Arrays.stream(formula.split("\n")).map(String::trim).filter(f -> !f.isEmpty()).forEach(entry.getFloatFormulas()::add);
        }
        String rowData = line.getString("rowdata");
        if (rowData != null && !rowData.trim().isEmpty()) {
            // rowdata is a JSON object mapping dimension to member id. Each value is parsed as a
            // Long through its text, so a non-numeric value throws NumberFormatException.
            JSON.parseObject(rowData).forEach((dim, member) -> entry.getRowData().put(dim, Long.valueOf(member.toString())));
        }
        // These three keys are written after the dimension entries, so they replace any dimension
        // key of the same name.
        entry.getRowData().put("groupnum", line.getString("groupnum"));
        entry.getRowData().put("description", line.getString("description"));
        entry.getRowData().put("calculatecontent", line.getString("calculatecontent"));
        return entry;
    }
}
