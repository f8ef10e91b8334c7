/*
 * Immutable parameter object: every field is final and set once in the constructor, with no null
 * checks, and the Pair and Tuple objects are kept as passed, so callers share them.
 */
package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * What inner-trade data is asked for: the model, the inner-trade report template, the merge org (id, number, long number) and
 * the version and currency (each id, number).
 */
public class IntrMergeParam {

    private final Pair<Long, String> model;
    private final Long templateId;
    private final Tuple<Long, String, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;

    /**
     * Parameter order is model, template, entity, scenario, year, period, currency; all are stored
     * as given.
     */
    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<Long, String, String> entity, Pair<Long, String> scenario,
                          Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    /**
     * Reads p2, the number of the (id, number) model pair, directly, so a null model makes this
     * throw a NullPointerException where getModel just returns null.
     */
    public String getModelNumber() {
        return model.p2;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }
}
