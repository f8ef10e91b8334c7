// Stands in for the host platform: the script engine (over Rhino) that runs a rule script with its variables and objects.
package kd.bos.script;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class ScriptContext {

    private final Map<String, Object> variables = new LinkedHashMap<>();

    private final Map<String, Class<?>> classes = new LinkedHashMap<>();

    private final Map<Class<?>, Object[]> functionClasses = new LinkedHashMap<>();

    /** Lets scripts create the class with new Name(...), Name from its @KSObject (else the simple class name). */
    public ScriptContext register(Class<?> cls) {
        classes.put(ScriptObject.scriptName(cls), cls);
        return this;
    }

    /**
     * A variable the script sees; Java objects show their public methods and fields (only @KSMethod methods for
     * @KSObject classes).
     */
    public ScriptContext put(String name, Object value) {
        variables.put(name, value);
        return this;
    }

    /**
     * Offers the public static methods of the class as built-in functions of their names, each handed the given
     * objects where its parameters take them (e.g. the run's outline) and the script's arguments.
     */
    public ScriptContext functions(Class<?> cls, Object... given) {
        functionClasses.put(cls, given);
        return this;
    }

    /** Runs the script and returns its last value as a Java value; an exception a called method throws comes out as it is. */
    public Object eval(String script) {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            ScriptableObject scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "print", new BaseFunction() {
                private static final long serialVersionUID = 1L;

                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    StringBuilder sb = new StringBuilder();
                    for (Object a : args) {
                        sb.append(sb.length() > 0 ? " " : "").append(Context.toString(a));
                    }
                    System.out.println(sb);
                    return null;
                }
            });
            for (Map.Entry<String, Class<?>> e : classes.entrySet()) {
                ScriptObject.Constructor0 f = new ScriptObject.Constructor0(e.getValue());
                f.setParentScope(scope);
                ScriptableObject.putProperty(scope, e.getKey(), f);
            }
            for (Map.Entry<Class<?>, Object[]> e : functionClasses.entrySet()) {
                Map<String, List<Method>> byName = new LinkedHashMap<>();
                for (Method m : e.getKey().getMethods()) {
                    if (Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() == e.getKey()) {
                        byName.computeIfAbsent(m.getName(), n -> new ArrayList<>()).add(m);
                    }
                }
                byName.forEach((name, methods) -> {
                    ScriptObject.StaticFunction f = new ScriptObject.StaticFunction(name, methods, e.getValue());
                    f.setParentScope(scope);
                    ScriptableObject.putProperty(scope, name, f);
                });
            }
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                ScriptableObject.putProperty(scope, e.getKey(), ScriptObject.toJs(e.getValue(), scope));
            }
            return ScriptObject.toJava(cx.evaluateString(scope, script, "script", 1, null));
        } catch (WrappedException e) {
            Throwable t = e.getWrappedException();
            while (t instanceof WrappedException) {
                t = ((WrappedException) t).getWrappedException();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw e;
        } finally {
            Context.exit();
        }
    }
}
