/*
 * Serializable holder pairing an entity and a process, both as text, with a set of currency
 * strings.
 */
package kd.fi.bcm.business.disclosure.model;

import java.io.Serializable;
import java.util.Set;

/**
 * The actual currencies asked for one organization and process.
 */
public class CurrencyDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entity;
    private String process;
    /**
     * Null until set; the set passed in is stored as is, so later changes to it show through
     * getCurrencyList.
     */
    private Set<String> currencyList;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public Set<String> getCurrencyList() {
        return currencyList;
    }

    public void setCurrencyList(Set<String> currencyList) {
        this.currencyList = currencyList;
    }
}
