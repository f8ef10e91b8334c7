// Stands in for the host platform: the current request's user, organisation and tenant.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

/**
 * Each thread gets one context, made on first get with fixed values (user 1 named administrator,
 * org 1, a set tenant and account), where the platform takes these from the signed-in session.
 */
public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    /** Each request has its own trace id. */
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String client = "web";
    private String loginIP = "127.0.0.1";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = new RequestContext();
            CURRENT.set(c);
        }
        return c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getTraceId() {
        return traceId;
    }
}
