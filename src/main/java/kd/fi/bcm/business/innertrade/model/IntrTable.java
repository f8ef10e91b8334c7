package kd.fi.bcm.business.innertrade.model;

import java.util.List;

/**
 * Inner-trade data of a template: its fields (head) and its rows.
 */
public class IntrTable {

    private final List<IntrField> head;
    private final List<IntrRow> rows;

    public IntrTable(List<IntrField> head, List<IntrRow> rows) {
        this.head = head;
        this.rows = rows;
    }

    public List<IntrField> getHead() {
        return head;
    }

    public List<IntrRow> getRows() {
        return rows;
    }
}
