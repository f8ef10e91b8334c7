package kd.fi.bcm.business.innertrade.model;

import java.util.Map;

/**
 * One row of inner-trade data: its id and its values by field number (the selling org "org.number", the buying org
 * "ic.number", the business type "INTR_001", members and amounts).
 */
public class IntrRow {

    private final Long id;
    private final Map<String, Object> data;

    public IntrRow(Long id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
