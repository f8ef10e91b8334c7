/*
 * Holds an array of DynamicObject rows fetched through InvExtDataQueryService and walks it with a
 * JDBC-style cursor: populate runs first, then next advances, and the typed getters read fields of
 * the current row. cursorPos 0 means before the first row, positions 1 to numRows address rows,
 * and numRows + 1 means past the end.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;
import kd.fi.bcm.business.invest.extdim.InvExtDataQueryService;

/**
 * 扩展维记录结果集
 */
public class InvEDResultSet implements AutoCloseable {

	private int cursorPos = 0;

	private int numRows = 0;
	
    private DynamicObject[] rows;

	public boolean next() {
		if (cursorPos < 0 || cursorPos > (numRows + 1)) {
			throw new EDQueryException("Invalid Cursor position");
		}
		return internalNext();

	}

	/**
	 * With numRows = 2, successive calls move 0 to 1 (true), 1 to 2 (true), 2 to 3 (false);
	 * further calls leave the cursor at 3 and return false.
	 */
	private boolean internalNext() {
		boolean flag = false;
		if (cursorPos < this.numRows) {
			cursorPos++;
			flag = true;
		} else if (cursorPos == this.numRows) {
			cursorPos++;
			flag = false;
		}
		return flag;
	}

	public void beforeFirst() {
		this.cursorPos = 0;
	}

	public int getFetchSize() {
        return rows == null ? 0 : rows.length;
    }

    protected void checkCursor() {
		if (isAfterLast() || isBeforeFirst()) {
			throw new EDQueryException("Invalid cursor position");
		}
	}

	private boolean isAfterLast() {
		return this.cursorPos == this.numRows + 1 && this.numRows > 0;
	}

	private boolean isBeforeFirst() {
		return this.cursorPos == 0 && this.numRows > 0;
	}

	/**
	 * The row's datatype code chooses the column read: codes 0, 1, 2 and 5 read numext, 3 reads
	 * textext, 4 reads dateext, and any other code yields null.
	 */
	public Object getValue() {
	    checkCursor();
        DynamicObject row = getRow();
        String dataType = row.getString("datatype");
        switch (dataType) {
            case "0":
            case "1":
            case "2":
            case "5":
                return row.get("numext");
            case "3":
                return row.get("textext");
            case "4":
                return row.get("dateext");
            default:
                return null;
        }
    }
	
	/**
	 * Converts the 1-based cursor to an array index, so it is only meaningful after next has
	 * returned true.
	 */
	public DynamicObject getRow() {
	    return rows[cursorPos - 1];
	}

    @Override
    public void close() {
        rows = null;
    }

    public boolean isEmpty() {
        return (rows == null) || (rows.length == 0);
    }

    /**
     * Replaces the rows and the row count but leaves the cursor where it was; call beforeFirst to
     * scan from the start.
     */
    public void populate(EdQueryComInfo edQueryComInfo) {
        InvExtDataQueryService extDataQueryService = new InvExtDataQueryService();
        rows = extDataQueryService.populate(edQueryComInfo);
        numRows = rows.length;
    }
    
    /**
     * Resets the cursor before and after the walk, so it visits every row regardless of the prior
     * position and leaves the set ready for another pass.
     */
    public void iteratorRows(Consumer<DynamicObject> consumer) {
        beforeFirst();
        while (next()) {
            consumer.accept(getRow());
        }
        beforeFirst();
    }
    
    public long getId() {
        DynamicObject row = getRow();
        return row.getLong("id");
    }

    public String getExtendMember() {
        DynamicObject row = getRow();
        return row.getString("account");
    }

    public String getMergeNum() {
        DynamicObject row = getRow();
        return row.getString("merge");
    }

    public String getHoldCompany() {
        DynamicObject row = getRow();
        return row.getString("internalcompany");
    }

    public String getBelongOrg() {
        DynamicObject row = getRow();
        return row.getString("org");
    }

    public String getInvCompany() {
        DynamicObject row = getRow();
        return row.getString("entity");
    }
    
    public String getRelationType() {
        DynamicObject row = getRow();
        return row.getString("relationtype");
    }

    public String getCategorized() {
        DynamicObject row = getRow();
        return row.getString("categorized");
    }
}
