package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * What a reconciliation runs on: model, scene, year and period (id and number each), the organization checked, the
 * merge organizations and templates concerned, and further named values (e.g. checkRecordIds).
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private Pair<Long, String> entity;
    private Pair<Long, String> currency;
    private List<Long> mergeEntityIds = new ArrayList<>(4);
    private Pair<Long[], String> checkTmpl;
    private String isAutoElim;
    private final Map<String, Object> values = new HashMap<>(8);

    /**
     * The parameters of a model, scene, year and period and the organization checked, given by id; their numbers are
     * read from the members.
     */
    public CheckParam(Long modelId, Long sceneId, Long yearId, Long periodId, Long entityId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        this.model = Pair.onePair(modelId, modelNum);
        this.scene = Pair.onePair(sceneId, MemberReader.findScenaMemberById(modelNum, sceneId).getNumber());
        this.year = Pair.onePair(yearId, MemberReader.findFyMemberById(modelNum, yearId).getNumber());
        this.period = Pair.onePair(periodId, MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
        this.entity = Pair.onePair(entityId, MemberReader.findEntityMemberById(modelNum, entityId).getNumber());
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    /** The currency set for the check (null: each organization's own). */
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public List<Long> getMergeEntityIds() {
        return mergeEntityIds;
    }

    public void setMergeEntityIds(List<Long> mergeEntityIds) {
        this.mergeEntityIds = mergeEntityIds;
    }

    /** The template ids (p1) and their numbers joined (p2, may be null). */
    public Pair<Long[], String> getCheckTmpl() {
        return checkTmpl;
    }

    public void setCheckTmpl(Pair<Long[], String> checkTmpl) {
        this.checkTmpl = checkTmpl;
    }

    /** "1" reconciliation only, "2" with automatic elimination. */
    public String getIsAutoElim() {
        return isAutoElim;
    }

    public void setIsAutoElim(String isAutoElim) {
        this.isAutoElim = isAutoElim;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }
}
