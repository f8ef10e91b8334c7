/*
 * Model, scenario, fiscal year and period are fixed at construction. The current org, the org list
 * and the scheme id can be set later. The id and number getters read the public fields of the held
 * SimpleItem objects directly, so they need those items to be present.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.Collection;

/**
 * The version a console works on: model, scenario, fiscal year, period, the current org and the
 * orgs selected on the console.
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These items are set only by the constructors and are never null-checked; a null item makes
     * its id and number getters throw NullPointerException.
     */
    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    /**
     * Stays null after the four-argument constructor, and getOrgId throws NullPointerException
     * until setOrg is called.
     */
    private SimpleItem org;
    /**
     * Null until setOrgList; the getter returns the collection it was given.
     */
    private Collection<SimpleItem> orgList;
    /**
     * Boxed, and null until setSchemeId is called.
     */
    private Long schemeId;

    public FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
    }

    public FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        this(model, scenario, fy, period);
        this.org = org;
    }

    /**
     * Same as the four-argument constructor: org, org list and scheme id all start as null.
     */
    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        return new FixedItem(model, scenario, fy, period);
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    /**
     * The long return unboxes the item's Long id, so a null id throws NullPointerException here
     * and in the other id getters.
     */
    public long getModelId() {
        return model.id;
    }

    public long getScenarioId() {
        return scenario.id;
    }

    public long getFyId() {
        return fy.id;
    }

    public long getPeriodId() {
        return period.id;
    }

    public long getOrgId() {
        return org.id;
    }

    public String getModelNum() {
        return model.number;
    }

    public String getScenarioNum() {
        return scenario.number;
    }

    public String getFyNum() {
        return fy.number;
    }

    public String getPeriodNum() {
        return period.number;
    }

    public Collection<SimpleItem> getOrgList() {
        return orgList;
    }

    public void setOrgList(Collection<SimpleItem> orgList) {
        this.orgList = orgList;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }
}
