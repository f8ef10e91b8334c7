package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Helpers for the dynamic shareholding ratios of organizations.
 */
public class InvDynamicStockRatioHelper {

    private InvDynamicStockRatioHelper() {
    }

    /**
     * The organizations of the highest level number among the given ones, i.e. those deepest in
     * the tree, in the order given: of the common parents of some organizations that is the
     * nearest one. Empty for no organizations.
     */
    public static List<IDNumberTreeNode> findHighLevel(Collection<IDNumberTreeNode> nodes) {
        int level = Integer.MIN_VALUE;
        List<IDNumberTreeNode> out = new ArrayList<>(4);
        for (IDNumberTreeNode node : nodes) {
            if (node.getLevel() > level) {
                level = node.getLevel();
                out.clear();
            }
            if (node.getLevel() == level) {
                out.add(node);
            }
        }
        return out;
    }

    /**
     * The change-type ratios (level 2) of the merge nodes in a scenario, year and period with the given statuses,
     * loaded whole (the fields asked for, their references and the templates they apply to, entry "effecttemp").
     */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
            List<String> statuses, Collection<Long> mergeIds, String selectFields) {
        QFBuilder qf = new QFBuilder("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        qf.add("status", "in", statuses);
        qf.add("merge", "in", mergeIds);
        DynamicObject[] ratios = BusinessDataServiceHelper.load(InvDynamicStockRatioConstant.ENTITY,
                selectFields + ",merge,shareholder,investeecompany,invchangetype,effecttemp", qf.toArray());
        DynamicObjectCollection out = new DynamicObjectCollection();
        out.addAll(Arrays.asList(ratios));
        return out;
    }

    /** As {@link #loadGroupChangeTypeRelation(long, long, long, List, Collection, String)} for one merge node. */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
            List<String> statuses, Long mergeId, String selectFields) {
        return loadGroupChangeTypeRelation(scenarioId, yearId, periodId, statuses, Collections.singleton(mergeId), selectFields);
    }
}
