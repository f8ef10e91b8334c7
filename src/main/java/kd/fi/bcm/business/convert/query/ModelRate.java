/*
 * Chooses, per organization, the rate plan it converts with in one model, scene, year and period.
 * The constructor loads the model's enabled special plans once, drops those bound to another scene
 * or not effective in the year and period, and sorts the rest. getRateSchema resolves an
 * organization id lazily and caches its RateSchema; getRateSchemaByOrgNum maps a number to an id
 * and reuses that cache. findSchema walks the sorted plans and tests each plan's ranges. If no
 * plan matches, it falls back first to the base plan and then to the preset organization.
 */
package kd.fi.bcm.business.convert.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The rate plans of a model in one scene, year and period. An organization converts with the first
 * special plan (bcm_specialrate, enabled, of this scene or of none, effective in the year and period)
 * in descending execution order, then descending id, that has no ranges or whose ranges hold the
 * organization; else with the base plan (bcm_basecvtformula of scenario 0); else with the rate
 * organization RatePreset, converting automatically.
 */
public class ModelRate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BaseData baseData;
    /**
     * Holds the applicable special plans in match order; the list is filled and sorted once in the
     * constructor and only read afterwards.
     */
    private final List<DynamicObject> plans = new ArrayList<>(8);
    /**
     * Caches resolved plans by organization id, including the empty schema for unknown
     * organizations, so each organization is resolved at most once per instance.
     */
    private final Map<Long, RateSchema> schemas = new HashMap<>(16);

    public ModelRate(BaseData baseData) {
        this.baseData = baseData;
        long modelId = baseData.getModel().id;
        DynamicObject[] all = BusinessDataServiceHelper.load("bcm_specialrate",
                "id,scenario,executionorder,exchangerate,isautoconvert,entryentity,effective",
                new QFilter("model", "=", modelId).and("status", "=", "1").toArray());
        List<Long> yearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject plan : all) {
            DynamicObject scenario = plan.getDynamicObject("scenario");
            // A plan without a scenario applies to every scene, while one bound to another scene
            // is skipped.
            if (scenario != null && scenario.getLong("id") != baseData.getScene().id) {
                continue;
            }
            if (ConvertDifferenceHandle.isApply(baseData.getYear().id, baseData.getPeriod().id,
                    plan.getDynamicObjectCollection("effective"), yearIds)) {
                plans.add(plan);
            }
        }
        // Puts the highest execution order first and breaks ties by the higher id. For example,
        // orders 5, 5 and 3 with ids 10, 12 and 7 come out as ids 12, 10 and 7.
        plans.sort(Comparator.<DynamicObject>comparingInt(p -> p.getInt("executionorder")).reversed()
                .thenComparing(Comparator.<DynamicObject>comparingLong(p -> p.getLong("id")).reversed()));
    }

    public BaseData getBaseData() {
        return baseData;
    }

    /**
     * The rate plan of an organization (id), {@link RateSchema#EMPTY_RATE_SCHEMA} when the organization
     * does not exist or the model has no rate organization at all.
     */
    public RateSchema getRateSchema(Long orgId) {
        // An id not found among the cube's entity members gets the empty schema without any plan
        // being searched.
        return schemas.computeIfAbsent(orgId, id -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(baseData.getCube(), id);
            return org == IDNumberTreeNode.NotFoundTreeNode ? RateSchema.EMPTY_RATE_SCHEMA : findSchema(org.getNumber());
        });
    }

    /**
     * The rate plan of an organization given by number.
     */
    public RateSchema getRateSchemaByOrgNum(String orgNumber) {
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(baseData.getCube(), orgNumber);
        return org == IDNumberTreeNode.NotFoundTreeNode ? RateSchema.EMPTY_RATE_SCHEMA : getRateSchema(org.getId());
    }

    private RateSchema findSchema(String orgNumber) {
        long modelId = baseData.getModel().id;
        for (DynamicObject plan : plans) {
            DynamicObjectCollection ranges = plan.getDynamicObjectCollection("entryentity");
            // A plan with no ranges matches every organization; otherwise the loop stops at the
            // first range whose expanded members include the organization number.
            boolean hit = ranges.isEmpty();
            for (DynamicObject range : ranges) {
                if (hit) {
                    break;
                }
                Set<String> numbers = new HashSet<>(16);
                // Expands the range (a member, its bound and whether it is a property range) into
                // member numbers, collected here to test membership.
                new MembRangeItem(range.getDynamicObject("dimension").getString("membermodel"), range.getLong("memberid"), null,
                        RangeEnum.getRangeByVal(range.getInt("membbound")), range.getDynamicObject("propertyid") != null, modelId)
                        .matchItems(c -> numbers.add(c.number));
                hit = numbers.contains(orgNumber);
            }
            if (hit) {
                DynamicObject rateOrg = plan.getDynamicObject("exchangerate");
                // The first matching plan decides even when it has no rate organization; the
                // result is then the empty schema and the base plan is not consulted.
                return rateOrg == null ? RateSchema.EMPTY_RATE_SCHEMA
                        : new RateSchema(baseData, rateOrg.getLong("id"), rateOrg.getString("number"), plan.getBoolean("isautoconvert"));
            }
        }
        DynamicObject basic = QueryServiceHelper.queryOne("bcm_basecvtformula", "exchangerate.id,exchangerate.number,isautoconvert",
                new QFilter("model", "=", modelId).and("scenario", "=", 0L).toArray());
        // The base plan counts only when it names a rate organization; a zero id falls through to
        // the preset organization.
        if (basic != null && basic.getLong("exchangerate.id") != 0L) {
            return new RateSchema(baseData, basic.getLong("exchangerate.id"), basic.getString("exchangerate.number"), basic.getBoolean("isautoconvert"));
        }
        IDNumberTreeNode preset = MemberReader.findEntityMemberByNum(baseData.getCube(), "RatePreset");
        // The preset fallback is always marked as converting automatically, whatever any plan
        // says.
        return preset == IDNumberTreeNode.NotFoundTreeNode ? RateSchema.EMPTY_RATE_SCHEMA
                : new RateSchema(baseData, preset.getId(), preset.getNumber(), true);
    }
}
