package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Reads models ({@code bcm_model}), their dimensions ({@code bcm_dimension}) and the members of the dimension
 * trees ({@code bcm_entitymembertree}, {@code bcm_accountmembertree} ...) and answers with
 * {@link IDNumberTreeNode}s; a member that is not there is {@link IDNumberTreeNode#NotFoundTreeNode}.
 * <p>
 * A member tree is read whole, once per model and tree entity, and kept with the models and dimensions in the
 * host's thread cache ({@link ThreadCache}): {@code ThreadCache.clear()} drops it all. A looked-for member
 * missing from a kept tree is checked in the database, and the tree is read again if it has been added since.
 * Where a method takes a dimension, it may be given by dimension number ({@code "Entity"}) or by tree entity
 * ({@code "bcm_entitymembertree"}).
 */
public class MemberReader {

    private static final String KEY = MemberReader.class.getName();
    private static final String MODEL = "bcm_model";
    private static final String DIMENSION = "bcm_dimension";

    private MemberReader() {
    }

    // ------------------------------------------------------------------ models

    /** The id, number and show number of a model. */
    private static final class ModelInfo {
        final long id;
        final String number;
        final String showNumber;

        ModelInfo(DynamicObject row) {
            this.id = row.getLong("id");
            this.number = row.getString("number");
            String show = row.getString("shownumber");
            this.showNumber = show == null || show.trim().isEmpty() ? number : show;
        }
    }

    private static ModelInfo model(String field, Object value) {
        if (value == null || value instanceof Number && ((Number) value).longValue() == 0L
                || value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        String key = KEY + "#model#" + field + "#" + value;
        ModelInfo m = ThreadCache.get(key);
        if (m == null) {
            QFilter filter = new QFilter(field, "=", value);
            if ("shownumber".equals(field)) {
                // A model without a show number shows its number.
                QFilter noShowNumber = new QFilter("shownumber", "=", "").or(new QFilter("shownumber", "is null", null));
                filter = filter.or(new QFilter("number", "=", value).and(noShowNumber));
            }
            DynamicObject row = null;
            for (DynamicObject r : QueryServiceHelper.query(MODEL, "id,number,shownumber", filter.toArray(), "id")) {
                if (row == null || value.equals(r.getString(field)) && !value.equals(row.getString(field))) {
                    row = r;
                }
            }
            if (row == null) {
                return null;
            }
            m = new ModelInfo(row);
            ThreadCache.put(key, m);
        }
        return m;
    }

    private static long modelId(String modelNum) {
        ModelInfo m = model("number", modelNum);
        return m == null ? 0L : m.id;
    }

    /** The id of the model with the number, 0 when there is none. */
    public static Long findModelIdByNum(String modelNum) {
        return modelId(modelNum);
    }

    /** The id of the model with the show number, 0 when there is none. */
    public static Long findModelIdByShowNum(String showNum) {
        ModelInfo m = model("shownumber", showNum);
        return m == null ? 0L : m.id;
    }

    /** The number of the model, null when there is none. */
    public static String findModelNumberById(Long modelId) {
        ModelInfo m = model("id", modelId);
        return m == null ? null : m.number;
    }

    /** The number of the model with the show number, null when there is none. */
    public static String findModelNumberByShowNum(String showNum) {
        ModelInfo m = model("shownumber", showNum);
        return m == null ? null : m.number;
    }

    /** The show number of the model (its number when it has no show number), null when there is none. */
    public static String findModelSNumberById(Long modelId) {
        ModelInfo m = model("id", modelId);
        return m == null ? null : m.showNumber;
    }

    /** The show number of the model read directly from the database, for threads that keep no cache. */
    public static String findDMModelSNumberById(long modelId) {
        DynamicObject row = firstRow(QueryServiceHelper.query(MODEL, "id,number,shownumber",
                new QFilter("id", "=", modelId).toArray()));
        return row == null ? null : new ModelInfo(row).showNumber;
    }

    // ------------------------------------------------------------------ dimensions

    /** One row of bcm_dimension. */
    private static final class DimInfo {
        final long id;
        final String number;
        final String name;
        final String shortNumber;
        final String memberModel;

        DimInfo(DynamicObject row) {
            this.id = row.getLong("id");
            this.number = row.getString("number");
            this.name = row.getString("name");
            this.shortNumber = row.getString("shortnumber");
            String mm = row.getString("membermodel");
            this.memberModel = mm == null || mm.trim().isEmpty() ? DimEntityNumEnum.getEntieyNumByNumber(number) : mm;
        }
    }

    private static List<DimInfo> dims(long modelId) {
        if (modelId == 0L) {
            return Collections.emptyList();
        }
        return ThreadCache.get(KEY + "#dims#" + modelId, () -> {
            List<DimInfo> out = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(DIMENSION, "id,number,name,shortnumber,membermodel,dseq",
                    new QFilter("model", "=", modelId).toArray(), "dseq,id")) {
                out.add(new DimInfo(row));
            }
            return out;
        });
    }

    private static DimInfo dim(long modelId, String dimNumber) {
        if (dimNumber == null) {
            return null;
        }
        List<DimInfo> all = dims(modelId);
        for (DimInfo d : all) {
            if (dimNumber.equals(d.number)) {
                return d;
            }
        }
        for (DimInfo d : all) {
            if (dimNumber.equalsIgnoreCase(d.number)) {
                return d;
            }
        }
        return null;
    }

    /** The id of the model's dimension with the number, 0 when there is none. */
    public static Long getDimensionIdByNum(Long modelId, String dimNumber) {
        DimInfo d = dim(toLong(modelId), dimNumber);
        return d == null ? 0L : d.id;
    }

    /** The number of a dimension by its id, null when there is none. */
    public static String getDimensionNumById(Long dimId) {
        long id = toLong(dimId);
        if (id == 0L) {
            return null;
        }
        String key = KEY + "#dimnum#" + id;
        String number = ThreadCache.get(key);
        if (number == null) {
            DynamicObject row = firstRow(QueryServiceHelper.query(DIMENSION, "id,number", new QFilter("id", "=", id).toArray()));
            if (row == null) {
                return null;
            }
            number = row.getString("number");
            ThreadCache.put(key, number);
        }
        return number;
    }

    /** Number to name of the model's dimensions, in dimension order. */
    public static Map<String, String> getDimNumberMapNameById(long modelId) {
        Map<String, String> out = new LinkedHashMap<>();
        dims(modelId).forEach(d -> out.put(d.number, d.name));
        return out;
    }

    /** Short number to number of the model's dimensions, in dimension order. */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        Map<String, String> out = new LinkedHashMap<>();
        dims(modelId(modelNum)).forEach(d -> out.put(d.shortNumber, d.number));
        return out;
    }

    /** The member-tree entity of the model's dimension (its membermodel, else the preset one). */
    public static String getEntityNumberByDim(String modelNum, String dimNumber) {
        DimInfo d = dim(modelId(modelNum), dimNumber);
        return d != null ? d.memberModel : DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
    }

    public static boolean isExistAuditTrailDimension(Long modelId) {
        return dim(toLong(modelId), PresetConstant.AUDITTRIAL_DIM) != null;
    }

    public static boolean isExistAuditTrailDimension(String modelNum) {
        return dim(modelId(modelNum), PresetConstant.AUDITTRIAL_DIM) != null;
    }

    public static boolean isExistChangeTypeDimension(Long modelId) {
        return dim(toLong(modelId), PresetConstant.CHANGETYPE_DIM) != null;
    }

    public static boolean isExistChangeTypeDimension(String modelNum) {
        return dim(modelId(modelNum), PresetConstant.CHANGETYPE_DIM) != null;
    }

    // ------------------------------------------------------------------ member trees

    /** The members of one tree entity of one model, indexed. */
    private static final class MemberTree {
        final Map<Long, IDNumberTreeNode> byId = new LinkedHashMap<>();
        final Map<String, List<IDNumberTreeNode>> byNumber = new HashMap<>();
        final Map<String, List<IDNumberTreeNode>> byLowerNumber = new HashMap<>();
    }

    private static String treeKey(String entity, long modelId) {
        return KEY + "#tree#" + entity.toLowerCase(Locale.ENGLISH) + "#" + modelId;
    }

    private static MemberTree tree(String entity, long modelId) {
        return ThreadCache.get(treeKey(entity, modelId), () -> loadTree(entity, modelId));
    }

    private static MemberTree loadTree(String entity, long modelId) {
        MemberTree t = new MemberTree();
        if (modelId == 0L) {
            return t;
        }
        // Every field: a member keeps its row, whose other properties are read through getProperty.
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter("model", "=", modelId).toArray(), "dseq,id", -1).toArray();
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
        List<IDNumberTreeNode> nodes = new ArrayList<>(rows.length);
        Map<Long, Long> parentIds = new HashMap<>();
        for (DynamicObject row : rows) {
            Long id = toLong(row.getPkValue());
            IDNumberTreeNode n = new IDNumberTreeNode(id, row.getString("number"), str(row, "name"), modelId,
                    ref(row, "dimension"), entity, row);
            n.longNumber = str(row, "longnumber");
            n.level = row.containsProperty("level") ? row.getInt("level") : 0;
            n.storageType = StorageTypeEnum.getStorageTypeEnumByIndex(str(row, "storagetype"));
            n.aggOprt = AggOprtEnum.getNameByIndex(str(row, "aggoprt"));
            n.dSeq = row.containsProperty("dseq") ? row.getInt("dseq") : 0;
            n.copyfromId = ref(row, "copyfrom");
            parentIds.put(id, ref(row, "parent"));
            nodes.add(n);
            t.byId.put(id, n);
        }
        Map<Long, IDNumberTreeNode> all = new LinkedHashMap<>(t.byId);
        List<IDNumberTreeNode> roots = new ArrayList<>();
        for (IDNumberTreeNode n : nodes) {
            IDNumberTreeNode p = all.get(parentIds.get(n.getId()));
            if (p != null && p != n) {
                n.parent = p;
                p.children.add(n);
            } else {
                roots.add(n);
            }
        }
        Comparator<IDNumberTreeNode> order = Comparator.comparingInt(IDNumberTreeNode::getdSeq)
                .thenComparing(IDNumberTreeNode::getId);
        roots.sort(order);
        t.byId.clear();
        for (IDNumberTreeNode r : roots) {
            place(t, r, order);
        }
        for (IDNumberTreeNode n : t.byId.values()) {
            if (n.isShare() && n.getCopyfromId() != 0L) {
                IDNumberTreeNode base = t.byId.get(n.getCopyfromId());
                if (base != null && base != n) {
                    n.baseNode = base;
                    base.shareNodes.add(n);
                }
            }
        }
        for (IDNumberTreeNode n : t.byId.values()) {
            // The base member comes first among the members of one number, then its shared positions.
            index(t.byNumber, n.getNumber(), n);
            index(t.byLowerNumber, n.getNumber().toLowerCase(Locale.ENGLISH), n);
        }
        return t;
    }

    /** Puts a member and its subtree in tree order, filling a missing level and long number from the parent. */
    private static void place(MemberTree t, IDNumberTreeNode n, Comparator<IDNumberTreeNode> order) {
        IDNumberTreeNode p = n.parent;
        if (n.level <= 0) {
            n.level = p == null ? 1 : p.level + 1;
        }
        if (n.longNumber == null || n.longNumber.isEmpty()) {
            n.longNumber = p == null ? n.getNumber() : p.longNumber + "!" + n.getNumber();
        }
        n.children.sort(order);
        n.leaf = n.children.isEmpty();
        t.byId.put(n.getId(), n);
        for (IDNumberTreeNode c : n.children) {
            place(t, c, order);
        }
    }

    private static void index(Map<String, List<IDNumberTreeNode>> map, String number, IDNumberTreeNode n) {
        List<IDNumberTreeNode> l = map.computeIfAbsent(number, k -> new ArrayList<>(1));
        if (n.isShare()) {
            l.add(n);
        } else {
            int i = 0;
            while (i < l.size() && !l.get(i).isShare()) {
                i++;
            }
            l.add(i, n);
        }
    }

    /** Drops the kept tree when the member asked for has been written since it was read. */
    private static boolean reloadIfAdded(String entity, long modelId, QFilter memberFilter) {
        if (!QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "=", modelId), memberFilter})) {
            return false;
        }
        ThreadCache.remove(treeKey(entity, modelId));
        return true;
    }

    /** The tree entity and, for a dimension given by number, the dimension's id (0 when unknown). */
    private static Object[] target(long modelId, String dimOrEntity) {
        String s = dimOrEntity == null ? "" : dimOrEntity;
        if (s.toLowerCase(Locale.ENGLISH).startsWith("bcm_")) {
            return new Object[]{s.toLowerCase(Locale.ENGLISH), 0L};
        }
        DimInfo d = dim(modelId, s);
        return d != null ? new Object[]{d.memberModel, d.id} : new Object[]{DimEntityNumEnum.getEntieyNumByNumber(s), 0L};
    }

    private static IDNumberTreeNode byId(long modelId, String dimOrEntity, Long memberId) {
        long id = toLong(memberId);
        if (modelId == 0L || id == 0L) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        String entity = (String) target(modelId, dimOrEntity)[0];
        IDNumberTreeNode n = tree(entity, modelId).byId.get(id);
        if (n == null && reloadIfAdded(entity, modelId, new QFilter("id", "=", id))) {
            n = tree(entity, modelId).byId.get(id);
        }
        return n == null ? IDNumberTreeNode.NotFoundTreeNode : n;
    }

    private static List<IDNumberTreeNode> allByNumber(long modelId, String dimOrEntity, String number, boolean ignoreCase) {
        if (modelId == 0L || number == null || number.isEmpty()) {
            return Collections.emptyList();
        }
        Object[] target = target(modelId, dimOrEntity);
        String entity = (String) target[0];
        long dimId = (Long) target[1];
        String key = ignoreCase ? number.toLowerCase(Locale.ENGLISH) : number;
        List<IDNumberTreeNode> found = lookup(tree(entity, modelId), key, ignoreCase, dimId);
        if (found.isEmpty() && !ignoreCase) {
            if (reloadIfAdded(entity, modelId, new QFilter("number", "=", number))) {
                found = lookup(tree(entity, modelId), key, ignoreCase, dimId);
            }
        }
        return found;
    }

    private static List<IDNumberTreeNode> lookup(MemberTree t, String key, boolean ignoreCase, long dimId) {
        List<IDNumberTreeNode> l = (ignoreCase ? t.byLowerNumber : t.byNumber).getOrDefault(key, Collections.emptyList());
        if (dimId == 0L || l.isEmpty()) {
            return l;
        }
        List<IDNumberTreeNode> ofDim = new ArrayList<>(l.size());
        List<IDNumberTreeNode> noDim = new ArrayList<>(1);
        for (IDNumberTreeNode n : l) {
            long d = toLong(n.getDimId());
            if (d == dimId) {
                ofDim.add(n);
            } else if (d == 0L) {
                noDim.add(n);
            }
        }
        // Members written without their dimension still count when none carries it.
        return ofDim.isEmpty() ? noDim : ofDim;
    }

    private static IDNumberTreeNode first(List<IDNumberTreeNode> l) {
        return l.isEmpty() ? IDNumberTreeNode.NotFoundTreeNode : l.get(0);
    }

    /** A member by id. */
    public static IDNumberTreeNode findMemberById(Long modelId, String dimOrEntity, Long memberId) {
        return byId(toLong(modelId), dimOrEntity, memberId);
    }

    public static IDNumberTreeNode findMemberById(String modelNum, String dimOrEntity, Long memberId) {
        return byId(modelId(modelNum), dimOrEntity, memberId);
    }

    /**
     * A member by number (the base member when the number also has shared positions); in the entity tree a
     * relation-org number "P_C" that no member holds is the position of C under parent P (the base member or a
     * shared position), as IDNumberTreeNode.getParent_SonNumber() writes it.
     */
    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimOrEntity, String number) {
        long modelId = modelId(modelNum);
        IDNumberTreeNode node = first(allByNumber(modelId, dimOrEntity, number, false));
        if (node == IDNumberTreeNode.NotFoundTreeNode && number != null && number.indexOf('_') > 0
                && DimEntityNumEnum.ENTITY.getEntityNum().equals(target(modelId, dimOrEntity)[0])) {
            for (int i = number.indexOf('_'); node == IDNumberTreeNode.NotFoundTreeNode && i > 0; i = number.indexOf('_', i + 1)) {
                String parent = number.substring(0, i);
                for (IDNumberTreeNode n : allByNumber(modelId, dimOrEntity, number.substring(i + 1), false)) {
                    if (n.getParent() != null && parent.equals(n.getParent().getNumber())) {
                        node = n;
                    }
                }
            }
        }
        return node;
    }

    /** A member by number, case ignored. */
    public static IDNumberTreeNode findMemberByIgnorCaseNumber(String modelNum, String dimOrEntity, String number) {
        IDNumberTreeNode n = findMemberByNumber(modelNum, dimOrEntity, number);
        n = n != IDNumberTreeNode.NotFoundTreeNode ? n : first(allByNumber(modelId(modelNum), dimOrEntity, number, true));
        // null when no member has the number, as its callers test
        return n == IDNumberTreeNode.NotFoundTreeNode ? null : n;
    }

    /** The numbers of the members with the ids, in the ids' order; ids not found are left out. */
    public static List<String> change2MemberNumsById(Long modelId, String dimOrEntity, List<Long> memberIds) {
        List<String> out = new ArrayList<>(memberIds == null ? 0 : memberIds.size());
        if (memberIds != null) {
            for (Long id : memberIds) {
                IDNumberTreeNode n = findMemberById(modelId, dimOrEntity, id);
                if (n != IDNumberTreeNode.NotFoundTreeNode) {
                    out.add(n.getNumber());
                }
            }
        }
        return out;
    }

    /** All members of the model's tree entity, by id in tree order. */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entity, Long modelId) {
        return Collections.unmodifiableMap(tree(entity.toLowerCase(Locale.ENGLISH), toLong(modelId)).byId);
    }

    /** All members of the model's dimension, in tree order. */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNumber, String modelNum) {
        long modelId = modelId(modelNum);
        Object[] target = target(modelId, dimNumber);
        long dimId = (Long) target[1];
        Collection<IDNumberTreeNode> all = tree((String) target[0], modelId).byId.values();
        List<IDNumberTreeNode> out = new ArrayList<>(all.size());
        for (IDNumberTreeNode n : all) {
            if (dimId == 0L || toLong(n.getDimId()) == 0L || toLong(n.getDimId()) == dimId) {
                out.add(n);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ members of the preset dimensions

    public static IDNumberTreeNode findEntityMemberById(Long modelId, Long memberId) {
        return findMemberById(modelId, DimEntityNumEnum.ENTITY.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNum, Long memberId) {
        return findMemberById(modelNum, DimEntityNumEnum.ENTITY.getEntityNum(), memberId);
    }

    /** An org by number, a relation-org number "P_C" included (see {@link #findMemberByNumber}). */
    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.ENTITY.getEntityNum(), number);
    }

    /** Every position of the entity number (the base member and its shared positions) that meets the test. */
    public static List<IDNumberTreeNode> findEntityMemberByPredicate(String modelNum, String number,
                                                                     Predicate<IDNumberTreeNode> test) {
        List<IDNumberTreeNode> out = new ArrayList<>();
        for (IDNumberTreeNode n : allByNumber(modelId(modelNum), DimEntityNumEnum.ENTITY.getEntityNum(), number, false)) {
            if (test.test(n)) {
                out.add(n);
            }
        }
        return out;
    }

    public static IDNumberTreeNode findPeriodMemberById(Long modelId, Long memberId) {
        return findMemberById(modelId, DimEntityNumEnum.PERIOD.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findPeriodMemberById(String modelNum, Long memberId) {
        return findMemberById(modelNum, DimEntityNumEnum.PERIOD.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.PERIOD.getEntityNum(), number);
    }

    public static IDNumberTreeNode findFyMemberById(Long modelId, Long memberId) {
        return findMemberById(modelId, DimEntityNumEnum.YEAR.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findFyMemberById(String modelNum, Long memberId) {
        return findMemberById(modelNum, DimEntityNumEnum.YEAR.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.YEAR.getEntityNum(), number);
    }

    public static IDNumberTreeNode findScenaMemberById(Long modelId, Long memberId) {
        return findMemberById(modelId, DimEntityNumEnum.SCENARIO.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findScenaMemberById(String modelNum, Long memberId) {
        return findMemberById(modelNum, DimEntityNumEnum.SCENARIO.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.SCENARIO.getEntityNum(), number);
    }

    public static IDNumberTreeNode findCurrencyMemberById(String modelNum, Long memberId) {
        return findMemberById(modelNum, DimEntityNumEnum.CURRENCY.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getEntityNum(), number);
    }

    public static IDNumberTreeNode findProcessMemberById(String modelNum, Long memberId) {
        return findMemberById(modelNum, DimEntityNumEnum.PROCESS.getEntityNum(), memberId);
    }

    public static IDNumberTreeNode findProcessMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.PROCESS.getEntityNum(), number);
    }

    // ------------------------------------------------------------------ helpers

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Long.parseLong(((String) v).trim());
        }
        return 0L;
    }

    private static DynamicObject firstRow(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String str(DynamicObject row, String prop) {
        if (!row.containsProperty(prop)) {
            return "";
        }
        String s = row.getString(prop);
        return s == null ? "" : s;
    }

    private static Long ref(DynamicObject row, String prop) {
        return row.containsProperty(prop) ? toLong(row.get(prop + "_id")) : 0L;
    }
}
