/*
 * Builds one adjustment head in memory: the constructor creates a new bcm_rptadjust object with a
 * generated id and the model, scenario, year and period, and the setters write head fields, mostly
 * turning enums into their stored codes. Common page members must be added before rows, because
 * newEntry copies only the members recorded so far into each new row. Each row is wrapped as an
 * AdjustEntryDyn and kept in creation order, and genDynamic hands back the head object and the row
 * objects themselves.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * An adjustment head being built over a new bcm_rptadjust object, in one model, scenario, year and period, with its
 * rows (bcm_rptadjustdata). Its key is given at once, so rows and other records can refer to it before it is saved.
 */
public class AdjustHeadDyn implements IAdjustHead {

    public static final String HEAD_ENTITY = "bcm_rptadjust";
    public static final String ENTRY_ENTITY = "bcm_rptadjustdata";

    /**
     * Number of the Process dimension; a common member of it also sets the head's process.
     */
    private static final String PROCESS_DIM = "Process";

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final DynamicObject head;
    /**
     * Rows in creation order; their count gives each new row's showseq and their groups give its
     * dseq.
     */
    private final List<IAdjustEntry> entries = new ArrayList<>(16);
    /** The common members of the head by the row field of their dimension, in the order given. */
    private final Map<String, Long> commonMembers = new LinkedHashMap<>(8);

    public AdjustHeadDyn(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.head = BusinessDataServiceHelper.newDynamicObject(HEAD_ENTITY);
        // The id is set at once so that rows (through their adjust field) and AdjustBuilder, which
        // tracks finished heads and keys rows by getId, can refer to the head before it is saved.
        head.set("id", GlobalIdUtil.genGlobalLongId());
        head.set("model", modelId);
        head.set("scenario", scenarioId);
        head.set("year", yearId);
        head.set("period", periodId);
    }

    @Override
    public long getId() {
        return head.getLong("id");
    }

    @Override
    public DynamicObject getData() {
        return head;
    }

    @Override
    public String getProcess() {
        // An empty string instead of null while no Process common member has set the process.
        String process = head.getString("process");
        return process == null ? "" : process;
    }

    @Override
    public List<IAdjustEntry> getEntrys() {
        return entries;
    }

    /**
     * The row gets the head (as its adjustment), model, scenario, year and period, the common members the rows
     * have a field for, its group, its place in the group (dseq) and in the head (showseq), and is a
     * default-currency row.
     */
    @Override
    public IAdjustEntry newEntry(String groupNum) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTRY_ENTITY);
        row.set("id", GlobalIdUtil.genGlobalLongId());
        row.set("adjust", head);
        // Only common members added before this call are copied, and only into fields the row type
        // has; a member whose field the row lacks is skipped without error.
        commonMembers.forEach((field, memberId) -> {
            if (row.containsProperty(field)) {
                row.set(field, memberId);
            }
        });
        // Written after the common members, so a common member of Scenario, Year or Period (fields
        // scenario, year, period) is overwritten here by the head's own ids.
        row.set("model", modelId);
        row.set("scenario", scenarioId);
        row.set("year", yearId);
        row.set("period", periodId);
        row.set("groupnum", groupNum);
        // dseq counts earlier rows of the same group, so groups A, A, B get dseq 1, 2, 1 while
        // showseq runs 1, 2, 3; a null group matches nothing and always gets dseq 1.
        long inGroup = entries.stream().filter(e -> groupNum != null && groupNum.equals(e.getGroupNum())).count();
        row.set("dseq", (int) inGroup + 1);
        row.set("showseq", entries.size() + 1);
        row.set("isdefaultcurrency", Boolean.TRUE);
        IAdjustEntry entry = new AdjustEntryDyn(row);
        entries.add(entry);
        return entry;
    }

    @Override
    public Pair<DynamicObject, Collection<DynamicObject>> genDynamic() {
        // Returns the live head and row objects, not copies, so AdjustBuilder can still set the
        // head's number on them.
        return Pair.onePair(head, entries.stream().map(IAdjustEntry::genDynamic).collect(Collectors.toList()));
    }

    @Override
    public Object get(String property) {
        return head.get(property);
    }

    @Override
    public void set(String property, Object value) {
        head.set(property, value);
    }

    @Override
    public void setName(String name) {
        head.set("name", name);
    }

    @Override
    public void setDescription(String description) {
        head.set("description", description);
    }

    @Override
    public void setStatus(RptAdjustStatusEnum status) {
        head.set("status", status == null ? null : status.status());
    }

    @Override
    public void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType) {
        head.set("linkcreatetype", linkCreateType == null ? null : String.valueOf(linkCreateType.getStatus()));
    }

    @Override
    public void setBussnesstype(BusinessTypeEnum businessType) {
        head.set("bussnesstype", businessType == null ? null : businessType.getName());
    }

    @Override
    public void setJournaltype(JournalTypeEnum journalType) {
        head.set("journaltype", journalType == null ? null : journalType.getKey());
    }

    @Override
    public void setBalancetype(BalanceTypeEnum balanceType) {
        head.set("balancetype", balanceType == null ? null : balanceType.getIndex());
    }

    @Override
    public void setSourceType(ElimRptAdjSourceTypeEnum sourceType) {
        head.set("sourcetype", sourceType == null ? null : String.valueOf(sourceType.getValue()));
    }

    @Override
    public void setEntity(Long entityId) {
        // Entity and belonging org always get the same id; a null entity becomes 0 for both.
        long id = entityId == null ? 0L : entityId;
        head.set("entity", id);
        head.set("belongorg", id);
    }

    @Override
    public void setCvtBeforeCurrency(Object currencyId) {
        head.set("cvtbeforecurrency", IDynamicObjectModel.toLong(currencyId));
    }

    @Override
    public void isMultiplecurrency(boolean multipleCurrency) {
        head.set("multiplecurrency", multipleCurrency);
    }

    /**
     * Besides the head's row of common members, the member goes to the dimension's row field (the lower-case
     * number of a system dimension, the mapped field of a custom one); a Process member also gives the head its
     * process.
     */
    @Override
    public void addCommonPageMemberDim(long dimensionId, Long memberId, int seq) {
        // A null member is recorded as 0 both in the commembentry row and among the rows' common
        // members, and then sets no process.
        long member = memberId == null ? 0L : memberId;
        DynamicObject row = head.getDynamicObjectCollection("commembentry").addNew();
        row.set("comdimension", dimensionId);
        row.set("commembid", member);
        row.set("seq", seq);
        // The dimension is queried on each call; an unknown id throws after the commembentry row
        // has already been added.
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id,number,fieldmapped,issysdimension",
                new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度%s不存在。", "AdjustHeadDyn_0",
                    "fi-bcm-business", new Object[0]), dimensionId));
        }
        String number = dimension.getString("number");
        // E.g. the system dimension Entity maps to the row field entity, while a custom dimension
        // uses its fieldmapped value. Adding the same dimension again replaces its member for
        // later rows but adds another commembentry row.
        String field = dimension.getBoolean("issysdimension") ? number.toLowerCase() : dimension.getString("fieldmapped");
        commonMembers.put(field, member);
        if (PROCESS_DIM.equals(number) && member != 0L) {
            // The member id is resolved to its number through MemberReader under the model's
            // number, so the model must be found there.
            head.set("process", MemberReader.findProcessMemberById(MemberReader.findModelNumberById(modelId), member).getNumber());
        }
    }

    @Override
    public void addSpreadMemberDim(long dimensionId, int seq) {
        // Spread dimensions are only listed on the head; newEntry gives rows no member from them.
        DynamicObject row = head.getDynamicObjectCollection("spreadmembentry").addNew();
        row.set("spreaddimension", dimensionId);
        row.set("seq", seq);
    }

    @Override
    public String toString() {
        return "AdjustHeadDyn" + head + entries;
    }
}
