/*
 * Collects the deletions to apply to an investment sheet: extension ids, relation save infos, cell
 * keys, and a flag to also clear the extension data stored with the sheet. The lists start empty
 * with room for 10; the getters return them live for callers to add to, and the setters replace
 * them whole.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;

public class InvSheetDeleteInfo {

    /**
     * Package-private, so classes in this package may read or replace it without the accessor.
     */
    List<Long> deleteExts = new ArrayList<>(10);

    List<InvEDSaveComInfo> deleteRelas = new ArrayList<>(10);

    List<ExtendExtUniqueKey> deleteCells = new ArrayList<>(10);
    /**是否清除拓展属性本表数据*/
    private boolean isClearExtData;

    /**
     * False unless setClearExtData(true) has been called.
     */
    public boolean isClearExtData() {
        return isClearExtData;
    }

    public void setClearExtData(boolean clearExtData) {
        isClearExtData = clearExtData;
    }

    public List<Long> getDeleteExts() {
        return deleteExts;
    }

    public void setDeleteExts(List<Long> deleteExts) {
        this.deleteExts = deleteExts;
    }

    public List<InvEDSaveComInfo> getDeleteRelas() {
        return deleteRelas;
    }

    public void setDeleteRelas(List<InvEDSaveComInfo> deleteRelas) {
        this.deleteRelas = deleteRelas;
    }

    public List<ExtendExtUniqueKey> getDeleteCells() {
        return deleteCells;
    }

    public void setDeleteCells(List<ExtendExtUniqueKey> deleteCells) {
        this.deleteCells = deleteCells;
    }

}
