/*
 * Implements the rule-script functions on extension-model data: reading rows, summing, reading and
 * setting a column, and inserting, saving, copying and deleting rows. Reads go through query,
 * which fixes the run's context dimensions from the outline, lets the script scope replace them,
 * and adds conditions for the model's own dimensions plus any custom or when filter before calling
 * ExtendService. Writes collect rows in a SaveCommand through insertRow and end in save, which
 * refuses merging entities and reports rejected rows. copy deletes the rows stored under its
 * target members and saves the new ones in one transaction. Each function that calls getModel
 * first refuses a missing or disabled model, and the equity-only overloads, xSyn and xRuns always
 * throw.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.WhenFilterItem;

/**
 * The extension-model functions of rule scripts on a plain extension model: rows of the model within the
 * run's context members (entity, scenario, year, period, currency, process, audit trail), narrowed by the
 * script's scope. The parameter order follows the callers: column number before data-model number.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    public AbstractBizRuleExtFuncService() {
    }

    /** Fails when the extension model does not exist or is disabled. */
    protected void checkEnable(ExtendsModel extendsModel) {
        // A null model, for example when getModel's lookup finds none, fails here before the
        // database is read.
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b\u4e0d\u5b58\u5728\u3002", "AbstractBizRuleExtFuncService_0", "fi-bcm-business", new Object[0]));
        }
        // The enable flag is read from the stored record by id rather than from the passed object.
        // A model disabled since it was loaded is therefore refused, and a missing record fails
        // the same way.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_extendsmodel", "number,enable", new QFilter("id", "=", extendsModel.getId()).toArray());
        if (model == null || !model.getBoolean("enable")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b%s\u672a\u542f\u7528\u3002", "AbstractBizRuleExtFuncService_1", "fi-bcm-business", new Object[0]), extendsModel.getNumber()));
        }
    }

    public Date getDateByDateStr(String value, String description) throws ParseException {
        return ScriptBuiltinExtHelper.getDateByDateStr(value, description);
    }

    /** The enabled extension model of the run's cube by number. */
    protected ExtendsModel getModel(IOutline outline, String dataModelNum) {
        // Looks the model up by its number together with the outline's model number. Every
        // function that calls getModel therefore fails early on an unknown or disabled model
        // number.
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        return extendsModel;
    }

    /** The rows of the model within the run's context members, narrowed by the scope's members. */
    protected ExtendResultSet query(IOutline outline, ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, QFilter customFilter) {
        // The LinkedHashMap keeps the context dimensions first, in enum order, and then the
        // scope's new dimensions. A later put for the same dimension replaces its members but
        // keeps its first position.
        Map<String, String[]> dimNumMap = new LinkedHashMap<>(16);
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        // Each context dimension that has a scope item is fixed to that item's member number (p2).
        // A context dimension without a scope item is left unfiltered.
        for (DimTypesEnum dim : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
            Pair<Long, String> item = scopeItems.get(dim.getNumber());
            if (item != null) {
                dimNumMap.put(dim.getNumber(), new String[]{item.p2});
            }
        }
        // The script scope overrides the context. For example, context Period M03 with a scope
        // filter Period [M01, M02] gives Period -> [M01, M02]. A null scope keeps the context
        // members alone.
        if (xdmScopeInfo != null) {
            for (DimensionFilterItem filter : xdmScopeInfo.getFilters()) {
                dimNumMap.put(filter.getName(), filter.getValues().toArray(new String[0]));
            }
        }
        // Every dimension is compared with "in", including single-member context ones, so the same
        // maps serve both ExtendService and modelDimFilter.
        Map<String, String> dimQcpMap = new HashMap<>(16);
        dimNumMap.keySet().forEach(dim -> dimQcpMap.put(dim, "in"));
        // The dimensions and members go to ExtendService as maps, and modelDimFilter turns the
        // non-context ones into column conditions. The custom filter is ANDed on top; and()
        // accepts either side being null.
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, and(modelDimFilter(extendsModel, dimNumMap, dimQcpMap), customFilter));
    }

    /**
     * The condition on the model's own dimensions (those outside the run's context) among the members given: the
     * query of the context narrows rows by the context dimensions alone.
     */
    protected QFilter modelDimFilter(ExtendsModel extendsModel, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // A non-empty result names the dimensions or fields the model lacks and goes into the
        // error message. Nothing is queried in that case.
        String unknown = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (!unknown.isEmpty()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u7ef4\u5ea6\u6216\u5b57\u6bb5\u3002", "ScriptBuiltinExtHelper_37", "fi-bcm-computing", new Object[0]), unknown));
        }
        // Dimensions listed in ExtDataQueryService.ctxDim are dropped here, since only the
        // remaining ones are turned into column conditions.
        List<String> dims = new ArrayList<>(dimNumMap.keySet());
        dims.removeIf(ExtDataQueryService.ctxDim::contains);
        QFilter filter = null;
        // With no such dimension left the result stays null, which and() and the callers treat as
        // no extra condition.
        if (!dims.isEmpty()) {
            // Translates the remaining dimension numbers into the columns that store them. The
            // loop walks the mapped entries only, so a dimension without a mapping adds no
            // condition.
            Map<String, String> mapped = new ExtFieldMappedService(extendsModel.getModelId(), extendsModel.getExtendsGroupNumber()).getDimsFieldMapped(dims.toArray(new String[0]));
            for (Map.Entry<String, String> dim : mapped.entrySet()) {
                // Each mapped dimension adds one condition over all its members, using its
                // comparison from dimQcpMap or "in" by default. Each condition is ANDed with the
                // ones before it.
                filter = and(filter, new QFilter(dim.getValue(), dimQcpMap.getOrDefault(dim.getKey(), "in"), Arrays.asList(dimNumMap.get(dim.getKey()))));
            }
        }
        return filter;
    }

    /**
     * Null-tolerant AND: null with X gives X, two nulls give null, and otherwise one.and(other).
     */
    protected static QFilter and(QFilter one, QFilter other) {
        return one == null ? other : other == null ? one : one.and(other);
    }

    /**
     * The rows of a model within the run's context for the script to read (next, getValue, getId, getColSum):
     * args[0] the data-model number, then a scope (XDMScopeInfo) and conditions of when (WhenFilterItem).
     */
    @Override
    public ScriptObject getXDMSet(Object[] args, int processScene, IOutline outline) {
        // The model number must be the first argument; a missing or null one fails with
        // getXDMSet's argument error.
        if (args == null || args.length == 0 || args[0] == null) {
            throw argError("getXDMSet");
        }
        ExtendsModel extendsModel = getModel(outline, args[0].toString());
        XDMScopeInfo scope = null;
        QFilter condition = null;
        // Arguments after the model number may come in any order. A later scope replaces an
        // earlier one, several when items are ANDed, nulls are skipped, and any other type fails.
        for (int i = 1; i < args.length; i++) {
            if (args[i] instanceof XDMScopeInfo) {
                scope = (XDMScopeInfo) args[i];
            } else if (args[i] instanceof WhenFilterItem) {
                // Each when item is resolved against this model's columns before it joins the
                // condition.
                condition = and(condition, whenFilter(extendsModel, (WhenFilterItem) args[i]));
            } else if (args[i] != null) {
                throw argError("getXDMSet");
            }
        }
        // The result set is wrapped so the script can call next, getValue, getId and getColSum on
        // it.
        return new ScriptObject(query(outline, extendsModel, scope, condition));
    }

    @Override
    public String[] xSyn(IOutline outline, Map<String, Object> dimMembMap, Object[] args) {
        throw unsupported("xSyn");
    }

    @Override
    public void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode processMember, XDMScopeInfo xdmScope, String[] dimNumArr) {
        throw unsupported("xRuns");
    }

    @Override
    public ExtendResultSet getColSumSet(IOutline outline, String colNum, String modelNum, XDMScopeInfo xdmScope) {
        return query(outline, getModel(outline, modelNum), xdmScope, null);
    }

    @Override
    public ExtendResultSet getColSumSetResult(IOutline outline, String colNum, XDMScopeInfo xdmScope, ExtendsModel extendsModel, QFilter customFilter) {
        // The model object is passed in, so only its enabled state is checked. customFilter
        // narrows the scoped rows further.
        checkEnable(extendsModel);
        return query(outline, extendsModel, xdmScope, customFilter);
    }

    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> processMembers, String modelNum, Object value, String colNum, XDMScopeInfo xdmScope) {
        ExtendsModel extendsModel = getModel(outline, modelNum);
        // Resolving the column first makes an unknown field fail before any row is read.
        String mapped = getMapped(extendsModel, colNum);
        // getIds leaves out rows with id 0. When no stored row matches, nothing is loaded or
        // saved.
        List<Long> ids = getIds(query(outline, extendsModel, xdmScope, null));
        if (ids.isEmpty()) {
            return;
        }
        // The matched rows are loaded again by id as records of the group's data table, with only
        // the id and the mapped column.
        DynamicObject[] rows = BusinessDataServiceHelper.load(getEntity(extendsModel), "id," + mapped, new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            // Every matched row receives the same value as given, without conversion.
            row.set(mapped, value);
        }
        SaveServiceHelper.save(rows);
    }

    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> processMembers, String modelNum, Object value, String colNum, String scene, String scenario, String year, boolean relaDim, String investedCompany) {
        throw onlyEquity("setColValue");
    }

    /**
     * Adds a row to the save command (a new one for the first row): the values of the named fields, and of the
     * model's dimensions named among them; the other members are the run's context members.
     */
    @Override
    public SaveCommand insertRow(IOutline outline, String dataModelNum, SaveCommand saveCommand, String colNumbers, Object[] values) {
        ExtendsModel extendsModel = getModel(outline, dataModelNum);
        // colNumbers is split on commas without trimming, so each name must equal a field or
        // dimension number exactly.
        String[] names = colNumbers.split(",");
        // A null value array, or one whose length differs from the number of names, fails with the
        // count-mismatch message.
        if (values == null || values.length != names.length) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s\u6a21\u578b\u7684insertRow\u65b9\u6cd5\u4e2d\u5b9a\u4e49\u7684\u6570\u636e\u4e2a\u6570\u4e0e\u5b57\u6bb5\u4e2a\u6570\u4e0d\u4e00\u81f4\u3002", "ScriptBuiltinExtHelper_25", "fi-bcm-business", new Object[0]), extendsModel.getNumber()));
        }
        List<String> dimNums = new ArrayList<>(8);
        extendsModel.getDimFieldEntry().forEach(d -> dimNums.add(d.getDimension().getNumber()));
        List<String> cols = new ArrayList<>(names.length);
        List<Object> colValues = new ArrayList<>(names.length);
        List<String> dims = new ArrayList<>(names.length);
        List<String> dimValues = new ArrayList<>(names.length);
        for (int i = 0; i < names.length; i++) {
            // Names that are dimensions of the model become row dimensions. Every other name must
            // be a field; getMapped throws for an unknown one.
            if (dimNums.contains(names[i])) {
                dims.add(names[i]);
                // Dimension values are kept as strings; a null value stays null.
                dimValues.add(values[i] == null ? null : values[i].toString());
            } else {
                getMapped(extendsModel, names[i]);
                cols.add(names[i]);
                // Numeric field values become BigDecimal through their string form, for example
                // Integer 5 -> 5 and Double 0.1 -> 0.1. Other values pass unchanged.
                colValues.add(values[i] instanceof Number ? new BigDecimal(values[i].toString()) : values[i]);
            }
        }
        SaveCommand command = saveCommand;
        // The first row creates the command and fixes its column list, dimension list and fixed
        // members. Every later row must use the same lists.
        if (command == null) {
            command = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
            command.setCols(cols.toArray(new String[0]));
            command.setDims(dims.toArray(new String[0]));
            Map<String, String> fixDim = new HashMap<>(8);
            // Only scope items of context dimensions become fixed members. An entity member
            // containing an underscore keeps only its second part, for example X_C1 -> C1.
            outline.getComputingContext().getScopeItems().forEach((dim, item) -> {
                if (ParamConstant.CONTEXT_DIMENSIONS_ENUM.stream().anyMatch(d -> d.getNumber().equals(dim))) {
                    String member = item.p2;
                    fixDim.put(dim, DimTypesEnum.ENTITY.getNumber().equals(dim) && member.contains("_") ? member.split("_")[1] : member);
                }
            });
            command.setFixDim(fixDim);
        } else if (!Arrays.equals(command.getCols(), cols.toArray(new String[0])) || !Arrays.equals(command.getDims(), dims.toArray(new String[0]))) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s\u6a21\u578b\u7684insertRow\u65b9\u6cd5\u4e2d\u5b9a\u4e49\u7684\u6570\u636e\u4e2a\u6570\u4e0e\u5b57\u6bb5\u4e2a\u6570\u4e0d\u4e00\u81f4\u3002", "ScriptBuiltinExtHelper_25", "fi-bcm-business", new Object[0]), extendsModel.getNumber()));
        }
        // Appends the row's field values and dimension values in list order. Nothing is written
        // until save is called.
        command.addValue(colValues.toArray(), dimValues.toArray(new String[0]));
        return command;
    }

    /**
     * Inserts and saves count rows: the field and dimension numbers are separated by "|" (insertDimNum), the values
     * of a row by "|" and the rows by "$" (each of additionalDims holds one or more rows).
     */
    @Override
    public void batchInsertRows(IOutline outline, String modelNum, long startRowId, long endRowId, String insertDimNum, Object[] additionalDims, int count) {
        ExtendsModel extendsModel = getModel(outline, modelNum);
        // A null insertDimNum gives no names, and any row then fails the length check below.
        String[] names = insertDimNum == null ? new String[0] : insertDimNum.split("\\|");
        List<Object[]> rows = new ArrayList<>(count);
        for (Object value : additionalDims == null ? new Object[0] : additionalDims) {
            // Each element is turned into a string and split into rows at "$". For example,
            // insertDimNum "a|b" with additionalDims {"1|2$3|4", "5|6"} gives three rows.
            for (String row : String.valueOf(value).split("\\$")) {
                // The -1 limit keeps trailing empty values, so "1|" has the two parts "1" and "".
                String[] parts = row.split("\\|", -1);
                if (parts.length != names.length) {
                    throw argError("batchInsertRows");
                }
                // The values start as strings; copying into an Object[] lets numbers replace them.
                Object[] values = Arrays.copyOf(parts, parts.length, Object[].class);
                for (int i = 0; i < values.length; i++) {
                    FieldEntry field = extendsModel.getFieldEntryByNumber(names[i]);
                    // Only non-empty values of fields whose mapped column contains "numext" are
                    // parsed as BigDecimal, and non-numeric text there throws. Dimension values
                    // and other fields stay strings.
                    if (field != null && field.getExtField() != null && field.getExtField().getMapped().contains("numext") && !parts[i].isEmpty()) {
                        values[i] = new BigDecimal(parts[i].trim());
                    }
                }
                rows.add(values);
            }
        }
        // The number of rows found must equal count; in the example above count must be 3.
        if (rows.size() != count) {
            throw argError("batchInsertRows");
        }
        // All rows go through insertRow into one command, with the names joined back into a comma
        // list, and are then saved together. With no rows and count 0 the command stays null and
        // save does nothing.
        SaveCommand command = null;
        for (Object[] row : rows) {
            command = insertRow(outline, modelNum, command, String.join(",", names), row);
        }
        save(outline, command);
    }

    /**
     * Saves the rows of the command into the model under another audit trail (srcModelNum, the target audit
     * trail's number) and other members ("Dim=member,Dim=member"), replacing the model's rows stored there.
     */
    @Override
    public void copy(IOutline outline, String destModelNum, String srcModelNum, String additionalDimNum, SaveCommand saveCommand) {
        ExtendsModel extendsModel = getModel(outline, destModelNum);
        // The model is checked first, so a bad destination fails even when there is nothing to
        // copy.
        if (saveCommand == null) {
            return;
        }
        Map<String, String> members = new LinkedHashMap<>(8);
        // The audit-trail dimension gets srcModelNum. For example, additionalDimNum
        // "Dim1=M1,Dim2=M2" adds those two members, and a repeated dimension keeps its last
        // member.
        members.put(DimTypesEnum.AUDITTRIAL.getNumber(), srcModelNum);
        if (additionalDimNum != null && !additionalDimNum.trim().isEmpty()) {
            for (String item : additionalDimNum.split(",")) {
                // The limit of 2 keeps any further "=" inside the member. An entry without "="
                // fails.
                String[] dimMember = item.split("=", 2);
                if (dimMember.length != 2) {
                    throw argError("copy");
                }
                members.put(dimMember[0].trim(), dimMember[1].trim());
            }
        }
        String unknown = ExtendService.checkDim(extendsModel, members.keySet());
        if (!unknown.isEmpty()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u7ef4\u5ea6\u6216\u5b57\u6bb5\u3002", "ScriptBuiltinExtHelper_37", "fi-bcm-computing", new Object[0]), unknown));
        }
        // Every target member must exist under its dimension in the outline's cube; otherwise copy
        // fails before anything is deleted.
        members.forEach((dim, member) -> {
            if (MemberReader.findMemberByNumber(outline.getModelNum(), dim, member) == IDNumberTreeNode.NotFoundTreeNode) {
                throw argError("copy");
            }
        });
        SaveCommand target = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        target.setCols(saveCommand.getCols());
        target.setDims(saveCommand.getDims());
        // Starts from the source command's fixed members. A target member replaces a fixed one
        // only where the dimension is not a row dimension, because row dimensions are rewritten
        // per row below.
        Map<String, String> fixDim = new HashMap<>(saveCommand.getFixDim());
        List<String> rowDims = Arrays.asList(saveCommand.getDims());
        members.forEach((dim, member) -> {
            if (!rowDims.contains(dim)) {
                fixDim.put(dim, member);
            }
        });
        target.setFixDim(fixDim);
        for (Pair<Object[], String[]> row : saveCommand.getValue()) {
            // The dimension values are cloned so the source command keeps its own values. Values
            // of target dimensions are replaced: for row dimensions [audit trail, Dim1] with
            // values [A1, M9] and audit trail A2, the copy gets [A2, M9].
            String[] dims = row.p2.clone();
            for (int i = 0; i < dims.length; i++) {
                dims[i] = members.getOrDefault(rowDims.get(i), dims[i]);
            }
            target.addValue(row.p1, dims);
        }
        // The rows to replace are those stored under the fixed members, overridden by the target
        // members, each compared with "in".
        Map<String, String[]> dimNumMap = new LinkedHashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        fixDim.forEach((dim, member) -> {
            dimNumMap.put(dim, new String[]{member});
            dimQcpMap.put(dim, "in");
        });
        members.forEach((dim, member) -> {
            dimNumMap.put(dim, new String[]{member});
            dimQcpMap.put(dim, "in");
        });
        List<Long> ids = new ArrayList<>(16);
        // try-with-resources closes the data set. A null result means nothing is stored there, so
        // nothing is deleted.
        try (DataSet stored = ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, modelDimFilter(extendsModel, dimNumMap, dimQcpMap))) {
            if (stored != null) {
                stored.forEach(row -> ids.add(row.getLong("id")));
            }
        }
        // The merge-entity check runs before the transaction, so a refused entity leaves the
        // stored rows untouched.
        checkMergeOrgSave(outline, extendsModel, fixDim.get(DimTypesEnum.ENTITY.getNumber()));
        // Deletion and save share one required transaction. A runtime failure marks it for
        // rollback and is rethrown, so the old rows are kept.
        try (TXHandle tx = TX.required()) {
            try {
                if (!ids.isEmpty()) {
                    ExtendService.deleteDataBySaveInfo(ids, target);
                }
                save(outline, target);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void insertRow(IOutline outline, String modelNum, List<InvEDSaveComInfo> investInfos, String scene, String scenario, String year, String period, Object[] additionalDims, boolean relaDim, String investedCompany) {
        throw onlyEquity("insertRow");
    }

    /** Saves the rows of the command; rows that fail the model's checks are reported. */
    @Override
    public void save(IOutline outline, SaveCommand saveCommand) {
        // A null command, for example from an insert loop with no rows, saves nothing.
        if (saveCommand == null) {
            return;
        }
        // The model is looked up again from the command's data-model number, so a model disabled
        // after the rows were collected is refused here.
        ExtendsModel extendsModel = getModel(outline, saveCommand.getDatamodel());
        // The entity comes from the command's fixed members; without one the merge-entity check is
        // skipped.
        checkMergeOrgSave(outline, extendsModel, saveCommand.getFixDim().get(DimTypesEnum.ENTITY.getNumber()));
        ExtDataServiceHelper.saveData(saveCommand);
        // Any row the save rejected is listed, in its array form, in one exception.
        if (!saveCommand.getErrorvalues().isEmpty()) {
            StringBuilder rows = new StringBuilder();
            saveCommand.getErrorvalues().forEach(row -> rows.append(Arrays.toString(row)));
            throw new BizRuleException(String.format(ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b%1$s\u4fdd\u5b58\u5931\u8d25\u7684\u884c\uff1a%2$s", "AbstractBizRuleExtFuncService_2", "fi-bcm-business", new Object[0]), saveCommand.getDatamodel(), rows));
        }
    }

    @Override
    public void save(IOutline outline, List<InvEDSaveComInfo> investInfos) {
        throw onlyEquity("save");
    }

    /** Deletes the rows of the model within the run's context and the scope. */
    @Override
    public void delRows(IOutline outline, String modelNum, XDMScopeInfo xDMScopeInfo) {
        // Deletes by id from the group's data table. When no stored row matches the scope, nothing
        // is deleted.
        ExtendsModel extendsModel = getModel(outline, modelNum);
        List<Long> ids = getIds(query(outline, extendsModel, xDMScopeInfo, null));
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(getEntity(extendsModel), new QFilter("id", "in", ids).toArray());
        }
    }

    @Override
    public void delRows(IOutline outline, String modelNum, String scene, String scenario, String year, boolean relaDim, String investedCompany) {
        throw onlyEquity("delRows");
    }

    /** The sum of a numeric field over the rows of the model within the run's context and the scope. */
    @Override
    public BigDecimal getColSum(IOutline outline, String colNum, String modelNum, XDMScopeInfo xDMScopeInfo) {
        ExtendsModel extendsModel = getModel(outline, modelNum);
        // Resolving the column first makes an unknown field fail instead of summing to zero.
        getMapped(extendsModel, colNum);
        return query(outline, extendsModel, xDMScopeInfo, null).getColSum(colNum);
    }

    /**
     * The sum of a numeric field for the calculators outside rule runs: the context members of params
     * (dimension -> (id, number)), the members of dimScope (dimension -> member), and the extended-field
     * conditions of extScope, each "[field#value1,value2]".
     */
    public BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        // The outline is built from the cube and params, so the query's context members are those
        // of params.
        IOutline outline = new Outline(cube, params);
        ExtendsModel extendsModel = getModel(outline, dataModel);
        getMapped(extendsModel, fieldNumber);
        XDMScopeInfo scope = new XDMScopeInfo(dataModel);
        if (dimScope != null) {
            // A dimScope member string may list several members separated by commas, for example
            // "M1,M2".
            dimScope.forEach((dim, member) -> scope.addFilter(dim, Arrays.asList(member.split(","))));
        }
        QFilter custom = null;
        if (extScope != null) {
            for (String condition : extScope) {
                // For example, "[f1#a,b]" becomes the condition that the column of f1 is in (a,
                // b). A condition without "#" is skipped, and an unknown field throws.
                String[] parts = condition.replace("[", "").replace("]", "").split("#", 2);
                if (parts.length == 2) {
                    QFilter filter = new QFilter(getMapped(extendsModel, parts[0]), "in", Arrays.asList(parts[1].split(",")));
                    custom = custom == null ? filter : custom.and(filter);
                }
            }
        }
        return query(outline, extendsModel, scope, custom).getColSum(fieldNumber);
    }

    /** The values of a field of the rows within the run's context and the scope; of the row rowId alone when not 0. */
    @Override
    public Object[] getColValue(IOutline outline, long rowId, String colNum, String modelNum, XDMScopeInfo xDMScopeInfo) {
        ExtendsModel extendsModel = getModel(outline, modelNum);
        getMapped(extendsModel, colNum);
        List<Object> values = new ArrayList<>(16);
        for (EDRow row : query(outline, extendsModel, xDMScopeInfo, null).getRows()) {
            // With rowId 0 the field of every row is returned. Otherwise only the row with that id
            // is returned, giving an empty array when none matches.
            if (rowId == 0L || row.getPkId() == rowId) {
                values.add(row.getOriginalValue(colNum));
            }
        }
        return values.toArray();
    }

    @Override
    public Object getColValue(IOutline outline, long rowId, String modelNum, String colNum, String scene, String scenario, String year, boolean relaDim, Map<String, String> flexFilter, String calculateRange) {
        throw onlyEquity("getColValue");
    }

    /**
     * Copies the rows of a model within the run's context (params[0], narrowed by a scope or when conditions as in
     * getXDMSet) into another model (params[1]) under the same members, replacing that model's rows of the run's
     * context: the fields and dimensions of the same number.
     */
    @Override
    public void xCopy(IOutline outline, Object[] params) {
        if (params == null || params.length < 2 || params[0] == null || params[1] == null) {
            throw argError("xCopy");
        }
        String destModelNum = params[1].toString();
        // Both the source and the destination model must exist and be enabled before anything is
        // read.
        ExtendsModel source = getModel(outline, params[0].toString());
        ExtendsModel dest = getModel(outline, destModelNum);
        // Drops the destination from the arguments so that getXDMSet sees the source number and
        // then the rest, for example [src, dest, scope] -> [src, scope].
        Object[] setArgs = new Object[params.length - 1];
        setArgs[0] = params[0];
        System.arraycopy(params, 2, setArgs, 1, params.length - 2);
        ExtendResultSet rows = (ExtendResultSet) getXDMSet(setArgs, setArgs.length, outline).getTarget();
        List<String> fields = new ArrayList<>(16);
        // Only destination fields that the source model also has, by number, are copied, in the
        // order the helper lists them.
        for (String field : ScriptBuiltinExtHelper.getExtModelAllFieldNumStr(dest.getId()).split(",")) {
            if (source.getFieldEntryByNumber(field) != null) {
                fields.add(field);
            }
        }
        SaveCommand command = null;
        for (EDRow row : rows.getRows()) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.getOriginalValue(fields.get(i));
            }
            // insertRow sorts the shared names into fields and model dimensions, and checks that
            // all rows keep one layout.
            command = insertRow(outline, destModelNum, command, String.join(",", fields), values);
        }
        // When rows are found, copy replaces the rows stored under the command's own audit-trail
        // member, with no extra members. When none are found, the destination's rows in the run's
        // context are deleted instead.
        if (command != null) {
            copy(outline, destModelNum, command.getFixDim().get(DimTypesEnum.AUDITTRIAL.getNumber()), "", command);
        } else {
            delRows(outline, destModelNum, null);
        }
    }

    /**
     * The condition of getXDMSet: params[0] the field (or model dimension) numbers separated by commas, then one
     * or more value lists separated by commas, one value per field; a row matches when it has the values of one list.
     */
    @Override
    public WhenFilterItem when(IOutline outline, Object[] params) {
        // At least the field list and one value list are needed.
        if (params == null || params.length < 2 || params[0] == null) {
            throw argError("when");
        }
        String[] fields = params[0].toString().split(",");
        List<String[]> values = new ArrayList<>(params.length - 1);
        for (int i = 1; i < params.length; i++) {
            // The -1 limit keeps empty values. For example, fields "a,b" with lists "x,1" and
            // "y,2" match rows where (a=x and b=1) or (a=y and b=2).
            String[] row = String.valueOf(params[i]).split(",", -1);
            if (row.length != fields.length) {
                throw argError("when");
            }
            values.add(row);
        }
        return new WhenFilterItem(fields, values);
    }

    /** The filter of a when condition on the model's columns: the values of one list, any of the lists. */
    protected QFilter whenFilter(ExtendsModel extendsModel, WhenFilterItem item) {
        String[] columns = new String[item.getFields().length];
        // Model dimensions are mapped to the columns that store them. Any other name goes through
        // getMapped, which throws for an unknown field.
        Map<String, String> dims = new ExtFieldMappedService(extendsModel.getModelId(), extendsModel.getExtendsGroupNumber()).getDimsFieldMapped(Arrays.stream(item.getFields()).map(String::trim).toArray(String[]::new));
        List<String> modelDims = new ArrayList<>(8);
        extendsModel.getDimFieldEntry().forEach(d -> modelDims.add(d.getDimension().getNumber()));
        for (int i = 0; i < columns.length; i++) {
            String field = item.getFields()[i].trim();
            columns[i] = modelDims.contains(field) && dims.containsKey(field) ? dims.get(field) : getMapped(extendsModel, field);
        }
        QFilter filter = null;
        for (String[] row : item.getValues()) {
            QFilter one = null;
            for (int i = 0; i < columns.length; i++) {
                // Values for numeric columns (mapped name containing "numext") are parsed as
                // BigDecimal, and a non-numeric value there throws. Other values are compared as
                // trimmed text.
                Object value = columns[i].contains("numext") ? new BigDecimal(row[i].trim()) : row[i].trim();
                one = and(one, new QFilter(columns[i], "=", value));
            }
            // The value lists are ORed, and the columns within one list are ANDed.
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }

    /** Refuses a save on a merging entity unless the model's group takes data on merging entities. */
    protected void checkMergeOrgSave(IOutline outline, ExtendsModel extendsModel, String entity) {
        // A null entity, or one not found in the cube, skips the check. Otherwise ExtendService
        // decides from the group number, the entity id and the model id.
        IDNumberTreeNode node = entity == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findEntityMemberByNum(outline.getModelNum(), entity);
        if (node != IDNumberTreeNode.NotFoundTreeNode && !ExtendService.checkMergeOrgSave(extendsModel.getExtendsGroupNumber(), node.getId(), extendsModel.getModelId())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s是合并主体，不允许在合并主体上保存扩展数据。", "AbstractBizRuleExtFuncService_6", "fi-bcm-business", new Object[0]), entity));
        }
    }

    /** The column of the extended-data table a field of the model is stored in. */
    protected String getMapped(ExtendsModel extendsModel, String colNum) {
        // Matches the field number exactly and returns the mapped column of the first match.
        for (ExtFieldEntry entry : extendsModel.getExtFieldEntry()) {
            if (entry.getExtField().getNumber().equals(colNum)) {
                return entry.getExtField().getMapped();
            }
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u7ef4\u5ea6\u6216\u5b57\u6bb5\u3002", "ScriptBuiltinExtHelper_37", "fi-bcm-computing", new Object[0]), colNum));
    }

    private static String getEntity(ExtendsModel extendsModel) {
        // A SaveCommand is built here only to read the model's group type. COMMON groups use
        // bcm_extenddata and every other type uses bcm_extenddata_bus.
        String groupType = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber()).getGrouptype();
        return ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
    }

    private static List<Long> getIds(ExtendResultSet resultSet) {
        List<Long> ids = new ArrayList<>(16);
        for (EDRow row : resultSet.getRows()) {
            // Rows with id 0 are skipped, so only rows that have an id are updated or deleted.
            if (row.getPkId() != 0L) {
                ids.add(row.getPkId());
            }
        }
        return ids;
    }

    private static BizRuleException unsupported(String function) {
        // Each message key holds one kind of error and takes the function name as its argument.
        return new BizRuleException(String.format(ResManager.loadKDString("\u6269\u5c55\u6a21\u578b\u4e0d\u652f\u6301%s\u51fd\u6570\u3002", "AbstractBizRuleExtFuncService_3", "fi-bcm-business", new Object[0]), function));
    }

    private static BizRuleException argError(String function) {
        return new BizRuleException(String.format(ResManager.loadKDString("%s\u51fd\u6570\u53c2\u6570\u4f20\u5165\u6709\u8bef\u3002", "AbstractBizRuleExtFuncService_5", "fi-bcm-business", new Object[0]), function));
    }

    private static BizRuleException onlyEquity(String function) {
        return new BizRuleException(String.format(ResManager.loadKDString("%s\u51fd\u6570\u4ec5\u9002\u7528\u4e8e\u6743\u76ca\u5e95\u7a3f\u6a21\u578b\u3002", "AbstractBizRuleExtFuncService_4", "fi-bcm-business", new Object[0]), function));
    }
}
