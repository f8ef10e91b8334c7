package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The trace of one cell as it is stored (bcm_isdatatrace_from): model, search key of the cell's members, year and
 * period numbers, the trace (dtf), who saved it, when and in which save.
 */
public class DataTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String searchKey;
    private String year;
    private String period;
    private Date updateDate;
    private Long modifierId;
    private Long saveId;
    private DataTraceFrom dtf;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Long getSaveId() {
        return saveId;
    }

    public void setSaveId(Long saveId) {
        this.saveId = saveId;
    }

    public DataTraceFrom getDtf() {
        return dtf;
    }

    public void setDtf(DataTraceFrom dtf) {
        this.dtf = dtf;
    }

    /** The number of items traced. */
    public int getSize() {
        return dtf == null || dtf.getDf() == null ? 0 : dtf.getDf().size();
    }
}
