package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The version and org unit an equity generation (elimination entries from templates or papers, papers from paper
 * templates) works on: the org unit and its currency, the consolidation scheme, the papers given by the caller, the
 * detail entity of a detail-level run, the model's dimensions (common, spread and user-defined ones of an entry head)
 * and the company members (MyCompany, InternalCompany) of the companies involved.
 */
public class GenerateContext extends AbstractContext {

    private static final long serialVersionUID = 1L;

    private final long orgUnitId;
    private String orgUnitNumber;
    private List<DynamicObject> sheets;
    private Pair<String, Long> unitCurrency;
    private Pair<Long, String> detailEntity;
    private Pair<Long, String> detailEntityCurrency;
    private Map<String, Long> investCompanyMap = new LinkedHashMap<>(16);
    private final Map<String, Long> myCompanyMap = new LinkedHashMap<>(16);
    private final Map<String, Long> icCompanyMap = new LinkedHashMap<>(16);
    /** The model's dimensions in dseq order: number -> (id, issysdimension, fieldmapped). */
    private transient Map<String, DynamicObject> dimensions;

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long unitId) {
        super(modelId, scenarioId, fyId, periodId);
        this.orgUnitId = unitId;
    }

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long unitId, long cslId) {
        this(modelId, scenarioId, fyId, periodId, unitId);
        setCslId(cslId);
    }

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long unitId, List<DynamicObject> sheets) {
        this(modelId, scenarioId, fyId, periodId, unitId);
        this.sheets = sheets;
    }

    public long getOrgUnitId() {
        return orgUnitId;
    }

    public String getOrgUnitNumber() {
        if (orgUnitNumber == null) {
            orgUnitNumber = MemberReader.findEntityMemberById(getModelId(), orgUnitId).getNumber();
        }
        return orgUnitNumber;
    }

    /** The model's number as users see it. */
    public String getModelShowNum() {
        return MemberReader.findModelSNumberById(getModelId());
    }

    public List<DynamicObject> getSheets() {
        return sheets;
    }

    /** The currency number of the unit: the one set by the caller, else the org unit's own. */
    public String getUnitCurrency() {
        if (unitCurrency == null) {
            String number = MemberReader.findEntityMemberById(getModelId(), orgUnitId).getCurrency();
            unitCurrency = Pair.onePair(number, getMembId("bcm_currencymembertree", number));
        }
        return unitCurrency.p1;
    }

    public void setCurrencyInfo(String number, long id) {
        this.unitCurrency = Pair.onePair(number, id);
    }

    public Pair<Long, String> getDetailEntity() {
        return detailEntity;
    }

    public void setDetailEntity(Pair<Long, String> detailEntity) {
        this.detailEntity = detailEntity;
    }

    public Pair<Long, String> getDetailEntityCurrency() {
        return detailEntityCurrency;
    }

    public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
        this.detailEntityCurrency = detailEntityCurrency;
    }

    public String getFyName() {
        return MemberReader.findMemberById(getModelNum(), PresetConstant.FY_DIM, getFyId()).getName();
    }

    public String getPeriodName() {
        return MemberReader.findMemberById(getModelNum(), PresetConstant.PERIOD_DIM, getPeriodId()).getName();
    }

    /** The id of the member with this number in a member tree (entity name or dimension number); 0 when absent. */
    public long getMembId(String memberEntity, String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNum(), memberEntity, number);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    public long getDimIdByNumber(String dimNumber) {
        DynamicObject dim = getDimensions().get(dimNumber);
        return dim == null ? 0L : dim.getLong("id");
    }

    public boolean isExistDim(String dimNumber) {
        return getDimensions().containsKey(dimNumber);
    }

    /**
     * The common (page) dimensions of an entry head, dimension id -> member id: scenario, year, period, process, currency.
     * The context knows no process, so the process holds 0 until the caller sets the template's process.
     */
    public Map<Long, Long> getCommDimMap() {
        Map<Long, Long> map = new LinkedHashMap<>(8);
        map.put(getDimIdByNumber(PresetConstant.SCENE_DIM), getScenarioId());
        map.put(getDimIdByNumber(PresetConstant.FY_DIM), getFyId());
        map.put(getDimIdByNumber(PresetConstant.PERIOD_DIM), getPeriodId());
        map.put(getDimIdByNumber(PresetConstant.PROCESS_DIM), 0L);
        map.put(getDimIdByNumber(PresetConstant.CURRENCY_DIM), getMembId("bcm_currencymembertree", getUnitCurrency()));
        return map;
    }

    /** The preset dimensions laid out on an entry's rows that the model has, in order. */
    public List<Long> getSpreadDefaultDim() {
        List<Long> dims = new ArrayList<>(8);
        for (String dim : new String[]{PresetConstant.ENTITY_DIM, PresetConstant.ACCOUNT_DIM, PresetConstant.CHANGETYPE_DIM,
                PresetConstant.MYCOMPANY_DIM, PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.AUDITTRIAL_DIM,
                PresetConstant.RULE_DIM, PresetConstant.DATASORT_DIM}) {
            if (isExistDim(dim)) {
                dims.add(getDimIdByNumber(dim));
            }
        }
        return dims;
    }

    /** The user-defined dimensions of the model (not system dimensions), in order. */
    public List<Long> getSpreadUserDefineDim() {
        List<Long> dims = new ArrayList<>(4);
        getDimensions().values().stream().filter(d -> !d.getBoolean("issysdimension")).forEach(d -> dims.add(d.getLong("id")));
        return dims;
    }

    /** User-defined dimension number -> the entry field it is kept in. */
    public Map<String, String> getUserDefineDimFieldMapped() {
        Map<String, String> map = new LinkedHashMap<>(4);
        getDimensions().values().stream().filter(d -> !d.getBoolean("issysdimension"))
                .forEach(d -> map.put(d.getString("number"), d.getString("fieldmapped")));
        return map;
    }

    /** Looks up the MyCompany and InternalCompany members of the companies with these numbers. */
    public void initMyOrICCompany(Collection<String> companyNums) {
        for (String number : companyNums) {
            if (isExistDim(PresetConstant.MYCOMPANY_DIM)) {
                long id = getMembId(PresetConstant.MYCOMPANY_DIM, number);
                if (id != 0L) {
                    myCompanyMap.put(number, id);
                }
            }
            if (isExistDim(PresetConstant.INTERNALCOMPANY_DIM)) {
                long id = getMembId(PresetConstant.INTERNALCOMPANY_DIM, number);
                if (id != 0L) {
                    icCompanyMap.put(number, id);
                }
            }
        }
    }

    public Map<String, Long> getMyCompanyMap() {
        return myCompanyMap;
    }

    public Map<String, Long> getICCompanyMap() {
        return icCompanyMap;
    }

    public Map<String, Long> getInvestCompanyMap() {
        return investCompanyMap;
    }

    public void setInvestCompanyMap(Map<String, Long> investCompanyMap) {
        this.investCompanyMap = investCompanyMap == null ? Collections.emptyMap() : investCompanyMap;
    }

    private Map<String, DynamicObject> getDimensions() {
        if (dimensions == null) {
            dimensions = new LinkedHashMap<>(16);
            for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,fieldmapped,issysdimension",
                    new QFBuilder("model", "=", getModelId()).toArray(), "dseq")) {
                dimensions.put(dim.getString("number"), dim);
            }
        }
        return dimensions;
    }
}
