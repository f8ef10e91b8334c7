package kd.fi.bcm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * The services this app (cloud fi, app bcm) offers other apps and itself by name: the platform asks
 * {@link #getService(String)} for the implementation of a service called as {@code fi/bcm/<name>}.
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("FormulaLinkService", "kd.fi.bcm.mservice.FormulaLinkServiceImpl");
        SERVICE_MAP.put("IntegrateCollectService", "kd.fi.bcm.mservice.IntegrateCollectServiceImpl");
        SERVICE_MAP.put("MergeChkCheckService", "kd.fi.bcm.mservice.MergeChkCheckServiceImpl");
    }

    private ServiceFactory() {
    }

    /** A new instance of the service registered under {@code serviceName}, or null if this app has none. */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务%1$s无法创建：%2$s", "ServiceFactory_0",
                    "fi-bcm-business", new Object[0]), serviceName, e));
        }
    }
}
