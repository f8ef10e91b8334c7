// Stands in for the host platform: calls a service of another app; the services this host offers are registered by cloud, app and name, an app's own ones come from the app's service factory.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // services of other apps that this host answers itself
        register("epm", "far", "FormulaMsService", new kd.bos.host.FarFormulaMsService());
    }

    private DispatchServiceHelper() {
    }

    /** Offers {@code service} as service {@code serviceName} of app {@code appId} in cloud {@code cloudId}. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    /** Calls the public method of that name and parameter count on the registered service. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(key(cloudId, appId, serviceName));
        if (service == null) {
            service = appService(cloudId, appId, serviceName);
        }
        if (service == null) {
            throw new KDException("no service " + key(cloudId, appId, serviceName) + " in this host");
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new KDException(t, String.valueOf(t.getMessage()));
                } catch (IllegalAccessException e) {
                    throw new KDException(e, e.getMessage());
                }
            }
        }
        throw new KDException("no method " + methodName + " with " + args.length + " parameters in service "
                + key(cloudId, appId, serviceName));
    }

    /** An app's own service: the app's factory {@code kd.<cloud>.<app>.mservice.ServiceFactory} names it. */
    private static Object appService(String cloudId, String appId, String serviceName) {
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory");
            return factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new KDException(t, String.valueOf(t.getMessage()));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }
}
