/*
 * Carries the context for evaluating investment sheet formulas: the consolidation scheme, the
 * merge and executing organisations, the float direction, and the spread manager whose first sheet
 * supplies cells and layout markers. It also records the reference edges between cell positions
 * and checks each new edge for circular references, keeping the positions it finds in a set until
 * clear() is called. The merge-org node and the scheme context are looked up lazily and cached.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class InvestFormulaContext extends AbstractContext {

	private Long cslschemeId;
	private Long mergeOrgId;
	private Long executeOrgId;
	private IDNumberTreeNode mergeNode = null;
	private boolean isFlowRow = false;
	private List<InvLimSheetHeadInfo> relas = null;
	private SchemeContext sctx;
    private SpreadManager sm = null;
	
	/**
	 * Maps a source position to the positions it refers to; set semantics drop duplicate edges.
	 */
	private final HashMultimap<String, String> refPathParserPool = HashMultimap.create();
	/**
	 * Positions found on or leading into a reference cycle.
	 */
	private final Set<String> circularRefSet = new HashSet<>();
	
	/**
	 * Recomputed on every getMaxFloatCount call, so the stored value is only the last result.
	 */
	Integer maxFloatCount;

	public InvestFormulaContext(long modelId, long scenarioId, long fyId, long periodId) {
		super(modelId, scenarioId, fyId, periodId);
	}
	
	public void setSheet(SpreadManager sm) {
		this.sm = sm;
	}
	
	public SpreadManager getSheet() {
		return sm;
	}

	
	public Cell getCell(int row, int col) {
		return getCell(row, col, true);
	}
	
	/**
	 * Always reads sheet index 0; returns null when no spread manager has been set.
	 */
	public Cell getCell(int row, int col, boolean isCreated) {
		if (sm == null) {
			return null;
		}
		return sm.getBook().getSheet(0).getCell(row, col, isCreated);
	}
	
    /**
     * The edge stays in the pool even when false is returned. Example: after A1→B1, adding B1→A1
     * walks B1→A1→B1; B1 is then already on the path, so A1 and B1 are marked and false is
     * returned.
     */
    public boolean addExrToRefPosPool(String srcPos, String tarPos){
        this.refPathParserPool.put(srcPos, tarPos);
        List<String> pathList = new ArrayList<>(16);
        if(this.checkCircularReference(srcPos, pathList)) {
        	this.circularRefSet.add(srcPos);
        	return false;
		}
        return true;
    }
    
    /**
     * Depth-first walk where pathList holds the current path. A position already in circularRefSet
     * ends the walk at once. Marks stay until clear, so any later source that reaches a marked
     * position also returns false.
     */
    private boolean checkCircularReference(String tarPos, List<String> pathList) {
		if (this.circularRefSet.contains(tarPos)) {
			return true;
		}
		Set<String> refPosSet = this.refPathParserPool.get(tarPos);
		if (CollectionUtils.isEmpty(refPosSet)) {
			return false;
		}
		for (String refPos : refPosSet) {
			if (pathList.contains(refPos)) {
				this.circularRefSet.add(refPos);
				return true;
			}
			pathList.add(refPos);
            if(checkCircularReference(refPos, pathList)) {
            	this.circularRefSet.add(refPos);
            	pathList.remove(pathList.size() -1);
            	return true;
            }
            pathList.remove(pathList.size() -1);
		}
		return false;
	}

	/**
	 * Both structures must be cleared together, or old marks would reject new edges.
	 */
	public void clear() {
		this.circularRefSet.clear();
		this.refPathParserPool.clear();
	}
	

	public boolean isFlowRow() {
		return isFlowRow;
	}

	public void setFlowRow(boolean flowRow) {
		isFlowRow = flowRow;
	}

	/**
	 * Cached after the first lookup. setCslschemeId and setMergeOrgId reset the cache.
	 */
	public IDNumberTreeNode queryMergeOrg() {
		if (mergeNode == null) {
			mergeNode = MemberReader.findEntityMemberById(getModelNum(), getMergeOrgId());
		}
		return mergeNode;
	}

	/**
	 * Cached on first call and never reset, even if the model changes.
	 */
	public SchemeContext getSctx() {
		if (sctx == null) {
			sctx = SchemeContext.getInstance(getModelId());
		}
		return sctx;
	}

	public Long getCslschemeId() {
		return cslschemeId;
	}

	public void setCslschemeId(Long cslschemeId) {
		this.cslschemeId = cslschemeId;
		mergeNode = null;
	}

	public Long getMergeOrgId() {
		return mergeOrgId;
	}

	public void setMergeOrgId(Long mergeOrgId) {
		this.mergeOrgId = mergeOrgId;
		mergeNode = null;
	}

	/**
	 * Needs the spread manager to be set. Flow-row layouts count columns; others count rows.
	 */
	public int getMaxFloatCount() {
		Sheet sheet = getSheet().getBook().getSheet(0);
		if(isFlowRow()) {
			maxFloatCount = sheet.getMaxColumnCount();
		}else {
			maxFloatCount = sheet.getMaxRowCount();
		}
		return maxFloatCount;
	}

	public void setRelas(List<InvLimSheetHeadInfo> relas) {
		this.relas = relas;
	}

	public List<InvLimSheetHeadInfo> getRelas() {
		return relas;
	}

	/**
	 * Reads startRow, startCol and inv_relation_count from sheet 0's user objects; the int casts
	 * throw if any is missing. Both bounds are inclusive: with startRow 3 and a count of 2, rows 3
	 * to 5 are true and row 6 is false. Only the row is checked in flow-row mode, and only the
	 * column otherwise.
	 */
	public boolean isRefInDataPos(int row, int col) {
		int startRow = (int) getSheet().getBook().getSheet(0).getUserObject("startRow");
		int startCol = (int) getSheet().getBook().getSheet(0).getUserObject("startCol");
		int floatCount = (int) getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
		if (isFlowRow()) {
			//浮动引用作为被引用范围
			return !((row > (startRow + floatCount) || row < startRow));
		} else {
			return !((col > (startCol + floatCount) || col < startCol));
		}
	}

	public Long getExecuteOrgId() {
		return executeOrgId;
	}

	public void setExecuteOrgId(Long executeOrgId) {
		this.executeOrgId = executeOrgId;
	}
}
