package kd.fi.bcm.business.invest.elimination.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;

/**
 * One line of an equity elimination template (entry invelimtplentry of bcm_invelimtemplate, or of a paper's
 * template set): the account, change type, audit trail and company members the line is booked on, debit (dc 0)
 * or credit (dc 1), the rule expression giving its amount (on a paper: the extended member holding it), whether
 * it is the balancing line or a sectioned one, and whether the entity is the investing company instead of the
 * invested one.
 */
public class InvElimTemplateEntry {

    private long entryId;
    private int seq;
    private String acct;
    private String changeType;
    private String audittrail;
    private String mycompany;
    private Long mycompanyId;
    private String icCompany;
    private Long icCompanyId;
    private int dc;
    private int drcrdirect;
    private String ruleExpression;
    private boolean balanceLine;
    private boolean section;
    private boolean fillInvestCompany;
    private String description;
    private final Map<String, Pair<Long, String>> otherDimSetting = new LinkedHashMap<>(4);

    public static InvElimTemplateEntry load2Model(DynamicObject entry) {
        InvElimTemplateEntry model = new InvElimTemplateEntry();
        model.load(entry);
        return model;
    }

    /** A line of a paper's template set: its rule expression is the id of the extended member holding the amount. */
    public static InvElimTemplateEntry load2ModelFromSheetSet(DynamicObject entry) {
        InvElimTemplateEntry model = new InvElimTemplateEntry();
        model.load(entry);
        return model;
    }

    private void load(DynamicObject entry) {
        this.entryId = entry.getLong("id");
        this.seq = entry.getInt("seq");
        this.acct = entry.getString("account.number");
        this.changeType = entry.getString("changetype.number");
        this.audittrail = entry.getString("audittrail.number");
        this.mycompany = entry.getString("mycompany");
        this.mycompanyId = entry.getLong("mycompanyid") == 0L ? null : entry.getLong("mycompanyid");
        this.icCompany = entry.getString("iccompany");
        this.icCompanyId = entry.getLong("iccompanyid") == 0L ? null : entry.getLong("iccompanyid");
        this.dc = entry.getInt("dc");
        this.drcrdirect = entry.getInt("drcrdirect");
        this.ruleExpression = entry.getString("ruleexpression");
        this.balanceLine = entry.getBoolean("isbalance");
        this.section = entry.getBoolean("issection");
        this.fillInvestCompany = entry.getBoolean("fillinvestcompany");
        this.description = entry.getString("description");
        putOtherDim(PresetConstant.RULE_DIM, entry, "multigaap");
        putOtherDim(PresetConstant.DATASORT_DIM, entry, "datasort");
    }

    private void putOtherDim(String dim, DynamicObject entry, String field) {
        long id = entry.getLong(field + ".id");
        if (id != 0L) {
            otherDimSetting.put(dim, Pair.onePair(id, entry.getString(field + ".number")));
        }
    }

    public long getEntryId() {
        return entryId;
    }

    public int getSeq() {
        return seq;
    }

    public String getAcct() {
        return acct;
    }

    public String getChangeType() {
        return changeType;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public String getMycompany() {
        return mycompany;
    }

    public Long getMycompanyId() {
        return mycompanyId;
    }

    public String getIcCompany() {
        return icCompany;
    }

    public Long getIcCompanyId() {
        return icCompanyId;
    }

    public int getDc() {
        return dc;
    }

    public int getDrcrdirect() {
        return drcrdirect;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public boolean isBalanceLine() {
        return balanceLine;
    }

    public boolean isSection() {
        return section;
    }

    public boolean isFillInvestCompany() {
        return fillInvestCompany;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public Map<String, Pair<Long, String>> getOtherDimSetting() {
        return otherDimSetting;
    }
}
