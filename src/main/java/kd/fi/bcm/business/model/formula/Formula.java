package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.Map;

/**
 * The definition of a formula function offered to report templates (see
 * {@link kd.fi.bcm.business.util.ResourcesLoaderUtil}): its number, name, whether its data can be
 * fetched in batches, the service of the app that offers it (service: cloudId, appId, service, method,
 * clazzPath; none for the product's own formulas), and how a cell holding it is drilled through (link
 * method, same keys, each overriding the service's).
 */
public class Formula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private boolean batch;
    private Map<String, String> service;
    private Map<String, String> linkMethod;
    private Map<String, String> linkMethodOld;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public Map<String, String> getService() {
        return service;
    }

    public void setService(Map<String, String> service) {
        this.service = service;
    }

    public Map<String, String> getLinkMethod() {
        return linkMethod;
    }

    public void setLinkMethod(Map<String, String> linkMethod) {
        this.linkMethod = linkMethod;
    }

    public Map<String, String> getLinkMethodOld() {
        return linkMethodOld;
    }

    public void setLinkMethodOld(Map<String, String> linkMethodOld) {
        this.linkMethodOld = linkMethodOld;
    }
}
