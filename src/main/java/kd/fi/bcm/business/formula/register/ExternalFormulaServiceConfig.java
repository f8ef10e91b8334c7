package kd.fi.bcm.business.formula.register;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Where the service of an external formula (one offered by another app) is called: cloud, app, service
 * name, method and, when it is called by class, the class path. Blank when made without a setting.
 */
public class ExternalFormulaServiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> setting;

    public ExternalFormulaServiceConfig() {
        this(Collections.emptyMap());
    }

    public ExternalFormulaServiceConfig(Map<String, String> setting) {
        this.setting = setting;
    }

    public String getCloudId() {
        return setting.get("cloudId");
    }

    public String getAppId() {
        return setting.get("appId");
    }

    public String getService() {
        return setting.get("service");
    }

    public String getMethod() {
        return setting.get("method");
    }

    public String getClazzPath() {
        return setting.get("clazzPath");
    }
}
