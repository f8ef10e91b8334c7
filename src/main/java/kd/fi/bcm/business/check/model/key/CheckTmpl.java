/*
 * Loads a check template and builds it in memory: the header, its lines sorted by seq, and for
 * each line its member ranges grouped by sign. load reads the template with its lines in one load
 * call and all detail rows of the template in one query. It then files each line's rows under
 * their sign, putting signs that start with "elim" on the elimination list and the rest on the
 * line's own list. Building a sign group looks each number up in the member tree its sign maps to,
 * so load fails on a sign that no tree matches.
 */
package kd.fi.bcm.business.check.model.key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A check template (bcm_checktmpl) with its lines (entryentity) and the member ranges of each line
 * (bcm_checktmplentrydetail).
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private Long modelId;
    /**
     * Filled by load and sorted by seq there; getEntries hands out this list itself, so a caller
     * that changes it changes the template.
     */
    private final List<Entry> entries = new ArrayList<>(16);

    /**
     * Loads a template with its lines, ordered by seq, and the members of each line.
     */
    public static CheckTmpl load(Long tmplId) {
        // The line fields come from the entryentity collection of this single load; the detail
        // rows are not part of it and are queried separately below.
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_checktmpl", "id,number,model,entryentity.seq,entryentity.dc,"
                + "entryentity.isdiffitem,entryentity.entrygroup,entryentity.changetype,entryentity.datasort,entryentity.rule,"
                + "entryentity.mycompany,entryentity.mappingaccount", new QFilter[]{new QFilter("id", "=", tmplId)});
        // An unknown id ends the load with a business exception whose message names the id.
        if (tmpls.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("对账模板“%s”不存在。", "CheckTmpl_0",
                    "fi-bcm-business", new Object[0]), tmplId));
        }
        DynamicObject dy = tmpls[0];
        CheckTmpl tmpl = new CheckTmpl();
        tmpl.id = dy.getLong("id");
        tmpl.number = dy.getString("number");
        tmpl.modelId = dy.getLong("model.id");
        // Resolved once and passed to every sign group, which looks its numbers up in this model's
        // trees.
        String modelNum = MemberReader.findModelNumberById(tmpl.modelId);
        // Detail rows keyed by the id of the line they belong to; a line with no rows later gets
        // an empty list, so its dims and elimDims stay empty.
        Map<Long, List<CheckTmplEntryDetail>> details = new HashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_checktmplentrydetail", "tmplentry,sign,member,membernumber,scope",
                new QFilter[]{new QFilter("checktmpl", "=", tmplId)});
        for (DynamicObject row : rows) {
            // One query covers every line of the template, and rows are appended to their line's
            // list in the order the query returns them.
            details.computeIfAbsent(row.getLong("tmplentry"), k -> new ArrayList<>(4)).add(new CheckTmplEntryDetail(
                    row.getString("sign"), row.getLong("member"), row.getString("membernumber"), row.getInt("scope")));
        }
        for (DynamicObject e : dy.getDynamicObjectCollection("entryentity")) {
            // Entry is an inner class, so each line is bound to this template instance, and
            // serializing a line also serializes the template.
            Entry entry = tmpl.new Entry();
            entry.id = e.getLong("id");
            entry.seq = e.getInt("seq");
            entry.dc = e.getInt("dc");
            entry.diffitem = e.getBoolean("isdiffitem");
            entry.entrygroup = e.getString("entrygroup");
            entry.changetype = e.getLong("changetype.id");
            entry.datasort = e.getLong("datasort.id");
            entry.rule = e.getLong("rule.id");
            entry.mycompany = e.getLong("mycompany.id");
            entry.mycompanyNumber = e.getString("mycompany.number");
            entry.mappingAccountId = e.getLong("mappingaccount.id");
            // Groups keep the order in which a sign first appears, and matching is case-sensitive:
            // rows with signs company, accounttree, company give a company group of two rows, then
            // an accounttree group of one.
            Map<String, List<CheckTmplEntryDetail>> bySign = details.getOrDefault(entry.id, new ArrayList<>(0)).stream()
                    .collect(Collectors.groupingBy(CheckTmplEntryDetail::getSign, LinkedHashMap::new, Collectors.toList()));
            bySign.forEach((sign, list) -> {
                EntryDetailWithSign withSign = new EntryDetailWithSign(sign, list, modelNum);
                // Only the prefix decides the list; for an elimination sign such as elimcompany,
                // treeOf drops the prefix before choosing the tree.
                if (sign.startsWith("elim")) {
                    entry.elimDims.add(withSign);
                } else {
                    entry.dims.add(withSign);
                }
            });
            tmpl.entries.add(entry);
        }
        // List.sort is stable, so lines with equal seq keep the order in which they were read.
        tmpl.entries.sort(Comparator.comparingInt(Entry::getSeq));
        return tmpl;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public Entry getEntry(Long entryId) {
        // Linear scan over the lines; returns null when no line has the id.
        return entries.stream().filter(e -> e.getId().equals(entryId)).findFirst().orElse(null);
    }

    /**
     * The members a template line sets for one sign, with the id of each number in that sign's tree.
     */
    public static class EntryDetailWithSign implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String sign;
        private final List<CheckTmplEntryDetail> details;
        /**
         * Numbers in the order their rows came; a number repeated by several rows is kept once.
         */
        private final Set<String> numberSet = new LinkedHashSet<>(4);
        /**
         * For each number, whether it was found and the id of the node the lookup returned; a
         * repeated number is looked up again and its entry overwritten.
         */
        private final Map<String, Pair<Boolean, Long>> numberIdMap = new HashMap<>(4);

        EntryDetailWithSign(String sign, List<CheckTmplEntryDetail> details, String modelNum) {
            this.sign = sign;
            this.details = details;
            String treeEntity = treeOf(sign);
            for (CheckTmplEntryDetail detail : details) {
                numberSet.add(detail.getNumber());
                // p1: the number stands in the model's tree
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, treeEntity, detail.getNumber());
                numberIdMap.put(detail.getNumber(), Pair.onePair(node != IDNumberTreeNode.NotFoundTreeNode, node.getId()));
            }
        }

        /** The member tree of a sign (as CheckUtil.getEntityBySign, kept here so the model stands alone). */
        private static String treeOf(String sign) {
            // Example: elimdim2 becomes dim2 and maps to the user-defined tree; a sign that
            // matches no branch throws, which aborts the whole load.
            String s = sign.startsWith("elim") ? sign.substring(4) : sign;
            if ("company".equals(s)) {
                return "bcm_icmembertree";
            } else if (s.startsWith("dim")) {
                return "bcm_userdefinedmembertree";
            } else if ("audittrail".equals(s)) {
                return "bcm_audittrialmembertree";
            } else if ("accounttree".equalsIgnoreCase(s)) {
                return "bcm_accountmembertree";
            }
            throw new KDBizException("unsupported detail sign!");
        }

        public String getSign() {
            return sign;
        }

        public List<CheckTmplEntryDetail> getDetails() {
            return details;
        }

        public Set<String> getNumberSet() {
            return numberSet;
        }

        public Map<String, Pair<Boolean, Long>> getNumberIdMap() {
            return numberIdMap;
        }
    }

    /**
     * One line of the template.
     */
    public class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;
        private int seq;
        private int dc;
        private boolean diffitem;
        private String entrygroup;
        private Long changetype;
        private Long datasort;
        private Long rule;
        private Long mycompany;
        private String mycompanyNumber;
        private Long mappingAccountId;
        private final List<EntryDetailWithSign> dims = new ArrayList<>(4);
        private final List<EntryDetailWithSign> elimDims = new ArrayList<>(4);

        public Long getId() {
            return id;
        }

        public int getSeq() {
            return seq;
        }

        /** 1 debit, 0 credit. */
        public int getDc() {
            return dc;
        }

        public boolean isDiffitem() {
            return diffitem;
        }

        public String getEntrygroup() {
            return entrygroup;
        }

        public Long getChangetype() {
            return changetype;
        }

        public Long getDatasort() {
            return datasort;
        }

        public Long getRule() {
            return rule;
        }

        public Long getMycompany() {
            return mycompany;
        }

        public String getMycompanyNumber() {
            return mycompanyNumber;
        }

        public Long getMappingAccountId() {
            return mappingAccountId;
        }

        /** The account numbers of the line (sign accounttree), in the order set. */
        public Collection<String> getAccountNumbers() {
            // Collects from every accounttree group regardless of case, so groups that load split
            // by case are merged here; the result is a new set in which repeated numbers collapse.
            return dims.stream().filter(d -> "accounttree".equalsIgnoreCase(d.getSign())).flatMap(d -> d.getNumberSet().stream())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /** The line's own dimension members (company, dim1...dim6, audittrail, accounttree). */
        public List<EntryDetailWithSign> getDims() {
            return dims;
        }

        /** The elimination dimension members (signs elimcompany, elimdim1..., elimaudittrail). */
        public List<EntryDetailWithSign> getElimDims() {
            return elimDims;
        }
    }
}
