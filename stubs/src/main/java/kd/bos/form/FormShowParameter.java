// Stands in for the host platform: the parameters a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private String appId;
    private final Map<String, Object> customParams = new HashMap<>();
    private String caption;
    private String serviceAppId;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The app the form's services run in. */
    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** The parameter a JSON text describes: {"formId", "appId", "caption", "customParams": {...}}. */
    public static FormShowParameter fromJsonString(String json) {
        com.alibaba.fastjson.JSONObject o = com.alibaba.fastjson.JSON.parseObject(json);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(o.getString("formId"));
        p.setAppId(o.getString("appId"));
        p.setCaption(o.getString("caption"));
        com.alibaba.fastjson.JSONObject params = o.getJSONObject("customParams");
        if (params != null) {
            params.forEach(p::setCustomParam);
        }
        return p;
    }
}
