package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the value of a cell comes from: the value (m), the formula or source that gave it (d), the sign it is
 * merged with (symbol) and the items it was made of (df).
 */
public class DataTraceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m;
    private String d;
    private String symbol;
    private List<DataTraceFromItem> df = new ArrayList<>(8);

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}
