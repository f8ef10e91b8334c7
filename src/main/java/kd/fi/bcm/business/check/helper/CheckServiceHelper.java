/*
 * Processes the differences of stored check records and rebuilds their sums. check loads the named
 * records with their lines and converts each one still waiting into a CheckRecord model tied to
 * its template. It balances that model group by group, copies the resulting lines back onto the
 * loaded record and saves all changed records together. sumCheckRecord works on one scope of
 * model, scene, year, period, merge organizations and templates: it keeps the numbers of the old
 * sums, deletes those sums and their links, then groups the current records into new sums with one
 * link per record.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.sum.CheckSumHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckRecordTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Runs the reconciliation of check records and sums them.
 */
public class CheckServiceHelper {

    /** Status of a record whose difference was processed and eliminated. */
    public static final int STATUS_ELIMINATED = 2;
    /** Status of a record waiting for elimination. */
    public static final int STATUS_TOCHECK = 1;

    private CheckServiceHelper() {
    }

    /**
     * Processes the differences of the check records named by the parameter "checkRecordIds" (status 1 only): each
     * group of lines is balanced by {@link CheckRecord#diffProcess} with the mode and method given, the lines take
     * the eliminated amounts and filled difference lines, and the record becomes status 2, eliminated
     * automatically (isautoelim "2"). The result's data holds the ids processed under "checked".
     */
    public static CheckResult check(CheckContext ctx, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        CheckParam param = ctx.getCheckParam();
        // The value is cast to a set without a check, so the caller must put a Set of record ids
        // under this name.
        Set<Long> ids = param.get("checkRecordIds");
        // Without ids nothing is read or saved and a failed result is returned.
        if (ids == null || ids.isEmpty()) {
            return CheckResult.fail(ResManager.loadKDString("没有需要核对的对账记录。", "CheckServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
        // Every field: the record is read whole, with its lines, and saved back.
        Object[] recordIds = QueryServiceHelper.queryPrimaryKeys("bcm_checkrecord", new QFilter[]{
                new QFilter("model", "=", param.getModel().p1), new QFilter("id", "in", ids)}, null, -1).toArray();
        // Loading with the full entity type brings each record's line collection, which toModel
        // reads and writeBack changes in place.
        DynamicObject[] records = BusinessDataServiceHelper.load(recordIds, BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord").getDynamicObjectType());
        int mode = diffPair.p1.getValue();
        int method = diffPair.p2.getValue();
        // One template per id is loaded for the whole call, however many records share it.
        Map<Long, CheckTmpl> tmpls = new HashMap<>(4);
        List<DynamicObject> changed = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            // Records in any other status are left unchanged, not saved and not listed under
            // checked.
            if (record.getInt("status") != STATUS_TOCHECK) {
                continue;
            }
            CheckTmpl tmpl = tmpls.computeIfAbsent(record.getLong("checktmpl.id"), CheckTmpl::load);
            CheckRecord model = toModel(record, tmpl);
            BigDecimal difference = BigDecimal.ZERO;
            // Difference lines are left out of the totals so earlier difference lines don't count
            // as own or opposite amounts; groups keep the order their first line appears in.
            Map<String, List<CheckRecord.Entry>> groups = model.getEntries().stream().filter(e -> !e.isDi())
                    .collect(Collectors.groupingBy(CheckRecord.Entry::getGroup, LinkedHashMap::new, Collectors.toList()));
            for (Map.Entry<String, List<CheckRecord.Entry>> group : groups.entrySet()) {
                BigDecimal abSum = BigDecimal.ZERO;
                BigDecimal baSum = BigDecimal.ZERO;
                for (CheckRecord.Entry e : group.getValue()) {
                    if (e.isAb()) {
                        abSum = abSum.add(e.getValue());
                    } else {
                        baSum = baSum.add(e.getValue());
                    }
                }
                // own and opposite totals are compared as amounts that cancel: the opposite side is negated unless
                // the record is single debit/credit, where the difference is their sum
                baSum = model.isSingleDC() ? baSum : baSum.negate();
                // Each group's share of the record's difference comes from totals read before
                // diffProcess runs on that group.
                difference = difference.add(model.isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum));
                // diffProcess receives the opposite total already in the sign chosen above.
                model.diffProcess(group.getKey(), abSum, baSum, mode, method);
            }
            // The record type is worked out only after every group has been balanced.
            model.dealRecordTypeEnum();
            // Lines are copied back before the header fields are set, and only the loaded record
            // object is changed here; nothing reaches storage until the save below.
            writeBack(record, model);
            // Status 2 marks the record as eliminated, so a later call skips it at the status
            // check.
            record.set("status", STATUS_ELIMINATED);
            record.set("isautoelim", "2");
            record.set("diffmode", mode);
            record.set("diffmethod", method);
            record.set("difference", difference);
            record.set("modifierid", RequestContext.get().getCurrUserId());
            record.set("modifytime", TimeServiceHelper.now());
            changed.add(record);
        }
        // All changed records go in one save; when none changed no save is made, yet the result is
        // still a success counting zero.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        Map<String, Object> data = new HashMap<>(2);
        // The ids are read from the records just saved, one per processed record.
        data.put("checked", changed.stream().map(d -> d.getLong("id")).collect(Collectors.toSet()));
        return CheckResult.success(String.format(ResManager.loadKDString("已核对%s条对账记录。", "CheckServiceHelper_1",
                "fi-bcm-business", new Object[0]), changed.size()), data);
    }

    /**
     * Builds the model from the loaded record: header ids and numbers, the single debit/credit
     * flag, fresh empty type and group-mode maps, and one line per stored row with its template
     * entry, flags, members and amounts.
     */
    private static CheckRecord toModel(DynamicObject record, CheckTmpl tmpl) {
        CheckRecord model = new CheckRecord();
        model.setTmpl(tmpl);
        model.setId(record.getLong("id"));
        model.setNumber(record.getString("number"));
        model.setModelid(record.getLong("model.id"));
        model.setSceneid(record.getLong("scene.id"));
        model.setYearid(record.getLong("year.id"));
        model.setPeriodid(record.getLong("period.id"));
        model.setProcessid(record.getLong("process.id"));
        model.setCurrencyid(record.getLong("currency.id"));
        model.setEntityid(record.getLong("entity.id"));
        model.setSingleDC(record.getBoolean("issingledc"));
        model.setCheckconfig(record.getString("checkconfig"));
        model.setRecordTypeEnumMap(new HashMap<String, CheckRecordTypeEnum>(4));
        model.setGroupDiffMap(new HashMap<>(4));
        String my = record.getString("myentity.number");
        String op = record.getString("oppositeentity.number");
        Map<String, String> orgmap = new LinkedHashMap<>(2);
        // One organization-map entry: own and opposite company numbers joined by '&', e.g. A&B,
        // mapped to the record's organization number.
        orgmap.put(my + '&' + op, record.getString("entity.number"));
        model.setOrgmap(orgmap);
        List<CheckRecord.Entry> entries = new ArrayList<>(16);
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            // Each line is an inner instance created on this model, so it belongs to this record.
            CheckRecord.Entry e = model.new Entry();
            e.setId(row.getLong("id"));
            e.setSeq(row.getInt("seq"));
            // The stored template-entry id is resolved against the template loaded for this
            // record.
            e.setTmplEntry(tmpl.getEntry(row.getLong("checktmplentry")));
            e.setDi(row.getBoolean("isdiffitem"));
            e.setAb(row.getBoolean("isab"));
            e.setDc(row.getInt("dc"));
            e.setEntrymodel(model.getModelid());
            e.setEntryorg(row.getLong("entryorg.id"));
            e.setEntrymycompany(row.getLong("entrymycompany.id"));
            e.setEntrycompany(row.getLong("entrycompany.id"));
            e.setEntrycompanynumber(row.getString("entrycompany.number"));
            e.setEntrydebitaccout(row.getLong("entrydebitaccout.id"));
            e.setEntrycreditaccout(row.getLong("entrycreditaccout.id"));
            e.setEntrychangetype(row.getLong("entrychangetype"));
            e.setEntrydim1(row.getLong("entrydim1"));
            e.setEntrydim2(row.getLong("entrydim2"));
            e.setEntrydim3(row.getLong("entrydim3"));
            e.setEntrydim4(row.getLong("entrydim4"));
            e.setEntrydim5(row.getLong("entrydim5"));
            e.setEntrydim6(row.getLong("entrydim6"));
            e.setEntryaudittrail(row.getLong("entryaudittrail"));
            e.setEntrydebit(row.getBigDecimal("entrydebit"));
            e.setEntrycredit(row.getBigDecimal("entrycredit"));
            e.setEntrydebelimvalue(row.getBigDecimal("entrydebelimval"));
            e.setEntrycreelimvalue(row.getBigDecimal("entrycreelimval"));
            e.setOcmoney(row.getBigDecimal("entryocmoney"));
            entries.add(e);
        }
        model.setEntries(entries);
        return model;
    }

    /** Writes the lines of the model back to the record: changed lines in place, new difference lines added. */
    private static void writeBack(DynamicObject record, CheckRecord model) {
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        // Rows are found by line id; on a duplicate id the first row is kept.
        Map<Long, DynamicObject> byId = rows.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r, (a, b) -> a));
        for (CheckRecord.Entry e : model.getEntries()) {
            DynamicObject row = byId.get(e.getId());
            // A line with no row yet, such as a new difference line, gets a new row carrying the
            // line's id.
            if (row == null) {
                row = rows.addNew();
                row.set("id", e.getId());
            }
            row.set("seq", e.getSeq());
            // A line without template entry stores 0 as its template-entry id.
            row.set("checktmplentry", e.getTmplEntry() == null ? 0L : e.getTmplEntry().getId());
            row.set("isdiffitem", e.isDi());
            row.set("isab", e.isAb());
            row.set("dc", e.getDc());
            row.set("entrycompany", e.getEntrycompany());
            row.set("entrydebitaccout", e.getEntrydebitaccout());
            row.set("entrycreditaccout", e.getEntrycreditaccout());
            row.set("entrydebit", e.getEntrydebit());
            row.set("entrycredit", e.getEntrycredit());
            row.set("entrydebelimval", e.getEntrydebelimvalue());
            row.set("entrycreelimval", e.getEntrycreelimvalue());
            row.set("entrydiffmode", e.getEntryDiffMode());
            row.set("entrydiffmethod", e.getEntryDiffMethod());
            row.set("difftype", e.getDiffType());
            row.set("ismerge", e.isMerge());
            // Fields not set here, such as the dimension members and the base-currency amount,
            // keep their stored values.
            row.set("groupkey", e.getGroup());
        }
    }

    /**
     * Sums the check records of the merge organizations and templates of the parameter (all templates when none is
     * named) for its scene, year and period again: the old sums and their links go, one sum is made per merge
     * organization, template, pair of companies, status and isautoelim, keeping the number an old sum of the same
     * key had and taking new numbers from the code rule otherwise.
     */
    public static void sumCheckRecord(CheckParam param) {
        // The same filter selects the old sums and the records, so the rebuilt sums cover exactly
        // the scope deleted.
        QFBuilder qf = new QFBuilder("model", "=", param.getModel().p1);
        qf.add("scene", "=", param.getScene().p1);
        qf.add("year", "=", param.getYear().p1);
        qf.add("period", "=", param.getPeriod().p1);
        qf.add("entity", "in", param.getMergeEntityIds());
        // Without template ids every template in the scope is included.
        if (param.getCheckTmpl() != null && param.getCheckTmpl().p1 != null) {
            qf.add("checktmpl", "in", param.getCheckTmpl().p1);
        }
        String fields = "id,number,model,entity,checktmpl,myentity,oppositeentity,status,isautoelim";
        // createtype is read only for the old sums, which are handed to CheckSumHelper to cache
        // their numbers.
        DynamicObjectCollection oldSums = QueryServiceHelper.query("bcm_checkrecordsum", fields + ",createtype", qf.toArray());
        Map<String, String> numbers = new HashMap<>(16);
        // Numbers are cached before the delete, so new sums of the same key can reuse them.
        CheckSumHelper.cachecheckRecordSumNums(oldSums, numbers);
        if (!oldSums.isEmpty()) {
            Set<Long> oldIds = oldSums.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            // Old sums are removed with their links before new ones are built, so a rerun does not
            // double them.
            DeleteServiceHelper.delete("bcm_checkrecord_link", new QFilter[]{new QFilter("checkrecordsum", "in", oldIds)});
            DeleteServiceHelper.delete("bcm_checkrecordsum", new QFilter[]{new QFilter("id", "in", oldIds)});
        }
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord", fields, qf.toArray());
        // Key example: organization 11, template 22, companies 33 and 44, status 1 and isautoelim
        // 2 give 11.22.33.44.1.2; groups keep first-appearance order.
        Map<String, List<DynamicObject>> groups = records.stream().collect(Collectors.groupingBy(r -> String.join(".",
                r.getString("entity"), r.getString("checktmpl"), r.getString("myentity"), r.getString("oppositeentity"),
                r.getString("status"), r.getString("isautoelim")), LinkedHashMap::new, Collectors.toList()));
        List<DynamicObject> sums = new ArrayList<>(groups.size());
        List<DynamicObject> links = new ArrayList<>(records.size());
        for (List<DynamicObject> group : groups.values()) {
            // Every record of a group shares the key fields, so the first supplies the sum's
            // header.
            DynamicObject first = group.get(0);
            DynamicObject sum = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
            // The id is made here so the links can point to the sum before either is saved.
            long sumId = GlobalIdUtil.genGlobalLongId();
            sum.set("id", sumId);
            sum.set("model", param.getModel().p1);
            sum.set("scene", param.getScene().p1);
            sum.set("year", param.getYear().p1);
            sum.set("period", param.getPeriod().p1);
            for (String f : new String[]{"entity", "checktmpl", "myentity", "oppositeentity"}) {
                sum.set(f, first.getLong(f));
            }
            sum.set("status", first.getInt("status"));
            sum.set("isautoelim", first.getString("isautoelim"));
            sum.set("createtype", "0");
            sum.set("createtime", TimeServiceHelper.now());
            sums.add(sum);
            for (DynamicObject r : group) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord_link");
                link.set("id", GlobalIdUtil.genGlobalLongId());
                link.set("model", param.getModel().p1);
                link.set("checkrecordsum", sumId);
                link.set("checkrecord", r.getLong("id"));
                links.add(link);
            }
        }
        // With no records the old sums stay deleted and nothing new is saved.
        if (!sums.isEmpty()) {
            // Sums are numbered and saved before their links.
            CheckSumHelper.batchDealRecordSumNumber(sums, numbers);
            SaveServiceHelper.save(sums.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }
}
