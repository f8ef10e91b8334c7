package kd.fi.bcm.common.msservice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls services of other apps (micro-services) and customer services set up by class name.
 */
public class MsServiceHelper {

    /** Cloud, app, service and method of the merge check-up service. */
    public static final String MERGE_CHK_CLOUD = "fi";
    public static final String MERGE_CHK_APP = "bcm";
    public static final String MERGE_CHK_SERVICE = "MergeChkCheckService";
    public static final String MERGE_CHK_METHOD = "mergeChkCheck";

    private MsServiceHelper() {
    }

    /** Calls method {@code methodName} of service {@code serviceName} of the app, through the platform. */
    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /**
     * Calls method {@code methodName} of the service class named by {@code classPath} (a new
     * instance made with its no-argument constructor). Without a class path the service is called
     * by name through the platform, as {@link #invokeService} does.
     */
    public static Object invokeBizServiceByGivenClassPath(String cloudId, String appId, String classPath, String serviceName,
                                                          String methodName, Object[] params) {
        if (classPath == null || classPath.trim().isEmpty()) {
            return invokeService(cloudId, appId, serviceName, methodName, params);
        }
        Object[] args = params == null ? new Object[0] : params;
        Object service;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type = Class.forName(classPath.trim(), true, loader == null ? MsServiceHelper.class.getClassLoader() : loader);
            service = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务类%1$s无法创建：%2$s", "MsServiceHelper_0", "fi-bcm-business", new Object[0]), classPath, e));
        }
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
        throw new KDBizException(String.format(ResManager.loadKDString("服务类%1$s没有%3$d个参数的方法%2$s。", "MsServiceHelper_1", "fi-bcm-business", new Object[0]), classPath, methodName, args.length));
    }

    /** Runs the merge check-up described by the context (its JSON text) on the merge check-up service. */
    public static Object invokeMergeChkService(String context) {
        return invokeService(MERGE_CHK_CLOUD, MERGE_CHK_APP, MERGE_CHK_SERVICE, MERGE_CHK_METHOD, new Object[]{context});
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (t.isPrimitive() ? !isBoxOf(t, args[i]) : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBoxOf(Class<?> primitive, Object v) {
        return primitive == int.class && v instanceof Integer || primitive == long.class && v instanceof Long
                || primitive == boolean.class && v instanceof Boolean || primitive == double.class && v instanceof Double
                || primitive == float.class && v instanceof Float || primitive == short.class && v instanceof Short
                || primitive == byte.class && v instanceof Byte || primitive == char.class && v instanceof Character;
    }
}
