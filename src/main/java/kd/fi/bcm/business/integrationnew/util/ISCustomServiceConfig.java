package kd.fi.bcm.business.integrationnew.util;

import java.io.Serializable;

/**
 * A custom service a scheme calls: cloud, application, service, method and, for a service named by its class,
 * the class path.
 */
public class ISCustomServiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cloudId;
    private final String appId;
    private final String service;
    private final String method;
    private final String clazzPath;

    public ISCustomServiceConfig(String cloudId, String appId, String service, String method, String clazzPath) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.service = service;
        this.method = method;
        this.clazzPath = clazzPath;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public String getClazzPath() {
        return clazzPath;
    }
}
