package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;

/**
 * A sheet of a template grid: its cells by position, its size (rows and columns in use) and the user
 * objects the product keeps on it (start row and column, float counts, settings). In the spread JSON a
 * sheet is {"sheetName": .., "maxRowCount": .., "maxColumnCount": .., "userObject": {..}, "cells":
 * [{"row": 0, "col": 0, "value": .., "formula": .., "userObject": {..}}]}.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;

    private int maxRowCount;

    private int maxColumnCount;

    private Map<String, Object> userObject = new LinkedHashMap<>();

    private final Map<Long, Cell> cells = new TreeMap<>();

    private transient Book book;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @JSONField(serialize = false)
    public Book getBook() {
        return book;
    }

    void setBook(Book book) {
        this.book = book;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public int getMaxColumnCount() {
        return maxColumnCount;
    }

    public void setMaxColumnCount(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public void setUserObject(Map<String, Object> userObject) {
        this.userObject = userObject == null ? new LinkedHashMap<>() : userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public List<Cell> getCells() {
        return new ArrayList<>(cells.values());
    }

    public void setCells(List<Cell> list) {
        cells.clear();
        if (list != null) {
            list.forEach(this::put);
        }
    }

    /** The cell at the position, made (and the sheet grown) when there is none. */
    public Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    /** The cell at the position; when there is none, a new one if create is set, else null. */
    public Cell getCell(int row, int col, boolean create) {
        Cell c = cells.get(key(row, col));
        if (c == null && create) {
            c = new Cell(row, col);
            put(c);
        }
        return c;
    }

    /** Runs the consumer on each cell of rows r1..r2 and columns c1..c2 (both ends included), making missing cells. */
    public void iteratorRangeCells(int r1, int r2, int c1, int c2, Consumer<Cell> consumer) {
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++) {
                consumer.accept(getCell(r, c, true));
            }
        }
    }

    /** Runs the consumer on each cell of the range (x = column, y = row); missing cells are made if create is set, else skipped. */
    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> consumer) {
        for (int r = range.getY_start(); r <= range.getY_end(); r++) {
            for (int c = range.getX_start(); c <= range.getX_end(); c++) {
                Cell cell = getCell(r, c, create);
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
        }
    }

    /** Inserts count empty rows before row in columns c1..c2: the cells below move down. */
    public void insertRangeRows(int c1, int c2, int row, int count) {
        if (count <= 0) {
            return;
        }
        List<Cell> moved = new ArrayList<>();
        cells.values().removeIf(c -> {
            boolean m = c.getRow() >= row && c.getCol() >= c1 && c.getCol() <= c2;
            if (m) {
                moved.add(c);
            }
            return m;
        });
        int rows = maxRowCount + count;
        moved.forEach(c -> {
            c.setRow(c.getRow() + count);
            put(c);
        });
        maxRowCount = Math.max(maxRowCount, rows);
    }

    /** Inserts count empty columns before col in rows r1..r2: the cells to the right move right. */
    public void insertRangeCols(int r1, int r2, int col, int count) {
        if (count <= 0) {
            return;
        }
        List<Cell> moved = new ArrayList<>();
        cells.values().removeIf(c -> {
            boolean m = c.getCol() >= col && c.getRow() >= r1 && c.getRow() <= r2;
            if (m) {
                moved.add(c);
            }
            return m;
        });
        int cols = maxColumnCount + count;
        moved.forEach(c -> {
            c.setCol(c.getCol() + count);
            put(c);
        });
        maxColumnCount = Math.max(maxColumnCount, cols);
    }

    private void put(Cell c) {
        cells.put(key(c.getRow(), c.getCol()), c);
        maxRowCount = Math.max(maxRowCount, c.getRow() + 1);
        maxColumnCount = Math.max(maxColumnCount, c.getCol() + 1);
    }

    private static long key(int row, int col) {
        return ((long) row << 32) | (col & 0xFFFFFFFFL);
    }
}
