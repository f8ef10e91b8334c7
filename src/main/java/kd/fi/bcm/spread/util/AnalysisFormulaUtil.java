package kd.fi.bcm.spread.util;

import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Helpers for reading the formulas and floating areas of a template grid.
 */
public class AnalysisFormulaUtil {

    private AnalysisFormulaUtil() {
    }

    /**
     * Fills the default scope of a floating line that names none: the root member of its dimension in
     * the model, with all its descendants, added to scope (the line's own list). A dimension without
     * members adds nothing; a dimension without its member-tree entity gets the model's.
     */
    public static void setDefaultScope(long modelId, BasePointInnerLineInfo line, List<DynaMembScopeInfo> scope) {
        Dimension dimension = line.getDimension();
        if (dimension == null || dimension.getNumber() == null) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode root = null;
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimension.getNumber(), modelNum)) {
            if (node.getParent() == null) {
                root = node;
                break;
            }
        }
        if (root == null) {
            return;
        }
        if (dimension.getUqCode() == null || dimension.getUqCode().isEmpty()) {
            dimension.setUqCode(MemberReader.getEntityNumberByDim(modelNum, dimension.getNumber()));
        }
        scope.add(new DynaMembScopeInfo(new DimMember(root.getId(), root.getNumber(), dimension), RangeEnum.VALUE_90.getValue(), false));
    }
}
