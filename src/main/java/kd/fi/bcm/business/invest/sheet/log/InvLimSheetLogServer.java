/*
 * Collects change entries for one model, scenario, year, period and owning organization while a
 * sheet operation runs, then writes them to the bcm_invlimsheetlog log entity or deletes them by
 * trace id. The factory returns a no-op instance when the global isInvLimSheetLog switch is off.
 * The four log methods add Log entries to two sets under the instance lock: page removals go to
 * one set, and sheet copies, saves and removals go to the other. successLogAsync and failLogAsync
 * merge the two sets, with page removals winning on equal keys. They then insert one row per entry
 * or delete rows whose trace id matches.
 */
package kd.fi.bcm.business.invest.sheet.log;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logorm.LogORM;
import kd.fi.bcm.business.allinone.service.thread.BCMFuture;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 受限投资台账-底稿数据变更日志
 *
 * 记录删除、复制、保存操作，成功时写入日志，失败时按 traceid 删除日志
 **/
public class InvLimSheetLogServer implements IInvLimSheetLogServer {

    /**
     * Operation code written to every row; with SAVE it also makes logSheetDataSave skip cells
     * whose value did not change.
     */
    private final InvLimSheetLogConstant.Operation operationType;
    /**
     * The five ids below are resolved to member numbers only when the batch is written, and every
     * row of that batch shares them.
     */
    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long belongOrgId;
    /**
     * Holds page removals, and at write time the merged batch; because entries are merged into
     * this set, a page removal stays and a sheet entry with the same data model and key is not
     * added.
     */
    private final Set<Log> sheetDataRemoveLogs = new HashSet<>(16);
    /**
     * Sheet copies, saves and removals; emptied together with the other set after a successful
     * write.
     */
    private final Set<Log> generateLogs = new HashSet<>(16);

    public static IInvLimSheetLogServer buildInvLimSheetLogServer(long modelId,
                                                                  long scenarioId,
                                                                  long fyId,
                                                                  long periodId,
                                                                  long belongOrgId,
                                                                  InvLimSheetLogConstant.Operation operationType) {
        // With the switch off, callers get the shared no-op instance and can make the same calls
        // without anything being recorded or deleted.
        if (!ConfigServiceHelper.getGlobalBoolParam("isInvLimSheetLog")) {
            return COMMON_NULL_LOG;
        }
        return new InvLimSheetLogServer(modelId, scenarioId, fyId, periodId, belongOrgId, operationType);
    }

    private InvLimSheetLogServer(long modelId,
                                 long scenarioId,
                                 long fyId,
                                 long periodId,
                                 long belongOrgId,
                                 InvLimSheetLogConstant.Operation operationType) {
        this.operationType = operationType;
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.belongOrgId = belongOrgId;
    }


    /**
     * 表格-复制数据
     */
    @Override
    public synchronized void logSheetDataCopy(DynamicObject data) {
        // The account, org, merge, shareholder, investee, relation type and categorized values
        // form the entry's key, so two copied records differing only in value collapse into one
        // entry.
        String dataModel = data.getString("datamodel");
        String belongOrg = data.getString("org");
        String merge = data.getString("merge");
        String acc = data.getString("account");
        String tempNumber = data.getString("templatenumber");
        String shareholderNumber = data.getString("internalcompany");
        String investedCompanyNumber = data.getString("entity");
        String categorized = data.getString("categorized");
        String relationType = data.getString("relationtype");
        String dataType = data.getString("datatype");
        // The data type decides which field carries the value, so the value is read from that
        // field rather than from a fixed one.
        String field = InvExtDataSaveService.getValueField(dataType);
        Log log = new Log(dataModel, new ExtendExtUniqueKey(acc, belongOrg, merge, shareholderNumber, investedCompanyNumber, relationType, categorized), InvLimSheetLogConstant.ChangeType.SHEET_COPY);
        // 数字类型的精度处理
        BigDecimal newVal = InvestUtils.convertToBigDecimal(data.get(field));
        // toPlainString avoids exponent notation, so a value held as 1E+3 is logged as 1000; when
        // no number comes back, the field's raw text is kept.
        log.setValue(newVal == null ? data.getString(field) : newVal.toPlainString());
        log.setTempNumber(tempNumber);
        generateLogs.add(log);
    }

    /**
     * 表格-保存数据，保存操作下值未变更的单元格不记录
     */
    @Override
    public synchronized void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell) {
        // Unchanged cells are dropped only when all three hold: a cell was passed, its value did
        // not change, and the operation is SAVE; a null cell or any other operation is always
        // logged.
        if (cell != null && !cell.isChangeVal() && InvLimSheetLogConstant.Operation.SAVE == operationType) {
            return;
        }
        String dataModel = edSaveComInfo.getDatamodel();
        // 获取数据ed模型，账户/指标
        String acc = saveComInfo.getMdName();
        String templateNumber = edSaveComInfo.getTemplateNumber();
        String shareholderNumber = edSaveComInfo.getSharehold();
        String investedCompanyNumber = edSaveComInfo.getInvestOrg();
        String categorized = edSaveComInfo.getCategorized();
        String relationType = edSaveComInfo.getRelationType();
        Object value = saveComInfo.getValue();
        Log log = new Log(dataModel, new ExtendExtUniqueKey(acc, edSaveComInfo.getBelongOrg(), edSaveComInfo.getMerge(), shareholderNumber, investedCompanyNumber, relationType, categorized), InvLimSheetLogConstant.ChangeType.SHEET_SAVE);
        // String.valueOf turns a null value into the text null rather than leaving the column
        // empty.
        log.setValue(String.valueOf(value));
        log.setTempNumber(templateNumber);
        generateLogs.add(log);
    }

    @Override
    public synchronized void logSheetDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {
        // Removal entries get no value, so the value column stays null for them.
        Log log = new Log(dataModel, uniqueKey, InvLimSheetLogConstant.ChangeType.SHEET_REMOVE);
        log.setTempNumber(templateNumber);
        generateLogs.add(log);
    }

    @Override
    public synchronized void logPageDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {
        Log log = new Log(dataModel, uniqueKey, InvLimSheetLogConstant.ChangeType.PAGE_REMOVE);
        log.setTempNumber(templateNumber);
        // Goes to the other set than sheet removals, which decides precedence when both exist for
        // the same key.
        sheetDataRemoveLogs.add(log);
    }

    @Override
    public void successLogAsync() {
        // successLog takes the instance lock itself to read the sets, matching the synchronized
        // log methods.
        BCMFuture.runAsync(this::successLog);
    }

    private void successLog() {
        // Member lookups run once, outside the lock, and their numbers are copied into every row
        // built below.
        String modelNumber = MemberReader.findDMModelSNumberById(modelId);
        IDNumberTreeNode scenaMember = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, fyId);
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, periodId);
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, belongOrgId);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bcm_invlimsheetlog");
        Set<Log> logs;
        // Copying and clearing in one locked step means an entry added by a concurrent log call
        // lands wholly in this batch or in the next.
        synchronized (this) {
            sheetDataRemoveLogs.addAll(generateLogs);
            logs = new HashSet<>(sheetDataRemoveLogs);
            // Clearing once the batch is copied lets the same instance collect a fresh batch.
            sheetDataRemoveLogs.clear();
            generateLogs.clear();
        }
        // Each entry becomes one bcm_invlimsheetlog row; user, date and trace id come from the
        // entry, period fields from the resolved members, and changetype and operation are stored
        // as codes.
        List<DynamicObject> collect = logs.parallelStream().map(log -> {
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("username", log.getUsername());
            dynamicObject.set("opdate", log.getOperationDate());
            dynamicObject.set("operation", operationType.getCode());
            dynamicObject.set("model", modelNumber);
            dynamicObject.set("scenario", scenaMember.getNumber());
            dynamicObject.set("year", fyMember.getNumber());
            dynamicObject.set("period", periodMember.getNumber());
            dynamicObject.set("orgunit", entityMember.getNumber());
            dynamicObject.set("merge", log.getMergeNum());
            dynamicObject.set("datamodel", log.getDataModel());
            dynamicObject.set("categorized", log.getCategorized());
            dynamicObject.set("relationtype", log.getRelationType());
            dynamicObject.set("shareholder", log.getShareholderNumber());
            dynamicObject.set("investeecompany", log.getInvestedCompanyNumber());
            dynamicObject.set("account", log.getAcc());
            dynamicObject.set("templatenumber", log.getTempNumber());
            dynamicObject.set("changetype", log.getChangeType().getCode());
            dynamicObject.set("value", log.getValue());
            dynamicObject.set("traceid", log.getTraceId());
            return dynamicObject;
        }).collect(Collectors.toList());
        // All rows go in one insert call; an empty batch still reaches this call with an empty
        // list.
        LogORM logORM = LogORM.create();
        logORM.insert(collect);
    }

    @Override
    public void failLogAsync() {
        BCMFuture.runAsync(this::failLog);
    }

    private void failLog() {
        Set<String> traceIds;
        synchronized (this) {
            // The sets are merged but not cleared here, so entries stay in memory after the
            // delete.
            sheetDataRemoveLogs.addAll(generateLogs);
            // Entries sharing a trace id collapse to one value; for example, three entries from
            // trace t1 give the set {t1}.
            traceIds = sheetDataRemoveLogs.parallelStream().map(Log::getTraceId).collect(Collectors.toSet());
        }
        // Deletes every stored row whose traceid is in the set, including rows written under that
        // trace id by any earlier batch.
        QFBuilder qfBuilder = new QFBuilder("traceid", "in", traceIds);
        LogORM logORM = LogORM.create();
        logORM.delete("bcm_invlimsheetlog", qfBuilder.toArray());
    }

    /**
     * One recorded change; its identity is the data model plus the extended key, while change
     * type, template number and value are extra payload.
     */
    static class Log {
        private final String dataModel;
        private final ExtendExtUniqueKey uniqueKey;
        private final String traceId;
        private final String username;
        private final Date operationDate;
        private final InvLimSheetLogConstant.ChangeType changeType;

        private String tempNumber;

        private String value;

        public Log(String dataModel,
                   ExtendExtUniqueKey uniqueKey, InvLimSheetLogConstant.ChangeType changeType) {
            this.dataModel = dataModel;
            this.uniqueKey = uniqueKey;
            // Time, trace id and user are taken when the entry is built, that is at the log call,
            // not when the batch is written later.
            this.operationDate = new Date();
            this.traceId = RequestContext.getOrCreate().getTraceId();
            this.username = RequestContext.getOrCreate().getUserName();
            this.changeType = changeType;
        }

        public String getDataModel() {
            return dataModel;
        }

        public String getAcc() {
            return uniqueKey.getExtendsNumber();
        }

        public String getShareholderNumber() {
            return uniqueKey.getHoldCompanyNum();
        }

        public String getInvestedCompanyNumber() {
            return uniqueKey.getInvCompanyNum();
        }

        public String getCategorized() {
            return uniqueKey.getCategorized();
        }

        public String getUsername() {
            return username;
        }

        public InvLimSheetLogConstant.ChangeType getChangeType() {
            return changeType;
        }

        public String getRelationType() {
            return uniqueKey.getRelationType();
        }

        public String getTempNumber() {
            return tempNumber;
        }

        public String getValue() {
            return value;
        }

        public String getTraceId() {
            return traceId;
        }

        public Date getOperationDate() {
            return operationDate;
        }

        public void setTempNumber(String tempNumber) {
            this.tempNumber = tempNumber;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getMergeNum() {
            return uniqueKey.getMergeOrg();
        }

        /**
         * Because only data model and key are compared, a HashSet keeps the first entry added for
         * a key; for example, a save after a copy of the same record leaves the copy entry with
         * its earlier value.
         */
        @Override
        public boolean equals(Object o) {
            // self check
            if (this == o)
                return true;
            // null check
            if (o == null)
                return false;
            // type check and cast
            if (getClass() != o.getClass())
                return false;
            Log log = (Log) o;
            // field comparison
            return Objects.equals(dataModel, log.dataModel) && Objects.equals(uniqueKey, log.uniqueKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataModel, uniqueKey);
        }
    }

    /**
     * 日志开关关闭时使用的空实现，不记录任何日志
     */
    private static final IInvLimSheetLogServer COMMON_NULL_LOG = new IInvLimSheetLogServer() {
        // Every method of this instance does nothing, so with the switch off no entries are held
        // and no rows are written or deleted.
        @Override
        public void logSheetDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {
            // nothing
        }

        @Override
        public void logPageDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {
            // nothing
        }

        @Override
        public void logSheetDataCopy(DynamicObject data) {
            // nothing
        }

        @Override
        public void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell) {
            // nothing
        }

        @Override
        public void successLogAsync() {
            // nothing
        }

        @Override
        public void failLogAsync() {
            // nothing
        }
    };
}
