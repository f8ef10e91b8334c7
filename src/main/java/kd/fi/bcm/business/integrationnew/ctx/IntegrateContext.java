package kd.fi.bcm.business.integrationnew.ctx;

import java.util.ArrayList;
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
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The context of an integration run of a scheme for an organization, year, period, currency and scene (member
 * ids of the scheme's model); the mappings are read from the scheme when the context is made.
 */
public class IntegrateContext implements IIntegrateContext {

    private final Pair<Long, String> schema;
    private final Pair<Long, String> model;
    private final Pair<Long, String> org;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> scene;
    private final DimMappedRelation mappedRelation;
    private final Map<String, Object> customParams = new HashMap<>(16);
    private final Map<MappedRow, ValueList> result = new LinkedHashMap<>(16);
    private List<MappedGroup> combineMappedGroup;

    public IntegrateContext(long schemeId, long orgId, long fyId, long periodId, long currencyId, long sceneId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,number,model.id,model.number",
                new QFilter("id", "=", schemeId).toArray());
        this.schema = Pair.onePair(schemeId, scheme.getString("number"));
        String cube = scheme.getString("model.number");
        this.model = Pair.onePair(scheme.getLong("model.id"), cube);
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
        DimMappedRelation.SingleDimRelationPair pair = mappedRelation.getSingeDimRelationByDimId(dimId);
        if (pair != null) {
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
     * The groups of the scheme's combined mappings (bcm_isgroupmap by group), each row with the source members of
     * its source entries; read on first use.
     */
    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        if (combineMappedGroup == null) {
            Map<String, MappedGroup> groups = new LinkedHashMap<>(8);
            for (DynamicObject map : BusinessDataServiceHelper.load("bcm_isgroupmap", "id,group,isgroupsrcmapentry",
                    new QFilter("schemeid", "=", schema.p1).toArray(), "dseq")) {
                MappedRow row = new MappedRow();
                for (DynamicObject src : map.getDynamicObjectCollection("isgroupsrcmapentry")) {
                    DynamicObject dim = BusinessDataServiceHelper.loadSingle("bcm_isbaseentlist", "id,number,name,entitynumber",
                            new QFilter("id", "=", src.getLong("srcdimension")).toArray());
                    if (dim != null) {
                        row.addSrcMapped(new MappedSourceItem(new MappedDimItem(dim.getLong("id"), dim.getString("number"), dim.getString("name"),
                                dim.getString("entitynumber")), src.getString("srcmembnumber")));
                    }
                }
                groups.computeIfAbsent(map.getString("group"), MappedGroup::new).addMappedRow(row);
            }
            combineMappedGroup = new ArrayList<>(groups.values());
        }
        return combineMappedGroup;
    }

    @Override
    public Set<Long> getAllVersionTemplateIds() {
        Set<Long> templateIds = new HashSet<>(8);
        QueryServiceHelper.query("bcm_isgroupmap", "templateid.id,templateid.group", new QFilter("schemeid", "=", schema.p1).toArray())
                .forEach(m -> {
                    long templateId = m.getLong("templateid.id");
                    long group = m.getLong("templateid.group");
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
