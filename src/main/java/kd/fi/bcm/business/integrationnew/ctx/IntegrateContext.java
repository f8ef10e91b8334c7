/*
 * Fixes what one integration run works in. The constructor reads the scheme's number and model,
 * resolves each member id to its number in that model, and loads the scheme's dimension mappings
 * once. The run's steps share the custom parameter map and the result map, which are mutable and
 * handed out directly. Combined mapping groups are built on the first call and reused after that.
 * Template ids are queried again on every call.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * The context of an integration run of a scheme for an organization, year, period, currency and scene (member
 * ids of the scheme's model); the mappings are read from the scheme when the context is made.
 */
public class IntegrateContext implements IIntegrateContext {

    /**
     * Each pair holds a member's id (p1) and its number; the scheme pair's p1 is the scheme id.
     */
    private final Pair<Long, String> schema;
    private final Pair<Long, String> model;
    private final Pair<Long, String> org;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> scene;
    private final DimMappedRelation mappedRelation;
    /**
     * Free-form values that one step of the run leaves for later steps.
     */
    private final Map<String, Object> customParams = new HashMap<>(16);
    /**
     * Insertion order keeps the results in the order the mapping rows were added.
     */
    private final Map<MappedRow, ValueList> result = new LinkedHashMap<>(16);
    /**
     * Stays null until getCombineMappedGroup first builds it, which is why it is not final.
     */
    private List<MappedGroup> combineMappedGroup;

    public IntegrateContext(long schemeId, long orgId, long fyId, long periodId, long currencyId, long sceneId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,number,model.id,model.number",
                new QFilter("id", "=", schemeId).toArray());
        this.schema = Pair.onePair(schemeId, scheme.getString("number"));
        // The model number is the cube that every member lookup below searches.
        String cube = scheme.getString("model.number");
        this.model = Pair.onePair(scheme.getLong("model.id"), cube);
        // Each id must name a member of the model, because the number is read straight off the
        // lookup result.
        this.org = Pair.onePair(orgId, MemberReader.findEntityMemberById(cube, orgId).getNumber());
        this.fy = Pair.onePair(fyId, MemberReader.findFyMemberById(cube, fyId).getNumber());
        this.period = Pair.onePair(periodId, MemberReader.findPeriodMemberById(cube, periodId).getNumber());
        this.currency = Pair.onePair(currencyId, MemberReader.findCurrencyMemberById(cube, currencyId).getNumber());
        this.scene = Pair.onePair(sceneId, MemberReader.findScenaMemberById(cube, sceneId).getNumber());
        this.mappedRelation = DimMappedRelation.load(schemeId);
    }

    @Override
    public Pair<Long, String> getSchema() {
        return schema;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    @Override
    public Pair<Long, String> getFy() {
        return fy;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    @Override
    public Pair<Long, String> getScene() {
        return scene;
    }

    @Override
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    @Override
    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        return mappedRelation;
    }

    @Override
    public MappedDimItem getMappedDimItemById(long dimId) {
        // Lookup order is the single-dimension pairs, then the multi-dimension source map, then
        // the target default values. Null is returned only when all three miss.
        DimMappedRelation.SingleDimRelationPair pair = mappedRelation.getSingeDimRelationByDimId(dimId);
        if (pair != null) {
            // A pair holds both sides, so the side whose id equals dimId is returned; when the
            // source id differs, the pair was found by its target.
            return pair.getSourceDimItem().getDimItem().getId() == dimId ? pair.getSourceDimItem().getDimItem() : pair.getTargetDimItem().getDimItem();
        }
        MappedDimItem source = mappedRelation.getMultiDimRelaionPair().getSourceDimMap().get(dimId);
        if (source != null) {
            return source;
        }
        DimMappedRelation.DimAndDefValRela target = mappedRelation.getTargetDefaultVals().get(dimId);
        return target == null ? null : target.getDimItem();
    }

    @Override
    public Map<Object, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap() {
        return mappedRelation.getSourceDefaultVals();
    }

    @Override
    public Map<Object, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap() {
        return mappedRelation.getTargetDefaultVals();
    }

    @Override
    public Map<MappedRow, ValueList> getResult() {
        return result;
    }

    /**
     * The groups of the scheme's combined mappings (bcm_isgroupmap by group), read on first use. Each mapping is a
     * row: its source entries (merged per source dimension, with their scope and priority) and its target members
     * by target dimension; computeoprt "-" negates the mapped amounts. Rows come by priority, highest first. A
     * mapping whose source is only an expression (isgroupsrcexprentry) takes no source member and is no row here.
     */
    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        // Built once per context; later calls return the same list, including any changes callers
        // made to it.
        if (combineMappedGroup == null) {
            List<DynamicObject> maps = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bcm_isgroupmap",
                    IntegrationUtil.getSelectField(null), new QFilter("schemeid", "=", schema.p1).toArray(), "dseq")));
            // List.sort is stable, so maps of equal priority keep their dseq order. For example,
            // maps whose highest priorities are 1, 3, 3 come out as 3, 3, 1, with the two 3s in
            // their loaded order.
            maps.sort(Comparator.comparingInt(IntegrateContext::priority).reversed());
            // Caches source dimensions by id across all maps. computeIfAbsent stores nothing for a
            // null result, so an id with no bcm_isbaseentlist row is queried again each time it
            // appears.
            Map<Long, MappedDimItem> dims = new HashMap<>(8);
            Map<String, MappedGroup> groups = new LinkedHashMap<>(8);
            for (DynamicObject map : maps) {
                // A map is skipped only when it has no member entries and at least one non-blank
                // expression. A map with neither kind of entry still becomes a row with no
                // sources.
                if (map.getDynamicObjectCollection("isgroupsrcmapentry").isEmpty()
                        && map.getDynamicObjectCollection("isgroupsrcexprentry").stream().anyMatch(e -> !StringUtils.isBlank(e.getString("expressions")))) {
                    continue;
                }
                // The flag is set when computeoprt equals the subtract symbol.
                MappedRow row = new MappedRow(ComputeOprtEnum.SUBTRACT.getSymbol().equals(map.getString("computeoprt")), map.getBoolean("isdyna"));
                for (DynamicObject src : map.getDynamicObjectCollection("isgroupsrcmapentry")) {
                    MappedDimItem dim = dims.computeIfAbsent(src.getLong("srcdimension"), id -> {
                        DynamicObject d = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id,number,name,entitynumber", new QFilter("id", "=", id).toArray());
                        return d == null ? null : new MappedDimItem(id, d.getString("number"), d.getString("name"), d.getString("entitynumber"));
                    });
                    // Entries whose source dimension cannot be found add nothing to the row.
                    if (dim == null) {
                        continue;
                    }
                    // A scope that is missing, empty or not a number falls back to 1.
                    String scope = src.getString("scope");
                    MappedSourceItem item = new MappedSourceItem(src.getLong("srcmember"), src.getString("srcmembnumber"), dim, src.getInt("seq"),
                            StringUtils.isNumeric(scope) ? Integer.parseInt(scope) : 1, false, src.getBoolean("istext"));
                    item.setPriority(src.getInt("priority"));
                    // A second entry for the same dimension number merges into the first. Only the
                    // first entry adds the item and attaches the dimension's single relation.
                    MappedSourceItem same = row.getSrcMapped().get(dim.getNumber());
                    if (same != null) {
                        same.mergeSourceItem(item);
                    } else {
                        row.addSrcMapped(item);
                        DimMappedRelation.SingleDimRelationPair relation = mappedRelation.getSingeDimRelationByDimId(dim.getId());
                        if (relation != null) {
                            row.putDimRelation(dim, relation);
                        }
                    }
                }
                for (DynamicObject tar : map.getDynamicObjectCollection("isgrouptargmapentry")) {
                    // Queried once per target entry, with no cache. An entry whose dimension no
                    // longer exists is skipped.
                    DynamicObject d = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel",
                            new QFilter("id", "=", tar.getLong("tardimension")).toArray());
                    if (d != null) {
                        row.addMappedTargetItem(new MappedTargetItem(tar.getLong("tarmember"), tar.getString("tarmembnumber"),
                                new MappedDimItem(d.getLong("id"), d.getString("number"), d.getString("name"), d.getString("membermodel"))));
                    }
                }
                // Groups follow the order in which their names first appear in the sorted maps,
                // and rows keep the sorted order within each group.
                groups.computeIfAbsent(map.getString("group"), MappedGroup::new).addMappedRow(row);
            }
            combineMappedGroup = new ArrayList<>(groups.values());
        }
        return combineMappedGroup;
    }

    /** The highest priority of a combined mapping's source entries. */
    private static int priority(DynamicObject map) {
        // A map with no source entries ranks as priority 0.
        return map.getDynamicObjectCollection("isgroupsrcmapentry").stream().mapToInt(e -> e.getInt("priority")).max().orElse(0);
    }

    @Override
    public Set<Long> getAllVersionTemplateIds() {
        // Rebuilt on every call; the set also removes ids that several maps share.
        Set<Long> templateIds = new HashSet<>(8);
        QueryServiceHelper.query("bcm_isgroupmap", "templateid.id,templateid.group", new QFilter("schemeid", "=", schema.p1).toArray())
                .forEach(m -> {
                    long templateId = m.getLong("templateid.id");
                    long group = m.getLong("templateid.group");
                    // A template that belongs to a group contributes every bcm_templateentity of
                    // that group. Otherwise the template alone is added, and a zero template id
                    // adds nothing.
                    if (group != 0L) {
                        QueryServiceHelper.query("bcm_templateentity", "id", new QFilter("group", "=", group).toArray())
                                .forEach(t -> templateIds.add(t.getLong("id")));
                    } else if (templateId != 0L) {
                        templateIds.add(templateId);
                    }
                });
        return templateIds;
    }
}
