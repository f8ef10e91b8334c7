// Stands in for the host platform: a Java object seen by a script; a @KSObject class shows only its @KSMethod methods.
package kd.bos.script;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class ScriptObject extends ScriptableObject implements Wrapper {

    private static final long serialVersionUID = 1L;

    private final transient Object target;

    public ScriptObject(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    @Override
    public Object unwrap() {
        return target;
    }

    @Override
    public String getClassName() {
        return scriptName(target.getClass());
    }

    @Override
    public Object get(String name, Scriptable start) {
        if (target instanceof Map && ((Map<?, ?>) target).containsKey(name)) {
            return toJs(((Map<?, ?>) target).get(name), getParentScope());
        }
        if ("length".equals(name) && (target instanceof List || target.getClass().isArray())) {
            return target instanceof List ? ((List<?>) target).size() : Array.getLength(target);
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && callable(m)) {
                return new MethodFunction(name);
            }
        }
        Field f = field(name);
        if (f != null) {
            try {
                return toJs(f.get(target), getParentScope());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.get(name, start);
    }

    /** A public instance field of the target, as a Java object shows it to a script (not for @KSObject classes). */
    private Field field(String name) {
        if (target.getClass().isAnnotationPresent(KSObject.class)) {
            return null;
        }
        for (Field f : target.getClass().getFields()) {
            if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                return f;
            }
        }
        return null;
    }

    @Override
    public Object get(int index, Scriptable start) {
        if (target instanceof List) {
            List<?> list = (List<?>) target;
            return index < list.size() ? toJs(list.get(index), getParentScope()) : NOT_FOUND;
        }
        if (target.getClass().isArray()) {
            return index < Array.getLength(target) ? toJs(Array.get(target, index), getParentScope()) : NOT_FOUND;
        }
        return super.get(index, start);
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        return String.valueOf(target);
    }

    static String scriptName(Class<?> cls) {
        KSObject ks = cls.getAnnotation(KSObject.class);
        return ks != null && !ks.name().isEmpty() ? ks.name() : cls.getSimpleName();
    }

    private boolean callable(Method m) {
        if (target.getClass().isAnnotationPresent(KSObject.class)) {
            return m.isAnnotationPresent(KSMethod.class);
        }
        return m.getDeclaringClass() != Object.class;
    }

    private class MethodFunction extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final String name;

        MethodFunction(String name) {
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            List<Executable> candidates = new ArrayList<>();
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && callable(m)) {
                    candidates.add(m);
                }
            }
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                javaArgs[i] = toJava(args[i]);
            }
            Method m = (Method) pick(candidates, javaArgs, target.getClass().getName() + "." + name);
            try {
                m.setAccessible(true);
                return toJs(m.invoke(target, convert(m, javaArgs)), scope);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
        }
    }

    /** Creates a registered class from a script: new Name(args). */
    static class Constructor0 extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final transient Class<?> cls;

        Constructor0(Class<?> cls) {
            this.cls = cls;
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            List<Executable> candidates = new ArrayList<>();
            for (Constructor<?> c : cls.getConstructors()) {
                candidates.add(c);
            }
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                javaArgs[i] = toJava(args[i]);
            }
            Constructor<?> c = (Constructor<?>) pick(candidates, javaArgs, cls.getName());
            try {
                return (Scriptable) toJs(c.newInstance(convert(c, javaArgs)), scope);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return construct(cx, scope, args);
        }
    }

    /**
     * A built-in function: the public static methods of one name of a class. A parameter that takes one of the
     * given objects (e.g. the run's outline) gets it, an Object[] or String[] parameter the script's remaining
     * arguments, an int after them their count, any other parameter the script's next argument; script numbers
     * come as BigDecimal.
     */
    static class StaticFunction extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private static final Object NO = new Object();
        private final String name;
        private final transient List<Method> methods;
        private final transient Object[] given;

        StaticFunction(String name, List<Method> methods, Object[] given) {
            this.name = name;
            this.methods = methods;
            this.given = given;
            methods.sort((a, b) -> Integer.compare(a.getParameterCount(), b.getParameterCount()));
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] in = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                in[i] = hostValue(args[i]);
            }
            for (Method m : methods) {
                Object[] bound = bind(m.getParameterTypes(), in);
                if (bound != null) {
                    try {
                        return toJs(m.invoke(null, bound), scope);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw rethrow(e);
                    }
                }
            }
            throw new IllegalArgumentException("no " + name + " takes " + args.length + " argument(s) of these types");
        }

        private Object[] bind(Class<?>[] p, Object[] in) {
            Object[] out = new Object[p.length];
            int j = 0;
            boolean rest = false;
            for (int k = 0; k < p.length; k++) {
                Object g = givenFor(p[k]);
                if (g != null) {
                    out[k] = g;
                } else if ((p[k] == Object[].class || p[k] == String[].class) && !(j < in.length && in[j] instanceof List)) {
                    Object[] r = p[k] == Object[].class ? new Object[in.length - j] : new String[in.length - j];
                    for (int i = j; i < in.length; i++) {
                        r[i - j] = p[k] == Object[].class || in[i] == null ? in[i] : String.valueOf(in[i]);
                    }
                    out[k] = r;
                    j = in.length;
                    rest = true;
                } else if (rest && p[k] == int.class) {
                    out[k] = in.length;
                } else {
                    Object v = j < in.length ? one(p[k], in[j++]) : NO;
                    if (v == NO) {
                        return null;
                    }
                    out[k] = v;
                }
            }
            return j == in.length ? out : null;
        }

        private Object givenFor(Class<?> p) {
            for (Object g : given) {
                if (p != Object.class && p.isInstance(g)) {
                    return g;
                }
            }
            return null;
        }

        private static Object one(Class<?> p, Object v) {
            if (v == null) {
                return p.isPrimitive() ? NO : null;
            }
            if (wrap(p).isInstance(v)) {
                return v;
            }
            if (v instanceof Number && Number.class.isAssignableFrom(wrap(p))) {
                return convertOne(p, v);
            }
            return v instanceof List && p.isArray() ? convertOne(p, v) : NO;
        }

        /**
         * A script value as the host hands it to a built-in: numbers as BigDecimal, script arrays item by item;
         * a Java object goes over as it is.
         */
        private static Object hostValue(Object v) {
            if (v instanceof Wrapper) {
                return ((Wrapper) v).unwrap();
            }
            if (v instanceof NativeArray) {
                List<Object> list = new ArrayList<>();
                for (Object o : ((NativeArray) v).toArray()) {
                    list.add(hostValue(o));
                }
                return list;
            }
            v = toJava(v);
            if (v instanceof Number && !(v instanceof BigDecimal)) {
                double d = ((Number) v).doubleValue();
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? BigDecimal.valueOf((long) d) : BigDecimal.valueOf(d);
            }
            return v;
        }
    }

    /** What a called method threw, as a script error the script's try/catch catches (as Rhino's own Java calls do). */
    private static RuntimeException rethrow(InvocationTargetException e) {
        return Context.throwAsScriptRuntimeEx(e);
    }

    static Object toJava(Object v) {
        if (v == null || v instanceof Undefined) {
            return null;
        }
        if (v instanceof Wrapper) {
            return ((Wrapper) v).unwrap();
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : ((NativeArray) v).toArray()) {
                list.add(toJava(o));
            }
            return list;
        }
        return v;
    }

    static Object toJs(Object v, Scriptable scope) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Number || v instanceof Character) {
            return v instanceof Number && !(v instanceof Double) ? Double.valueOf(((Number) v).doubleValue()) : v;
        }
        if (v instanceof Scriptable) {
            return v;
        }
        ScriptObject so = new ScriptObject(v);
        so.setParentScope(scope);
        return so;
    }

    /** Picks the overload whose parameters take the arguments best (exact types before Object, fixed before varargs). */
    private static Executable pick(List<Executable> candidates, Object[] args, String what) {
        Executable best = null;
        int bestScore = -1;
        for (Executable e : candidates) {
            int score = score(e, args);
            if (score > bestScore) {
                best = e;
                bestScore = score;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("no " + what + " takes " + args.length + " argument(s) of these types");
        }
        return best;
    }

    private static int score(Executable e, Object[] args) {
        Class<?>[] p = e.getParameterTypes();
        if (e.isVarArgs()) {
            if (args.length < p.length - 1) {
                return -1;
            }
            int s = 0;
            for (int i = 0; i < p.length - 1; i++) {
                int one = match(p[i], args[i]);
                if (one < 0) {
                    return -1;
                }
                s += one;
            }
            for (int i = p.length - 1; i < args.length; i++) {
                if (match(p[p.length - 1].getComponentType(), args[i]) < 0) {
                    return -1;
                }
            }
            return s;
        }
        if (p.length != args.length) {
            return -1;
        }
        int s = 1;
        for (int i = 0; i < p.length; i++) {
            int one = match(p[i], args[i]);
            if (one < 0) {
                return -1;
            }
            s += one;
        }
        return s;
    }

    private static int match(Class<?> p, Object v) {
        if (v == null) {
            return p.isPrimitive() ? -1 : 1;
        }
        if (p == Object.class) {
            return 1;
        }
        if (wrap(p).isInstance(v)) {
            return 3;
        }
        if (v instanceof Number && (Number.class.isAssignableFrom(wrap(p)))) {
            return 2;
        }
        if (v instanceof List && p.isArray()) {
            return 2;
        }
        return -1;
    }

    private static Object[] convert(Executable e, Object[] args) {
        Class<?>[] p = e.getParameterTypes();
        Object[] out = new Object[p.length];
        int fixed = e.isVarArgs() ? p.length - 1 : p.length;
        for (int i = 0; i < fixed; i++) {
            out[i] = convertOne(p[i], args[i]);
        }
        if (e.isVarArgs()) {
            Class<?> comp = p[p.length - 1].getComponentType();
            Object rest = Array.newInstance(comp, args.length - fixed);
            for (int i = fixed; i < args.length; i++) {
                Array.set(rest, i - fixed, convertOne(comp, args[i]));
            }
            out[p.length - 1] = rest;
        }
        return out;
    }

    private static Object convertOne(Class<?> p, Object v) {
        if (v == null || p == Object.class || wrap(p).isInstance(v)) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            Class<?> w = wrap(p);
            if (w == Integer.class) {
                return n.intValue();
            } else if (w == Long.class) {
                return n.longValue();
            } else if (w == Double.class) {
                return n.doubleValue();
            } else if (w == Float.class) {
                return n.floatValue();
            } else if (w == Short.class) {
                return n.shortValue();
            } else if (w == BigDecimal.class) {
                return BigDecimal.valueOf(n.doubleValue());
            }
        }
        if (v instanceof List && p.isArray()) {
            List<?> list = (List<?>) v;
            Object arr = Array.newInstance(p.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(arr, i, convertOne(p.getComponentType(), list.get(i)));
            }
            return arr;
        }
        return v;
    }

    private static Class<?> wrap(Class<?> p) {
        if (!p.isPrimitive()) {
            return p;
        }
        if (p == int.class) {
            return Integer.class;
        } else if (p == long.class) {
            return Long.class;
        } else if (p == double.class) {
            return Double.class;
        } else if (p == boolean.class) {
            return Boolean.class;
        } else if (p == float.class) {
            return Float.class;
        } else if (p == short.class) {
            return Short.class;
        } else if (p == char.class) {
            return Character.class;
        }
        return Byte.class;
    }
}
