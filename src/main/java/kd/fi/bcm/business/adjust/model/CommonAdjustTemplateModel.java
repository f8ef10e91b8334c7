package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * An adjustment (common paper) template as the generation reads it: what its entries take (process,
 * business type, balance, journal and linkage types, currencies, catalog, permission class), its
 * common and line dimensions, its lines and its sheet; and, for one run, the merge node it runs
 * under and the orgs it generates for.
 */
public class CommonAdjustTemplateModel {

    private long id;
    private String number;
    private String name;
    private String process;
    private BigDecimal executeOreder = BigDecimal.ZERO;
    private String bussnesstype;
    private int balancetype;
    private String journaltype;
    private String multiplecurrency;
    private String cvtBeforeCurrencyId;
    private String linkCreateType;
    private SimpleItem templateCatalog;
    private Object permClass;
    private SpreadManager spreadManager;
    private final List<CommDimensionEntry> commDimensionEntries = new ArrayList<>(8);
    private final List<SpreadDimensionEntry> spreadDimensionEntries = new ArrayList<>(8);
    private final List<CommonTemplateEntry> entries = new ArrayList<>(16);
    private IDNumberTreeNode mergeNode;
    private Set<Long> orgScope = new HashSet<>(8);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The number of the process the entries are booked in. */
    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    /** Templates run in ascending execute order, a later group reading what earlier ones saved. */
    public BigDecimal getExecuteOreder() {
        return executeOreder;
    }

    public void setExecuteOreder(BigDecimal executeOreder) {
        this.executeOreder = executeOreder;
    }

    public String getBussnesstype() {
        return bussnesstype;
    }

    public void setBussnesstype(String bussnesstype) {
        this.bussnesstype = bussnesstype;
    }

    public int getBalancetype() {
        return balancetype;
    }

    public void setBalancetype(int balancetype) {
        this.balancetype = balancetype;
    }

    public String getJournaltype() {
        return journaltype;
    }

    public void setJournaltype(String journaltype) {
        this.journaltype = journaltype;
    }

    /** "1" when the entries hold amounts in several currencies. */
    public String getMultiplecurrency() {
        return multiplecurrency;
    }

    public void setMultiplecurrency(String multiplecurrency) {
        this.multiplecurrency = multiplecurrency;
    }

    /** The id (as text) of the currency the amounts are in before conversion. */
    public String getCvtBeforeCurrencyId() {
        return cvtBeforeCurrencyId;
    }

    public void setCvtBeforeCurrencyId(String cvtBeforeCurrencyId) {
        this.cvtBeforeCurrencyId = cvtBeforeCurrencyId;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    /** The catalog the entries go to, null when none. */
    public SimpleItem getTemplateCatalog() {
        return templateCatalog;
    }

    public void setTemplateCatalog(SimpleItem templateCatalog) {
        this.templateCatalog = templateCatalog;
    }

    public Long getAdjustCatalogId() {
        return templateCatalog == null ? 0L : templateCatalog.getId();
    }

    /** The permission class the entries take ({"id": ..}), null when none. */
    public Object getPermClass() {
        return permClass;
    }

    public void setPermClass(Object permClass) {
        this.permClass = permClass;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public List<CommonTemplateEntry> getEntries() {
        return entries;
    }

    public IDNumberTreeNode getMergeNode() {
        return mergeNode;
    }

    public void setMergeNode(IDNumberTreeNode mergeNode) {
        this.mergeNode = mergeNode;
    }

    public Set<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(Set<Long> orgScope) {
        this.orgScope = orgScope;
    }
}
