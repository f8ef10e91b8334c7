package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The context of a formula calculation: the cube (model number) and the members of organisation,
 * year, period, scenario and currency by number that formulas take when they name none. The ids are
 * those set as properties (modelId, orgId, yearId ...) or, when absent, those of the members the
 * numbers name in the model.
 */
public class CalContext extends AbstractCalContext {

    private static final long serialVersionUID = 1L;

    private static final String BP = DimTypesEnum.PROCESS.getShortNumber();

    private final String org;
    private final String year;
    private final String period;
    private final String scenario;
    private final String currency;
    private String commonDimension;
    private List<String> processList = new ArrayList<>(4);
    private Map<String, Long> bpNumber2Id;

    public CalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        super(cubeNumber);
        this.org = org;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.currency = currency;
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public String getPeriod() {
        return period;
    }

    @Override
    public String getOrg() {
        return org;
    }

    @Override
    public String getScenario() {
        return scenario;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getCommonDimension() {
        return commonDimension;
    }

    @Override
    public void setCommonDimension(String commonDimension) {
        this.commonDimension = commonDimension;
    }

    @Override
    public Long getModelId() {
        Long id = toLong(getProperty(MODEL_ID));
        return id != null ? id : MemberReader.findModelIdByNum(getCubeNumber());
    }

    @Override
    public Long getYearId() {
        Long id = toLong(getProperty(YEAR_ID));
        return id != null || year == null ? id : idOf(MemberReader.findFyMemberByNum(getCubeNumber(), year));
    }

    @Override
    public Long getPeriodId() {
        Long id = toLong(getProperty(PERIOD_ID));
        return id != null || period == null ? id : idOf(MemberReader.findPeriodMemberByNum(getCubeNumber(), period));
    }

    @Override
    public Long getOrgId() {
        Long id = toLong(getProperty(ORG_ID));
        return id != null || org == null ? id : idOf(MemberReader.findEntityMemberByNum(getCubeNumber(), org));
    }

    @Override
    public Long getScenarioId() {
        Long id = toLong(getProperty(SCENARIO_ID));
        return id != null || scenario == null ? id : idOf(MemberReader.findScenaMemberByNum(getCubeNumber(), scenario));
    }

    @Override
    public Long getCurrencyId() {
        Long id = toLong(getProperty(CURRENCY_ID));
        return id != null || currency == null ? id : idOf(MemberReader.findCurrencyMemberByNum(getCubeNumber(), currency));
    }

    @Override
    public List<String> getProcessList() {
        return processList;
    }

    @Override
    public void setProcessList(List<String> processList) {
        this.processList = processList;
    }

    /** The process is the context property "BP", the default process a V formula takes when it names none. */
    @Override
    public void setProcess(String process) {
        setProperty(BP, process);
    }

    @Override
    public String getProcess() {
        return getProperty(BP);
    }

    @Override
    public void setBpNumber2Id(Map<String, Long> bpNumber2Id) {
        this.bpNumber2Id = bpNumber2Id;
    }

    @Override
    public Map<String, Long> getBpNumber2Id() {
        return bpNumber2Id;
    }

    /** Whether the context names its cube and all its default members (organisation, year, period, scenario, currency). */
    @Override
    public boolean isFilled() {
        return getCubeNumber() != null && org != null && year != null && period != null && scenario != null && currency != null;
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }

    private static Long idOf(IDNumberTreeNode node) {
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }
}
