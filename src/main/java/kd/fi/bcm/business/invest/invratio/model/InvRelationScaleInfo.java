package kd.fi.bcm.business.invest.invratio.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One shareholding ratio a rule sets or deletes: where (model, scenario, year, period, org unit by number), which
 * relation (type code; categorized "0" static relation type, "1" dynamic change type), which pair (shareholder
 * and invested company by number, null for any) and the confirmed scales by field (FinPOWN, FinBegPOWN,
 * FinEndPOWN, FinMovPOWN), in percent.
 */
public class InvRelationScaleInfo {

    private long model;
    private long scenario;
    private long year;
    private long period;
    private String orgUnit;
    private String relationType;
    private String categorized;
    private String shareholder;
    private String investCompany;
    private Map<String, BigDecimal> confirmScaleMap = new HashMap<>(4);

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getScenario() {
        return scenario;
    }

    public void setScenario(long scenario) {
        this.scenario = scenario;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public String getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public String getShareholder() {
        return shareholder;
    }

    public void setShareholder(String shareholder) {
        this.shareholder = shareholder;
    }

    public String getInvestCompany() {
        return investCompany;
    }

    public void setInvestCompany(String investCompany) {
        this.investCompany = investCompany;
    }

    public Map<String, BigDecimal> getConfirmScaleMap() {
        return confirmScaleMap;
    }

    public void setConfirmScaleMap(Map<String, BigDecimal> confirmScaleMap) {
        this.confirmScaleMap = confirmScaleMap;
    }
}
