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
        QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", modelId).toArray(), "dseq,id")
                .forEach(d -> numbers.add(d.getString("number")));
        return numbers;
    }

    /**
     * 体系的维度编码，按维度顺序。
     *
     * @param modelId 体系id
     */
    public static List<String> getDimensionNumListByModel(long modelId) {
        return getAllDim(modelId);
    }

    /**
     * 体系是否有“我方组织”维度。
     *
     * @param modelId 体系id
     */
    public static boolean existsMyCompanyDim(long modelId) {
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
        DynamicObject[] scenes = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,applyperiod",
                new QFilter("id", "=", sceneId).and("model", "=", modelId).toArray());
        return scenes.length == 0 ? null : scenes[0].getDynamicObjectCollection("applyperiod");
    }

    /**
     * 体系中某成员树实体按编码查到的成员（id、number、name）；没有该编码时为 null。
     *
     * @param entity 成员树实体，如 bcm_accountmembertree
     * @param modelId 体系id
     * @param number 成员编码
     */
    public static DynamicObject queryMemberNameByNumber(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }
}
