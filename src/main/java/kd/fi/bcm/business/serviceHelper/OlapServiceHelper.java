/*
 * Each call opens its own connection to the cube named by the model number and closes it with
 * try-with-resources, so no connection state is shared between calls. queryData turns a SQLBuilder
 * into a select command and can leave out dynamically calculated members, which dynaCalcMembers
 * looks up from the member tables. Lock scopes and the shield rule are built as DataScopeItem
 * commands by executeScopeCommand. Member storage types, aggregation factors and parent factors
 * are sent by executeMemberCommand with "model.dimension" as owner. Both paths end in
 * executeCommand. saveData writes cells, and excuteScript4ReportParams runs rule scripts and
 * leaves their timings in the thread cache.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.DataScopeItem;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * 多维数据库（OLAP）访问封装：每个体系一个立方体，以体系编码命名。
 * <p>
 * Lock data scopes are named scopes of the cube with their members per dimension ({"*"}: every member); the
 * members of a dimension carry a storage type, the factors their children add to them with and, for entities,
 * whether they aggregate through their parent_child members.
 */
public class OlapServiceHelper {

    /**
     * Name of the server-side function that queryLockScope calls with the cube name.
     */
    private static final String LOCK_SCOPE_FUNCTION = "getLockDataScopes";
    /**
     * Name of the single shield rule that setProcessShieldRule creates on each call.
     */
    private static final String PROCESS_SHIELD_RULE = "ProcessShieldRule";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private OlapServiceHelper() {
    }

    /**
     * 获取体系立方体的连接。
     */
    public static OlapConnection getOlapConnection(String cubeNum) {
        // A new connection is made on each call, and the caller owns it and must close it, as
        // every method here does through try-with-resources.
        return new OlapConnection(cubeNum);
    }

    /**
     * 查询立方体数据：the selected dimensions' members and the measures, one row per member combination. With
     * excludeDynaData the members computed when read (member-tree storage type 5, dynamic calculation) are left
     * out of the filters and their rows out of the result.
     */
    public static MDResultSet queryData(SQLBuilder sql) {
        // Without excludeDynaData the map is empty, so the filter removal and the row check below
        // change nothing.
        Map<String, Set<String>> dyna = sql.isExcludeDynaData() ? dynaCalcMembers(sql) : Collections.emptyMap();
        SelectCommandInfo select = new SelectCommandInfo();
        select.getDimensions().addAll(sql.getSelectFields());
        sql.getFilters().forEach((dim, members) -> {
            // The filter members are copied so that removeAll does not change the SQLBuilder's own
            // collection.
            List<String> keep = new ArrayList<>(members);
            keep.removeAll(dyna.getOrDefault(dim, Collections.emptySet()));
            select.getFilters().add(new DimensionFilterItem(dim, keep));
        });
        select.getMeasures().addAll(sql.getMeasures());
        select.setIncludeNull(sql.isIncludeNull());
        // Reader columns are the dimensions first and then the measures. For example, 3 dimensions
        // and 2 measures give a width of 5, and only indexes 0 to 2 are checked against the
        // dynamic members.
        int width = select.getDimensions().size() + select.getMeasures().size();
        List<Object[]> rows = new ArrayList<>();
        try (OlapConnection conn = getOlapConnection(sql.getCubeNumber()); OlapDataReader reader = new OlapDataReader(conn, select)) {
            while (reader.next()) {
                Object[] row = new Object[width];
                boolean dynaRow = false;
                for (int i = 0; i < width; i++) {
                    row[i] = reader.getValue(i);
                    // The |= keeps the flag once any dimension column holds a dynamic member, and
                    // every column is still read so the reader stays on the row.
                    dynaRow |= i < select.getDimensions().size() && dyna.getOrDefault(select.getDimensions().get(i), Collections.emptySet()).contains(row[i]);
                }
                if (!dynaRow) {
                    rows.add(row);
                }
            }
        }
        // Column names come from the SQLBuilder, in the same order the select command was given
        // them.
        return new MDResultSet(sql.getSelectFields(), sql.getMeasures(), rows);
    }

    /** The dynamically calculated members (storage type 5) of the query's dimensions, by dimension. */
    private static Map<String, Set<String>> dynaCalcMembers(SQLBuilder sql) {
        // The selected dimensions come first, then the filtered ones, and a dimension in both is
        // looked up once.
        Set<String> dims = new LinkedHashSet<>(sql.getSelectFields());
        dims.addAll(sql.getFilters().keySet());
        Map<String, Set<String>> out = new LinkedHashMap<>(dims.size());
        for (String dim : dims) {
            String entity = MemberReader.getEntityNumberByDim(sql.getCubeNumber(), dim);
            // A dimension with no member entity gets no entry, so getOrDefault yields an empty set
            // for it and nothing of it is excluded.
            if (entity == null) {
                continue;
            }
            Set<String> members = new LinkedHashSet<>();
            // These are members of this model and dimension whose storage type is "5".
            QueryServiceHelper.query(entity, "number", new QFilter("model.number", "=", sql.getCubeNumber())
                    .and(new QFilter("dimension.number", "=", dim)).and(new QFilter("storagetype", "=", "5")).toArray())
                    .forEach(m -> members.add(m.getString("number")));
            out.put(dim, members);
        }
        return out;
    }

    /**
     * 执行元数据命令。
     */
    public static void executeCommand(MetadataCommandInfo cmd, String modelNum) {
        // The connection is closed after the command runs, including when execute throws.
        try (OlapConnection conn = getOlapConnection(modelNum)) {
            new OlapCommand(conn, cmd).execute();
        }
    }

    /**
     * One command is built with one DataScopeItem per scope name, and all items share the same
     * action and alter mode.
     */
    private static void executeScopeCommand(String modelNum, MetadataTypes type, CommandTypes action,
            Map<String, Map<String, String[]>> scopes, DataScopeItem.AlterMode mode) {
        // Null or empty scopes send no command.
        if (scopes == null || scopes.isEmpty()) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(action);
        // Scopes are owned by the cube itself, whose name is the model number, while member
        // commands use "model.dimension".
        cmd.setOwnerUniqueName(modelNum);
        cmd.setMetadataType(type);
        for (Map.Entry<String, Map<String, String[]>> scope : scopes.entrySet()) {
            DataScopeItem item = new DataScopeItem(scope.getKey(), scope.getValue());
            item.setAlterMode(mode);
            cmd.getItems().add(item);
        }
        executeCommand(cmd, modelNum);
    }

    /**
     * 创建锁定范围：范围名称 -> 维度编码 -> 成员编码（null 或 "*" 为全部成员）。
     */
    public static void createLockDataScope(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        executeScopeCommand(modelNum, MetadataTypes.LockDataScope, CommandTypes.create, lockDimScopes,
                DataScopeItem.AlterMode.REPLACE);
    }

    /**
     * 更新锁定范围：给出的维度成员替换原有成员，为 null 的维度不变。
     */
    public static void updateLockDataScope(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        executeScopeCommand(modelNum, MetadataTypes.LockDataScope, CommandTypes.alter, lockDimScopes,
                DataScopeItem.AlterMode.REPLACE);
    }

    /**
     * 锁定范围增加成员：为 null 的维度不变。
     */
    public static void addLockDataScopeMember(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        // Add, update and drop of members differ only in the alter mode sent with the same alter
        // action.
        executeScopeCommand(modelNum, MetadataTypes.LockDataScope, CommandTypes.alter, lockDimScopes,
                DataScopeItem.AlterMode.ADD);
    }

    /**
     * 锁定范围删除成员：为 null 的维度不变。
     */
    public static void dropLockDataScopeMember(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        executeScopeCommand(modelNum, MetadataTypes.LockDataScope, CommandTypes.alter, lockDimScopes,
                DataScopeItem.AlterMode.REMOVE);
    }

    /**
     * 删除锁定范围。
     */
    public static void dropLockDataScope(String modelNum, Set<String> scopeNames) {
        if (scopeNames == null || scopeNames.isEmpty()) {
            return;
        }
        // A drop needs only scope names, so each name gets an empty dimension map. The insertion
        // order follows the set's iteration order.
        Map<String, Map<String, String[]>> scopes = new LinkedHashMap<>(scopeNames.size());
        scopeNames.forEach(name -> scopes.put(name, Collections.emptyMap()));
        executeScopeCommand(modelNum, MetadataTypes.LockDataScope, CommandTypes.drop, scopes,
                DataScopeItem.AlterMode.REPLACE);
    }

    /**
     * 查询立方体中所有锁定范围的名称，返回 JSON 数组文本。
     */
    public static String queryLockScope(String modelNum) {
        try (OlapConnection conn = getOlapConnection(modelNum)) {
            PropertyBag bag = new PropertyBag();
            bag.set("cubeName", modelNum);
            // The function's "result" entry is JSON array text of scope objects. Only each
            // object's "name" is kept.
            PropertyBag result = new OlapCommand(conn, new FunctionCommandInfo(LOCK_SCOPE_FUNCTION, bag)).executeFunction();
            JSONArray scopes = JSON.parseArray(result.get("result"));
            // Names are deduplicated in order of first appearance. For example, objects named L1,
            // L2, L1 give ["L1","L2"].
            Set<String> names = new LinkedHashSet<>(scopes.size());
            for (int i = 0; i < scopes.size(); i++) {
                names.add(scopes.getJSONObject(i).getString("name"));
            }
            return JSON.toJSONString(names);
        }
    }

    private static void executeMemberCommand(String modelNum, String dimNum, List<MemberMetadataItem> items) {
        // An empty list sends no command. This happens when every organisation was skipped in
        // repairEntityWithParentFactor.
        if (items.isEmpty()) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        // The owner is the member's dimension within the cube, for example model "M1" and
        // dimension "X" give "M1.X".
        cmd.setOwnerUniqueName(modelNum + '.' + dimNum);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.getItems().addAll(items);
        executeCommand(cmd, modelNum);
    }

    /**
     * 批量修改维度成员的存储类型。
     */
    public static void batchAlterMemberStorageType(String modelNum, String dimNum, Map<String, MemberStorageTypes> storageMap) {
        if (storageMap == null || storageMap.isEmpty()) {
            return;
        }
        List<MemberMetadataItem> items = new ArrayList<>(storageMap.size());
        // Each map entry becomes one member item that carries only its new storage type.
        storageMap.forEach((number, type) -> {
            MemberMetadataItem item = new MemberMetadataItem(number);
            item.setStorageType(type);
            items.add(item);
        });
        executeMemberCommand(modelNum, dimNum, items);
    }

    /**
     * 批量修复父级成员的聚合系数：父级编码 -> 子级及其系数，替换立方体中原有的系数。
     */
    public static void batchRepairAggFactor(String modelNum, String dimNum, Map<String, List<AggFactorMetadataItem>> aggMap) {
        if (aggMap == null || aggMap.isEmpty()) {
            return;
        }
        List<MemberMetadataItem> items = new ArrayList<>(aggMap.size());
        // Each parent becomes one item that carries its whole list of child factors.
        aggMap.forEach((number, factors) -> {
            MemberMetadataItem item = new MemberMetadataItem(number);
            item.setAggFactors(factors);
            items.add(item);
        });
        executeMemberCommand(modelNum, dimNum, items);
    }

    /**
     * 组织成员按“父_子”成员聚合：给出的组织中的非叶子成员设为父系数汇总。
     */
    public static void repairEntityWithParentFactor(String modelNum, Set<String> orgNums) {
        if (orgNums == null || orgNums.isEmpty()) {
            return;
        }
        // Only members of the entity dimension are changed.
        String dimNum = DimEntityNumEnum.ENTITY.getNumber();
        List<MemberMetadataItem> items = new ArrayList<>(orgNums.size());
        for (String orgNum : orgNums) {
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, orgNum);
            // Organisations not found in the model, and leaves, are skipped, since only a member
            // with children can aggregate through parent_child members.
            if (IDNumberTreeNode.NotFoundTreeNode == node || node.isLeaf()) {
                continue;
            }
            MemberMetadataItem item = new MemberMetadataItem(orgNum);
            item.setParentFactor(Boolean.TRUE);
            items.add(item);
        }
        executeMemberCommand(modelNum, dimNum, items);
    }

    /**
     * 设置会计主体与流程维度的屏蔽规则（重设）：记在“父_子”组织上的流程（parentchild 为 1）只与“父_子”组织组合。
     */
    public static void setProcessShieldRule(String modelNum) {
        // The model id filters the process members of this model.
        long modelId = MemberReader.findModelIdByNum(modelNum);
        // A TreeSet keeps the process numbers sorted and without duplicates.
        Set<String> processes = new TreeSet<>();
        QueryServiceHelper.query(DimEntityNumEnum.PROCESS.getEntityNum(), "number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("parentchild", "=", "1")})
                .forEach(p -> processes.add(p.getString("number")));
        Set<String> pairs = new TreeSet<>();
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(DimEntityNumEnum.ENTITY.getNumber(), modelNum)) {
            // Members directly under the dimension root, whose parent number is the dimension's
            // own number, have no parent_child pair. For example, C1 under P1 gives "P1_C1".
            if (node.getParent() != null && !node.getParent().getNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                pairs.add(node.getParent().getNumber() + "_" + node.getNumber());
            }
        }
        Map<String, String[]> members = new LinkedHashMap<>(2);
        members.put(DimEntityNumEnum.PROCESS.getNumber(), processes.toArray(new String[0]));
        members.put(DimEntityNumEnum.ENTITY.getNumber(), pairs.toArray(new String[0]));
        // The rule has exactly two dimensions, the processes and the parent_child entity pairs.
        Map<String, Map<String, String[]>> rule = Collections.singletonMap(PROCESS_SHIELD_RULE, members);
        executeScopeCommand(modelNum, MetadataTypes.ShieldRule, CommandTypes.create, rule, DataScopeItem.AlterMode.REPLACE);
    }

    /**
     * 立方体是否为沙盒：体系的立方体以体系编码命名，不属于任何体系的立方体是沙盒。
     */
    public static boolean isSandBoxCube(String modelNum) {
        // A model number that finds no model gives id 0, which is taken to mean a sandbox cube.
        return MemberReader.findModelIdByNum(modelNum) == 0L;
    }

    /**
     * 在立方体维度中创建成员（已有的不变）。
     */
    public static void batchCreateDimensionMembers(String modelNum, String dimNum, String[] numbers) {
        // Null or empty numbers send no command.
        if (numbers == null || numbers.length == 0) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(modelNum + '.' + dimNum);
        cmd.setMetadataType(MetadataTypes.Member);
        // Duplicates are dropped while the first order is kept, for example ["A","B","A"] creates
        // A and B.
        for (String number : new LinkedHashSet<>(Arrays.asList(numbers))) {
            cmd.getItems().add(new MemberMetadataItem(number));
        }
        executeCommand(cmd, modelNum);
    }

    /**
     * 保存数据到立方体：单元格的值（null 清空该度量）连同命令的固定维度、固定度量一起写入；单元格落在锁定范围内时整批不写，报错。
     *
     * @param info     保存命令：维度、度量、固定维度、固定度量
     * @param cells    单元格
     * @param modelNum 体系编码（立方体）
     * @param replace  数值覆盖原值（false 时累加到原值上）
     * @param async    是否异步写入；立方体在返回前写完，两者一样
     */
    public static void saveData(SaveCommandInfo info, CellSet cells, String modelNum, boolean replace, boolean async) {
        // Null cells write nothing and raise no error.
        if (cells == null) {
            return;
        }
        try (OlapConnection conn = getOlapConnection(modelNum)) {
            // A null command is replaced by an empty SaveCommandInfo, so only the cells are
            // written.
            new OlapCommand(conn, info == null ? new SaveCommandInfo() : info, cells).executeSave(replace);
        }
    }

    /**
     * Runs the business rules of each parameter (rule id, script) in the model's cube with the rule runner
     * (RuleExecuteServiceHelper.runScript) on the parameter's common members. Returns rule id -> failure
     * reason for each rule that failed; the start and end time of each rule (milliseconds) are left in the
     * thread cache under "{id}startTime" and "{id}endTime".
     */
    public static Map<Long, String> excuteScript4ReportParams(String modelNum, List<BizRuleExecParam> params,
            ApplicationTypeEnum appType) {
        // Failures are kept in run order. A rule id that appears in several parameters keeps only
        // its last failure and its last times.
        Map<Long, String> failures = new LinkedHashMap<>(16);
        for (BizRuleExecParam param : params) {
            for (Pair<Long, String> rule : param.getBizRuleList()) {
                // The start time is stored before the script runs, so the cache holds it even when
                // the run fails.
                ThreadCache.put(rule.p1 + "startTime", System.currentTimeMillis());
                try {
                    kd.fi.bcm.computing.util.RuleExecuteServiceHelper.runScript(param, rule.p2);
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught, so the remaining rules still run. An Error
                    // ends the whole loop. A null message falls back to the exception's toString.
                    failures.put(rule.p1, e.getMessage() == null ? e.toString() : e.getMessage());
                } finally {
                    // The end time is written in finally, so each started rule gets one, whether
                    // it failed or not.
                    ThreadCache.put(rule.p1 + "endTime", System.currentTimeMillis());
                }
            }
        }
        return failures;
    }
}
