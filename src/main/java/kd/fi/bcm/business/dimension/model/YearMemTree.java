/*
 * Adds the preset fiscal-year leaves under the existing AllYear node of a year tree, using the
 * start-year sequence and the year count stored on the shared model.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;

/**
 * @Classname: YearMemTree
 * @Description: 年度模型
 */
public class YearMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {

    private static final long serialVersionUID = 1L;

    public YearMemTree() {
    }

    public YearMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    @Override
    public void initSpecialTrees() {
        final boolean isTrue=true;
        final boolean isFalse=false;
        String startYearSeq = model.getString("startfy");
        int firstYear = 1997;
        // startfy is a 1-based sequence counted from 1997, so "1" gives 1997 and "24" gives 2020.
        // With presetyear 3, that yields FY2020, FY2021 and FY2022.
        int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
        int presetyear = model.getInt("presetyear");
        // The loop reads this node's level, children and id, so AllYear must already exist in the
        // tree.
        AbstractDimensionMemTree fyparent = searchTree(this, "AllYear");
        // Outside simplified and traditional Chinese the name is the bare year number; otherwise
        // the localized year suffix is appended.
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        for (int actualYear = startYear; actualYear < startYear + presetyear; actualYear++) {
            YearMemTree fy = getTreeModel();
            fy.setLevel(fyparent.getLevel() + 1);
            // dseq is read before the add, placing each year after any existing children in
            // 1-based order.
            fy.setDseq(fyparent.getChildren().size() + 1);
            fy.setIsleaf(isTrue);
            fy.setParent(fyparent.getId());
            fy.setStoragetype("4");
            fy.setAggoprt("1");
            fy.setNumber("FY" + actualYear);
            String yearLs = language ? "" : ResManager.getLocaleString("年", "YearMemTree_0", "fi-bcm-business").getLocaleValue_zh_CN();
            fy.setName(actualYear + yearLs);
            fy.setLongnumber(fyparent.getLongnumber() + '!' + "FY" + actualYear);
            fyparent.getChildren().add(fy);
            fyparent.setIsleaf(isFalse);
        }

    }

    private YearMemTree getTreeModel() {
        YearMemTree ye = new YearMemTree();
        ye.setDimension(this.getDimension());
        ye.setModel(this.getModel());
        return ye;
    }
}
