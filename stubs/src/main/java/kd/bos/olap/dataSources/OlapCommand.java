// Stands in for the host platform: runs metadata commands, functions and cell saves on a cube kept in the database.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * A cube's metadata lives in tables of the host's database: data scopes (lock scopes and shield rules) in
 * {@code t_olap_datascope}, one row per scope and dimension with its members as a sorted JSON array ({@code ["*"]}:
 * every member); members of the dimensions in {@code t_olap_member} (storage type, empty until a command sets it;
 * parent factor); aggregation factors of parent members in {@code t_olap_aggfactor}. Writes join the caller's
 * transaction; a cube applies one metadata command at a time. Creating a lock scope that exists fails; creating a
 * shield rule replaces it. Dropping the cube (MetadataTypes.Cube) removes all its rows. Cells are kept in
 * {@code t_olap_cell} ({@code "Dimension=Member;..."} sorted by dimension, measure, number or text); a save is refused
 * when a cell lies in a lock data scope.
 * <p>
 * Functions: {@code getLockDataScopes} and {@code getShieldRules} give {@code result}, a JSON array of
 * {@code {"name": ..., "members": {dimension: [members]}}}; {@code getMembers} (parameter {@code dimension}) gives
 * {@code {"name", "storageType", "parentFactor", "factors": {child: factor}}} per member.
 */
public class OlapCommand {

    private static final String ALL = "*";
    /** The cube applies one metadata command at a time. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Object> CUBE_LOCKS = new java.util.concurrent.ConcurrentHashMap<>();

    private final OlapConnection connection;
    private final MetadataCommandInfo metadata;
    private final FunctionCommandInfo function;
    private final SaveCommandInfo save;
    private final CellSet cells;

    public OlapCommand(OlapConnection connection, MetadataCommandInfo metadata) {
        this.connection = connection;
        this.metadata = metadata;
        this.function = null;
        this.save = null;
        this.cells = null;
    }

    public OlapCommand(OlapConnection connection, FunctionCommandInfo function) {
        this.connection = connection;
        this.metadata = null;
        this.function = function;
        this.save = null;
        this.cells = null;
    }

    public OlapCommand(OlapConnection connection, SaveCommandInfo save, CellSet cells) {
        this.connection = connection;
        this.metadata = null;
        this.function = null;
        this.save = save;
        this.cells = cells;
    }

    private String cube() {
        if (connection == null || connection.isClosed()) {
            throw new KDException("olap: the connection is closed");
        }
        return connection.getCubeName();
    }

    /** Runs the metadata command. */
    public void execute() {
        if (metadata == null) {
            throw new KDException("olap: not a metadata command");
        }
        String cube = cube();
        synchronized (CUBE_LOCKS.computeIfAbsent(cube, k -> new Object())) {
            execute(cube);
        }
    }

    private void execute(String cube) {
        MetadataTypes type = metadata.getMetadataType();
        if (type == MetadataTypes.Member) {
            String owner = metadata.getOwnerUniqueName() == null ? "" : metadata.getOwnerUniqueName();
            int dot = owner.indexOf('.');
            if (dot < 0 || !owner.substring(0, dot).equals(cube)) {
                throw new KDException("olap: member owner must be " + cube + ".<dimension>, not " + owner);
            }
            String dim = owner.substring(dot + 1);
            for (MetadataItem item : metadata.getItems()) {
                member(cube, dim, (MemberMetadataItem) item);
            }
        } else if (type == MetadataTypes.Cube && metadata.getAction() == CommandTypes.drop) {
            for (String table : new String[]{"t_olap_cell", "t_olap_member", "t_olap_aggfactor", "t_olap_datascope", "t_olap_tag",
                    "t_olap_membertag", "t_olap_memberexpr", "t_olap_slowevolving", "t_olap_piecewise"}) {
                Store.execute("DELETE FROM " + table + " WHERE fcube = ?", cube);
            }
        } else if (type == MetadataTypes.LockDataScope || type == MetadataTypes.ShieldRule || type == MetadataTypes.CubeDataScope) {
            for (MetadataItem item : metadata.getItems()) {
                scope(cube, type.name(), metadata.getAction(), item);
            }
        } else {
            kd.bos.olap.host.OlapTagStore.execute(cube, metadata);
        }
    }

    /** Runs the function and gives its result under "result". */
    public PropertyBag executeFunction() {
        if (function == null) {
            throw new KDException("olap: not a function command");
        }
        String cube = cube();
        JSONArray result = new JSONArray();
        switch (function.getName()) {
            case "getLockDataScopes":
                result = scopes(cube, MetadataTypes.LockDataScope.name());
                break;
            case "getShieldRules":
                result = scopes(cube, MetadataTypes.ShieldRule.name());
                break;
            case "getMembers":
                result = members(cube, function.getParameters().get("dimension"));
                break;
            case "getCubeDataScopes":
                result = scopes(cube, MetadataTypes.CubeDataScope.name());
                break;
            default:
                result = kd.bos.olap.host.OlapTagStore.function(cube, function);
        }
        PropertyBag out = new PropertyBag();
        out.set("result", result.toJSONString());
        return out;
    }

    // ------------------------------------------------------------------ cells

    /**
     * Writes the cells: each cell's members (with the command's fixed dimensions) and, for a value that is not null,
     * the command's fixed measures too. A null value empties the cell's measure; otherwise a number replaces the value
     * (or, unless replace, adds to it) and a text replaces it. Nothing is written when a cell lies in a lock data
     * scope of the cube. Returns how many cell values were written or emptied.
     */
    public int executeSave(boolean replace) {
        if (save == null || cells == null) {
            throw new KDException("olap: not a save command");
        }
        String cube = cube();
        synchronized (CUBE_LOCKS.computeIfAbsent(cube, k -> new Object())) {
            Map<String, Map<String, Set<String>>> locks = new LinkedHashMap<>();
            for (Object o : scopes(cube, MetadataTypes.LockDataScope.name())) {
                JSONObject s = (JSONObject) o;
                Map<String, Set<String>> dims = new LinkedHashMap<>();
                s.getJSONObject("members").forEach((d, m) -> dims.put(d, new TreeSet<>(((JSONArray) m).toJavaList(String.class))));
                locks.put(s.getString("name"), dims);
            }
            String[] dims = cells.getDimensions();
            List<Object[]> writes = new ArrayList<>();
            for (String measure : cells.getMeasures()) {
                java.util.Iterator<CellSet.MetricEntry> it = cells.getMutableMetricEntries(measure);
                while (it.hasNext()) {
                    CellSet.MetricEntry e = it.next();
                    MembersKey key = (MembersKey) e.getFirst();
                    Map<String, String> members = new java.util.TreeMap<>();
                    for (int i = 0; i < dims.length; i++) {
                        members.put(dims[i], key.getKey(i));
                    }
                    for (FixedDimension f : save.getFixedDimensions()) {
                        members.put(f.getName(), f.getValue());
                    }
                    for (Map.Entry<String, Map<String, Set<String>>> lock : locks.entrySet()) {
                        if (covers(lock.getValue(), members)) {
                            throw new KDException("olap: cell " + members + " of cube " + cube + " is locked by " + lock.getKey());
                        }
                    }
                    String text = members.entrySet().stream().map(m -> m.getKey() + "=" + m.getValue())
                            .collect(java.util.stream.Collectors.joining(";"));
                    writes.add(new Object[]{text, measure, e.getSecond()});
                    if (e.getSecond() != null) {
                        save.getFixedMeasures().forEach((fm, fv) -> writes.add(new Object[]{text, fm, fv}));
                    }
                }
            }
            for (Object[] w : writes) {
                writeCell(cube, (String) w[0], (String) w[1], w[2], replace);
            }
            return writes.size();
        }
    }

    private static boolean covers(Map<String, Set<String>> scope, Map<String, String> members) {
        for (Map.Entry<String, Set<String>> d : scope.entrySet()) {
            if (d.getValue().contains(ALL)) {
                continue;
            }
            String m = members.get(d.getKey());
            if (m == null || !d.getValue().contains(m)) {
                return false;
            }
        }
        return true;
    }

    private static void writeCell(String cube, String members, String measure, Object value, boolean replace) {
        List<Object[]> rows = Store.query("SELECT fid, fvalue FROM t_olap_cell WHERE fcube = ? AND fmembers = ? AND fmeasure = ?",
                cube, members, measure).rows;
        if (value == null) {
            Store.execute("DELETE FROM t_olap_cell WHERE fcube = ? AND fmembers = ? AND fmeasure = ?", cube, members, measure);
            return;
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value
                : value instanceof Number ? new BigDecimal(value.toString()) : null;
        String text = number == null ? value.toString() : null;
        if (number != null && !replace && !rows.isEmpty() && rows.get(0)[1] != null) {
            number = number.add((BigDecimal) rows.get(0)[1]);
        }
        if (rows.isEmpty()) {
            Store.execute("INSERT INTO t_olap_cell (fid, fcube, fmembers, fmeasure, fvalue, ftext) VALUES (?, ?, ?, ?, ?, ?)",
                    Store.newId(), cube, members, measure, number, text);
        } else {
            Store.execute("UPDATE t_olap_cell SET fvalue = ?, ftext = ? WHERE fid = ?", number, text, rows.get(0)[0]);
        }
    }

    // ------------------------------------------------------------------ data scopes

    private static void scope(String cube, String kind, CommandTypes action, MetadataItem item) {
        String name = item.getName();
        Map<String, Set<String>> current = readScope(cube, kind, name);
        if (action == CommandTypes.drop) {
            if (current.isEmpty()) {
                throw new KDException("olap: no " + kind + " " + name + " in cube " + cube);
            }
            Store.execute("DELETE FROM t_olap_datascope WHERE fcube = ? AND fkind = ? AND fname = ?", cube, kind, name);
            return;
        }
        DataScopeItem scope = (DataScopeItem) item;
        if (action == CommandTypes.create) {
            if (MetadataTypes.ShieldRule.name().equals(kind)) {
                current.clear();
            } else if (!current.isEmpty()) {
                throw new KDException("olap: " + kind + " " + name + " already exists in cube " + cube);
            }
            for (Map.Entry<String, String[]> e : scope.getDimensionMembers().entrySet()) {
                current.put(e.getKey(), members(e.getValue() == null ? new String[]{ALL} : e.getValue()));
            }
        } else {
            if (current.isEmpty()) {
                throw new KDException("olap: no " + kind + " " + name + " in cube " + cube);
            }
            for (Map.Entry<String, String[]> e : scope.getDimensionMembers().entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                Set<String> given = members(e.getValue());
                Set<String> now = current.computeIfAbsent(e.getKey(), k -> new TreeSet<>(Arrays.asList(ALL)));
                switch (scope.getAlterMode()) {
                    case ADD:
                        if (!now.contains(ALL)) {
                            now.addAll(given);
                        }
                        break;
                    case REMOVE:
                        now.removeAll(given);
                        break;
                    default:
                        current.put(e.getKey(), given);
                }
            }
        }
        Store.execute("DELETE FROM t_olap_datascope WHERE fcube = ? AND fkind = ? AND fname = ?", cube, kind, name);
        for (Map.Entry<String, Set<String>> e : current.entrySet()) {
            Store.execute("INSERT INTO t_olap_datascope (fid, fcube, fkind, fname, fdimension, fmembers) VALUES (?, ?, ?, ?, ?, ?)",
                    Store.newId(), cube, kind, name, e.getKey(), JSON.toJSONString(e.getValue()));
        }
    }

    private static Set<String> members(String[] given) {
        Set<String> s = new TreeSet<>();
        for (String m : given) {
            if (m != null) {
                s.add(m);
            }
        }
        return s.contains(ALL) ? new TreeSet<>(Arrays.asList(ALL)) : s;
    }

    private static Map<String, Set<String>> readScope(String cube, String kind, String name) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (Object[] r : Store.query("SELECT fdimension, fmembers FROM t_olap_datascope WHERE fcube = ? AND fkind = ? AND fname = ? ORDER BY fid",
                cube, kind, name).rows) {
            out.put(r[0].toString(), new TreeSet<>(JSON.parseArray(text(r[1]), String.class)));
        }
        return out;
    }

    private static JSONArray scopes(String cube, String kind) {
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (Object[] r : Store.query("SELECT fname, fdimension, fmembers FROM t_olap_datascope WHERE fcube = ? AND fkind = ? ORDER BY fid",
                cube, kind).rows) {
            JSONObject s = byName.computeIfAbsent(r[0].toString(), n -> {
                JSONObject o = new JSONObject(true);
                o.put("name", n);
                o.put("members", new JSONObject(true));
                return o;
            });
            s.getJSONObject("members").put(r[1].toString(), JSON.parseArray(text(r[2])));
        }
        return new JSONArray(new ArrayList<>(byName.values()));
    }

    // ------------------------------------------------------------------ members

    private static void member(String cube, String dim, MemberMetadataItem item) {
        String number = item.getName();
        List<Object[]> rows = Store.query("SELECT fid FROM t_olap_member WHERE fcube = ? AND fdimension = ? AND fnumber = ?",
                cube, dim, number).rows;
        if (rows.isEmpty()) {
            Store.execute("INSERT INTO t_olap_member (fid, fcube, fdimension, fnumber, fstoragetype, fparentfactor) VALUES (?, ?, ?, ?, ?, ?)",
                    Store.newId(), cube, dim, number, "", "0");
        }
        if (item.getStorageType() != null) {
            Store.execute("UPDATE t_olap_member SET fstoragetype = ? WHERE fcube = ? AND fdimension = ? AND fnumber = ?",
                    item.getStorageType().name(), cube, dim, number);
        }
        if (item.getParentFactor() != null) {
            Store.execute("UPDATE t_olap_member SET fparentfactor = ? WHERE fcube = ? AND fdimension = ? AND fnumber = ?",
                    item.getParentFactor() ? "1" : "0", cube, dim, number);
        }
        if (item.getAggFactors() != null) {
            Store.execute("DELETE FROM t_olap_aggfactor WHERE fcube = ? AND fdimension = ? AND fparent = ?", cube, dim, number);
            Set<String> seen = new LinkedHashSet<>();
            for (AggFactorMetadataItem f : item.getAggFactors()) {
                if (seen.add(f.getName())) {
                    Store.execute("INSERT INTO t_olap_aggfactor (fid, fcube, fdimension, fparent, fmember, ffactor) VALUES (?, ?, ?, ?, ?, ?)",
                            Store.newId(), cube, dim, number, f.getName(), BigDecimal.valueOf(f.getFactor()));
                }
            }
        }
        kd.bos.olap.host.OlapTagStore.member(cube, dim, item);
    }

    private static JSONArray members(String cube, String dim) {
        JSONArray out = new JSONArray();
        for (Object[] r : Store.query("SELECT fnumber, fstoragetype, fparentfactor FROM t_olap_member WHERE fcube = ? AND fdimension = ? ORDER BY fid",
                cube, dim).rows) {
            JSONObject m = new JSONObject(true);
            m.put("name", r[0]);
            m.put("storageType", r[1]);
            m.put("parentFactor", "1".equals(String.valueOf(r[2]).trim()));
            JSONObject factors = new JSONObject(true);
            for (Object[] f : Store.query("SELECT fmember, ffactor FROM t_olap_aggfactor WHERE fcube = ? AND fdimension = ? AND fparent = ? ORDER BY fid",
                    cube, dim, r[0]).rows) {
                factors.put(f[0].toString(), ((BigDecimal) f[1]).stripTrailingZeros());
            }
            m.put("factors", factors);
            out.add(m);
        }
        return out;
    }

    private static String text(Object v) {
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new KDException(e, e.getMessage());
            }
        }
        return v == null ? "[]" : v.toString();
    }
}
