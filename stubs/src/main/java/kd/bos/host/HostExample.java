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
 * instance method runs on an object made with the {@code --new} arguments (none if absent); a void one answers with
 * that object. {@code --wait SECONDS} waits for background work before the rows are printed.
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
                ctorArgs = JSON.parseArray(args[++i]);
            } else if ("--wait".equals(args[i])) {
                waitSeconds = Long.parseLong(args[++i]);
            } else if (i == 2 && args[i].trim().startsWith("[")) {
                callArgs = JSON.parseArray(args[i]);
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
                    return new Object[]{e, convert(e, args)};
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
            if (raw == DynamicObject.class && v instanceof JSONObject) {
                Map.Entry<String, Object> ref = ((JSONObject) v).entrySet().iterator().next();
                out[i] = Orm.loadRef(ref.getKey(), ref.getValue() instanceof Number ? (Object) ((Number) ref.getValue()).longValue() : ref.getValue());
            } else if (raw == Object.class || raw.isInterface() && Map.class.isAssignableFrom(raw) && !(types[i] instanceof java.lang.reflect.ParameterizedType
                    && ((java.lang.reflect.ParameterizedType) types[i]).getActualTypeArguments()[1] != Object.class)) {
                out[i] = longs(v);
            } else {
                out[i] = v == null ? null : JSON.parseObject(JSON.toJSONString(v), types[i]);
            }
        }
        return out;
    }

    /** JSON whole numbers as the Long ids a host passes. */
    private static Object longs(Object v) {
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
            return JSON.toJSONString(plain(o), com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
        } catch (RuntimeException e) {
            return String.valueOf(o);
        }
    }

    private static Object plain(Object o) {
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
