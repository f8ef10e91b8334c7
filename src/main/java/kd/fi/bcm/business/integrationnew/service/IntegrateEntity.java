package kd.fi.bcm.business.integrationnew.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * One collection run: the model, scene, year, period and currency, the organization and scheme pairs to collect
 * and the currencies of rate organizations to collect in.
 */
public class IntegrateEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    private final List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>(16);
    private final List<Pair<Long, String>> currency4Rate = new ArrayList<>(4);
    private final Map<String, Object> customParams = new HashMap<>(8);

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Long id, String number) {
        this.model = Pair.onePair(id, number);
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Long id, String number) {
        this.scene = Pair.onePair(id, number);
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Long id, String number) {
        this.year = Pair.onePair(id, number);
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Long id, String number) {
        this.period = Pair.onePair(id, number);
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Long id, String number) {
        this.currency = Pair.onePair(id, number);
    }

    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    /** Adds an organization to collect with a scheme. */
    public void addOrgSchemePair(Long orgId, String orgNumber, Long schemeId, String schemeNumber) {
        orgSchemePairs.add(Pair.onePair(Pair.onePair(orgId, orgNumber), Pair.onePair(schemeId, schemeNumber)));
    }

    /** The organization and scheme pairs to collect, in the order added. */
    public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    /** Adds a currency a rate organization is collected in. */
    public void addRateOrgSchemeCurrencyPair(Long currencyId, String currencyNumber) {
        currency4Rate.add(Pair.onePair(currencyId, currencyNumber));
    }

    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }
}
