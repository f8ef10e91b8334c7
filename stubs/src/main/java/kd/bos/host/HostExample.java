// Stands in for the host platform: the host's part of one call, from the command line.
package kd.bos.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Opens the database with the schema, loads the user's data file, runs one call and prints what it returned and
 * the rows of the entities (or tables) named.
 *
 * <pre>
 * HostExample data.json kd.x.SomeTask#execute '[{"modelId": 1}]' bcm_x t_bcm_y
 * HostExample data.json kd.x.Helper#method '[1, "A"]' --new '[2]' bcm_x
 * </pre>
 * Arguments are a JSON array, converted to the method's parameter types; a RequestContext parameter is the host's
 * current context and takes no argument; a DynamicObject parameter given as {@code {"entity": id}} is loaded. An
 * instance method runs on an object made with the {@code --new} arguments (none if absent); an object whose
 * declared type is abstract names its class with {@code "@type"}; a void one answers with
 * that object, printed field by field; an array given for a parameter of a plain class is that class's constructor's
 * arguments, and {@code {"new": "a.b.Class", "args": [...]}} makes that class (e.g. a subclass of an abstract
 * parameter type), its {@code "set": {"prop": value}} then given through the setters setProp
 * ({@code "putX": [a, b]} calls putX(a, b)); DynamicObjects inside lists and maps are given the same way, {@code {"entity": {field: value}}}
 * being a new object. {@code --wait SECONDS} waits for background work before the rows are printed.
 */
public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostExample <data.json|-> <class#method> [json-args] [--new json-args] [entity ...]");
            System.exit(2);
        }
        Store.reset();
        if (!"-".equals(args[0])) {
            try (InputStream in = new FileInputStream(args[0])) {
                Store.loadData(in);
            }
        }
        JSONArray callArgs = new JSONArray();
        JSONArray ctorArgs = new JSONArray();
        List<String> show = new ArrayList<>();
        long waitSeconds = 0;
        for (int i = 2; i < args.length; i++) {
            if ("--new".equals(args[i])) {
                ctorArgs = (JSONArray) JSON.parse(args[++i], Feature.OrderedField);
            } else if ("--wait".equals(args[i])) {
                waitSeconds = Long.parseLong(args[++i]);
            } else if (i == 2 && args[i].trim().startsWith("[")) {
                callArgs = (JSONArray) JSON.parse(args[i], Feature.OrderedField);
            } else {
                show.add(args[i]);
            }
        }
        Object result = call(args[1], callArgs, ctorArgs);
        System.out.println("result: " + print(result));
        Thread.sleep(waitSeconds * 1000L);
        for (String entity : show) {
            System.out.println(entity + ":");
            for (Map<String, Object> row : rows(entity)) {
                System.out.println("  " + print(row));
            }
        }
        System.exit(0);
    }

    /** Runs {@code class#method} with JSON arguments; a task's reported data is its result. */
    public static Object call(String spec, JSONArray callArgs, JSONArray ctorArgs) throws Exception {
        String[] cm = spec.split("#");
        Class<?> type = Class.forName(cm[0]);
        Object[] m = pick(type.getMethods(), cm[1], callArgs);
        Method method = (Method) m[0];
        Object self = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            Object[] c = pick(type.getDeclaredConstructors(), null, ctorArgs);
            Constructor<?> ctor = (Constructor<?>) c[0];
            ctor.setAccessible(true);
            self = ctor.newInstance((Object[]) c[1]);
        }
        Object result;
        try {
            result = method.invoke(self, (Object[]) m[1]);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (self instanceof AbstractTask && result == null) {
            return ((AbstractTask) self).customData();
        }
        return result == null && method.getReturnType() == void.class && self != null ? self : result;
    }

    /** The first method (or constructor) of the name whose parameters the JSON arguments convert to, with them. */
    private static Object[] pick(Executable[] all, String name, JSONArray args) {
        for (Executable e : all) {
            if (name != null && !e.getName().equals(name)) {
                continue;
            }
            int n = 0;
            for (Class<?> p : e.getParameterTypes()) {
                n += p == RequestContext.class ? 0 : 1;
            }
            if (n == args.size()) {
                try {
                    Object[] out = convert(e, args);
                    for (int i = 0; i < out.length; i++) {
                        Class<?> p = e.getParameterTypes()[i];
                        if (out[i] != null && !p.isPrimitive() && !p.isInstance(out[i])) {
                            throw new IllegalArgumentException("made " + out[i].getClass() + " for " + p);
                        }
                    }
                    return new Object[]{e, out};
                } catch (RuntimeException notThisOne) {
                    // another overload of the same size may take these arguments
                }
            }
        }
        throw new IllegalArgumentException("no " + (name == null ? "constructor" : name) + " taking " + args);
    }

    private static Object[] convert(Executable e, JSONArray json) {
        Type[] types = e.getGenericParameterTypes();
        Object[] out = new Object[types.length];
        int j = 0;
        for (int i = 0; i < types.length; i++) {
            if (e.getParameterTypes()[i] == RequestContext.class) {
                out[i] = RequestContext.get();
                continue;
            }
            Object v = json.get(j++);
            Class<?> raw = e.getParameterTypes()[i];
            if (made(v) || ref(v) || holdsObjects(types[i]) || v instanceof JSONArray && ((JSONArray) v).stream().anyMatch(x -> made(x) || ref(x))
                    || v instanceof JSONObject && ((JSONObject) v).values().stream().anyMatch(HostExample::made)) {
                out[i] = value(v, types[i]);
            } else if (com.google.common.collect.Multimap.class.isAssignableFrom(raw) && v instanceof JSONObject) {
                // {"key": [values]}: a multimap of the parameter's key and value types
                Type[] kv = ((java.lang.reflect.ParameterizedType) types[i]).getActualTypeArguments();
                com.google.common.collect.Multimap<Object, Object> m = com.google.common.collect.HashMultimap.create();
                ((JSONObject) v).forEach((k, x) -> ((JSONArray) x).forEach(y -> m.put(value(k, kv[0]), value(y, kv[1]))));
                out[i] = m;
            } else if (raw == DynamicObject.class && v instanceof JSONObject) {
                Map.Entry<String, Object> ref = ((JSONObject) v).entrySet().iterator().next();
                out[i] = Orm.loadRef(ref.getKey(), ref.getValue() instanceof Number ? (Object) ((Number) ref.getValue()).longValue() : ref.getValue());
            } else if (v instanceof JSONArray && !raw.isArray() && !raw.isInterface() && !java.util.Collection.class.isAssignableFrom(raw)
                    && !Map.class.isAssignableFrom(raw) && raw != Object.class) {
                Object[] c = pick(raw.getDeclaredConstructors(), null, (JSONArray) v);
                try {
                    ((Constructor<?>) c[0]).setAccessible(true);
                    out[i] = ((Constructor<?>) c[0]).newInstance((Object[]) c[1]);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalArgumentException(ex);
                }
            } else if (raw == Object.class || raw.isInterface() && Map.class.isAssignableFrom(raw) && !(types[i] instanceof java.lang.reflect.ParameterizedType
                    && ((java.lang.reflect.ParameterizedType) types[i]).getActualTypeArguments()[1] != Object.class)) {
                out[i] = longs(v);
            } else {
                out[i] = v == null ? null : JSON.parseObject(JSON.toJSONString(v), types[i], Feature.SupportAutoType);
            }
        }
        return out;
    }

    /** {@code {"new": "a.b.Class", "args": [...]}}: an object of that class made with its constructor taking the arguments. */
    private static boolean made(Object v) {
        return v instanceof JSONObject && (((JSONObject) v).get("new") instanceof String || ((JSONObject) v).get("call") instanceof String);
    }

    /** {@code {"entity": id}} naming an entity of the schema: a DynamicObject wherever the parameter takes an Object. */
    private static boolean ref(Object v) {
        return v instanceof JSONObject && ((JSONObject) v).size() == 1 && EntityMeta.exists(((JSONObject) v).keySet().iterator().next());
    }

    /** A list or map type whose items (or values) are DynamicObjects (or lists of them). */
    private static boolean holdsObjects(Type type) {
        if (!(type instanceof java.lang.reflect.ParameterizedType)) {
            return type == DynamicObject.class;
        }
        Type[] args = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments();
        return holdsObjects(args[args.length - 1]);
    }

    /**
     * A JSON value as the type: {@code {"new": ..., "args": [...]}} makes the class named; a DynamicObject given as
     * {@code {"entity": id}} is loaded, as {@code {"entity": {"field": value, ...}}} is a new object with those
     * fields (entries as arrays of rows); lists and maps convert their items, keys and values the same way.
     */
    private static Object value(Object v, Type type) {
        if (made(v) && ((JSONObject) v).get("call") instanceof String) {
            // {"call": "a.b.Class#method", "args": [...]}: what that static method returns
            String[] cm = ((JSONObject) v).getString("call").split("#");
            JSONArray a = ((JSONObject) v).getJSONArray("args");
            try {
                Object[] m = pick(Class.forName(cm[0]).getMethods(), cm[1], a == null ? new JSONArray() : a);
                return ((Method) m[0]).invoke(null, (Object[]) m[1]);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        if (made(v)) {
            try {
                Class<?> cls = Class.forName(((JSONObject) v).getString("new"));
                JSONArray a = ((JSONObject) v).getJSONArray("args");
                Object[] c = pick(cls.getDeclaredConstructors(), null, a == null ? new JSONArray() : a);
                ((Constructor<?>) c[0]).setAccessible(true);
                return set(((Constructor<?>) c[0]).newInstance((Object[]) c[1]), ((JSONObject) v).getJSONObject("set"));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        Class<?> raw = type instanceof java.lang.reflect.ParameterizedType
                ? (Class<?>) ((java.lang.reflect.ParameterizedType) type).getRawType() : type instanceof Class ? (Class<?>) type : Object.class;
        if ((raw == DynamicObject.class || raw == Object.class && ref(v)) && v instanceof JSONObject) {
            Map.Entry<String, Object> ref = ((JSONObject) v).entrySet().iterator().next();
            if (ref.getValue() instanceof JSONObject) {
                DynamicObject d = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(EntityMeta.of(ref.getKey())));
                fill(d, (JSONObject) ref.getValue());
                return d;
            }
            return Orm.loadRef(ref.getKey(), ref.getValue() instanceof Number ? (Object) ((Number) ref.getValue()).longValue() : ref.getValue());
        }
        if (raw.isArray() && !raw.getComponentType().isPrimitive() && v instanceof JSONArray && ((JSONArray) v).stream().anyMatch(x -> made(x) || ref(x))) {
            Object a = java.lang.reflect.Array.newInstance(raw.getComponentType(), ((JSONArray) v).size());
            for (int i = 0; i < ((JSONArray) v).size(); i++) {
                java.lang.reflect.Array.set(a, i, value(((JSONArray) v).get(i), raw.getComponentType()));
            }
            return a;
        }
        if (java.util.Collection.class.isAssignableFrom(raw) && v instanceof JSONArray && type instanceof java.lang.reflect.ParameterizedType) {
            Type item = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0];
            java.util.Collection<Object> c = java.util.Set.class.isAssignableFrom(raw) ? new java.util.LinkedHashSet<>() : new ArrayList<>();
            ((JSONArray) v).forEach(x -> c.add(value(x, item)));
            return c;
        }
        if (Map.class.isAssignableFrom(raw) && v instanceof JSONObject && type instanceof java.lang.reflect.ParameterizedType) {
            Type[] kv = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments();
            Map<Object, Object> m = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, x) -> m.put(value(k, kv[0]), value(x, kv[1])));
            return m;
        }
        return v == null ? null : JSON.parseObject(JSON.toJSONString(v), type, Feature.SupportAutoType);
    }

    /** Gives each value through the object's one-argument setter of that name. */
    private static Object set(Object o, JSONObject props) throws ReflectiveOperationException {
        if (props != null) {
            for (Map.Entry<String, Object> p : props.entrySet()) {
                String setter = "set" + Character.toUpperCase(p.getKey().charAt(0)) + p.getKey().substring(1);
                if (p.getValue() instanceof JSONArray && java.util.Arrays.stream(o.getClass().getMethods()).noneMatch(x -> x.getName().equals(setter))) {
                    // a method that is no setter (putX) is called with the array as its arguments
                    Object[] put = pick(o.getClass().getMethods(), p.getKey(), (JSONArray) p.getValue());
                    ((Method) put[0]).invoke(o, (Object[]) put[1]);
                    continue;
                }
                Method m = java.util.Arrays.stream(o.getClass().getMethods())
                        .filter(x -> x.getName().equals(setter) && x.getParameterCount() == 1).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no " + setter + " in " + o.getClass()));
                m.invoke(o, value(p.getValue(), m.getGenericParameterTypes()[0]));
            }
        }
        return o;
    }

    private static void fill(DynamicObject d, JSONObject fields) {
        fields.forEach((k, x) -> {
            if (x instanceof JSONArray) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = d.getDynamicObjectCollection(k);
                for (Object r : (JSONArray) x) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else {
                d.set(k, x instanceof Integer ? (Object) ((Integer) x).longValue() : x);
            }
        });
    }

    /** JSON whole numbers as the Long ids a host passes. */
    private static Object longs(Object v) {
        if (made(v)) {
            return value(v, Object.class);
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONObject || v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k.toString(), longs(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(longs(x)));
            return l;
        }
        return v;
    }

    /** Every row of an entity or table, column by column. */
    public static List<Map<String, Object>> rows(String entityOrTable) {
        String table = EntityMeta.exists(entityOrTable) ? EntityMeta.of(entityOrTable).table : entityOrTable;
        Store.Result r = Store.query("SELECT * FROM " + table + " ORDER BY 1");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] row : r.rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < r.names.length; i++) {
                m.put(r.names[i], row[i]);
            }
            out.add(m);
        }
        return out;
    }

    static String print(Object o) {
        try {
            return com.alibaba.fastjson2.JSON.toJSONString(plain(o), com.alibaba.fastjson2.JSONWriter.Feature.FieldBased,
                    com.alibaba.fastjson2.JSONWriter.Feature.WriteNulls);
        } catch (RuntimeException e) {
            return String.valueOf(o);
        }
    }

    private static Object plain(Object o) {
        if (o instanceof com.google.common.collect.Table) {
            return plain(((com.google.common.collect.Table<?, ?, ?>) o).rowMap());
        }
        if (o instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((DynamicObject) o).values().forEach((k, v) -> m.put(k, plain(v)));
            return m;
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), plain(v)));
            return m;
        }
        if (o instanceof Iterable) {
            List<Object> l = new ArrayList<>();
            ((Iterable<?>) o).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (o instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Object[]) o) {
                l.add(plain(x));
            }
            return l;
        }
        if (o instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) o);
        }
        return o;
    }
}
