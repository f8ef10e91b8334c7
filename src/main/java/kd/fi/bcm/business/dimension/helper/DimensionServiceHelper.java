/*
 * Reads a consolidation model's dimensions, year members, scenario periods and scenario org
 * schemes through static, stateless lookups that need no call order. Year members come from the
 * MemberReader tree cache, plain rows come from QueryServiceHelper, and scenario period
 * collections come from entities loaded with BusinessDataServiceHelper.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 维度及维度成员的查询服务。
 */
public class DimensionServiceHelper {

    private DimensionServiceHelper() {
    }

    /**
     * 体系所有财年（财年维度的明细成员）的编码，按顺序以逗号连接；体系还没有财年时为空串。
     * 期间的“使用年度”取它，即在所有财年使用。
     *
     * @param modelId 体系id
     */
    public static String getAllUseYear(long modelId) {
        // Only leaves that have a parent are kept, so the root of the year tree is left out even
        // when it has no children; with leaves A and B under the root the result is "A,B", and a
        // tree with only the root gives "".
        return MemberReader.getAllNodeFromCache(DimEntityNumEnum.YEAR.getEntityNum(), modelId).values().stream()
                .filter(IDNumberTreeNode::isLeaf)
                .filter(node -> node.getParent() != null)
                .map(IDNumberTreeNode::getNumber)
                .collect(Collectors.joining(","));
    }

    /**
     * 体系的维度编码，按维度顺序；返回的列表可修改。
     *
     * @param modelId 体系id
     */
    public static List<String> getAllDim(long modelId) {
        List<String> numbers = new ArrayList<>(16);
        // Sorting on dseq and then id keeps dimensions with an equal dseq in a fixed order between
        // calls.
        QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", modelId).toArray(), "dseq,id")
                .forEach(d -> numbers.add(d.getString("number")));
        // Each call builds a new list, which is why a caller may change it freely.
        return numbers;
    }

    /**
     * 体系的维度编码，按维度顺序。
     *
     * @param modelId 体系id
     */
    public static List<String> getDimensionNumListByModel(long modelId) {
        // Gives the same result as getAllDim, including its order.
        return getAllDim(modelId);
    }

    /**
     * 体系是否有“我方组织”维度。
     *
     * @param modelId 体系id
     */
    public static boolean existsMyCompanyDim(long modelId) {
        // A dimension id of 0 is taken to mean the model has no such dimension.
        return MemberReader.getDimensionIdByNum(modelId, PresetConstant.MYCOMPANY_DIM) != 0L;
    }

    /**
     * 预置维度编码（不区分大小写）对应的成员树实体；自定义维度为自定义成员树。
     *
     * @param dimNum 维度编码
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        return DimEntityNumEnum.getEntieyNumByNumber(dimNum);
    }

    /**
     * 体系所有财年（财年维度的明细成员）的id，按顺序。
     *
     * @param modelId 体系id
     */
    public static List<Long> getYearIdsByModel(long modelId) {
        // Uses the same leaf-with-parent filter as getAllUseYear, so these ids line up with the
        // numbers it joins.
        return MemberReader.getAllNodeFromCache(DimEntityNumEnum.YEAR.getEntityNum(), modelId).values().stream()
                .filter(IDNumberTreeNode::isLeaf)
                .filter(node -> node.getParent() != null)
                .map(IDNumberTreeNode::getId)
                .collect(Collectors.toList());
    }

    /**
     * 情景的适用期间（多选基础资料 applyperiod，每行的 fbasedataid 为期间成员）；情景不属于该体系时为 null。
     *
     * @param modelId 体系id
     * @param sceneId 情景id
     */
    public static DynamicObjectCollection getScenePeriod(long modelId, long sceneId) {
        // Filtering on the model as well as the id means a scene of another model loads no row,
        // which the next line turns into null.
        DynamicObject[] scenes = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,applyperiod",
                new QFilter("id", "=", sceneId).and("model", "=", modelId).toArray());
        return scenes.length == 0 ? null : scenes[0].getDynamicObjectCollection("applyperiod");
    }

    /**
     * 体系各情景（编码）的适用期间编码；没有适用期间的情景不在其中。
     *
     * @param modelId 体系id
     */
    public static java.util.Map<String, List<String>> getScenePeriodMap(long modelId) {
        java.util.Map<String, List<String>> result = new java.util.HashMap<>(8);
        // The whole scene objects are loaded here so that each scene's applyperiod multi-select
        // rows can be walked.
        for (DynamicObject scene : BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,applyperiod",
                new QFilter("model", "=", modelId).toArray())) {
            for (DynamicObject period : scene.getDynamicObjectCollection("applyperiod")) {
                // A row whose member reference is null is skipped, so a scene whose rows all lack
                // a member never gets a key.
                DynamicObject member = period.getDynamicObject("fbasedataid");
                if (member != null) {
                    // The list is created on the scene's first valid period, and its period
                    // numbers keep the row order.
                    result.computeIfAbsent(scene.getString("number"), k -> new ArrayList<>(12)).add(member.getString("number"));
                }
            }
        }
        return result;
    }

    /**
     * 体系自定义维度的编码（byName 时为名称）到其映射字段（fieldmapped，dim1…）。
     *
     * @param modelId 体系id
     * @param byName 是否以名称为键
     */
    public static java.util.Map<String, String> getUserDefineDimensionNameAndMapByModel(long modelId, boolean byName) {
        java.util.Map<String, String> result = new java.util.LinkedHashMap<>(8);
        // With issysdimension "0" only user-defined dimensions are kept, and the LinkedHashMap
        // keeps their dseq order. When two dimensions share a key, the later one overwrites the
        // earlier.
        QueryServiceHelper.query("bcm_dimension", "number,name,fieldmapped", new QFilter("model", "=", modelId)
                .and("issysdimension", "=", "0").toArray(), "dseq")
                .forEach(d -> result.put(d.getString(byName ? "name" : "number"), d.getString("fieldmapped")));
        return result;
    }

    /**
     * 体系中某成员树实体按编码查到的成员（id、number、name）；没有该编码时为 null。
     *
     * @param entity 成员树实体，如 bcm_accountmembertree
     * @param modelId 体系id
     * @param number 成员编码
     */
    public static DynamicObject queryMemberNameByNumber(String entity, long modelId, String number) {
        // The result holds id, number and name, or is null when the number is not in the model.
        return QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /**
     * The consolidation schemes (org schemes) the scenario applies to, from its multi-select applyorgscheme; empty
     * when it applies to all.
     */
    public static java.util.Set<Long> getSceneApplyOrgSchemeIds(long modelId, long sceneId) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(8);
        // A query on the multi-select field returns one row per selected scheme, or a single row
        // with a zero id when none is selected.
        for (DynamicObject row : QueryServiceHelper.query("bcm_scenemembertree", "applyorgscheme.fbasedataid",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", sceneId)})) {
            long id = row.getLong("applyorgscheme.fbasedataid");
            // Zero ids are dropped, so "applies to all" ends up as an empty set, and the
            // LinkedHashSet drops duplicate schemes.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The id of the row of the entity with the number in the model, 0 when there is none. */
    public static long getIdByNum(String entity, long modelId, String number) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        // When several rows share the number, the id of the first row returned is used.
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }
}
