// Stands in for the host platform: the platform's services; the log service writes table t_log_applog, code rules come from t_bas_coderule.
package kd.bos.service;

import java.util.List;

import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) new ILogService() {
                @Override
                public void addLog(AppLogInfo l) {
                    Store.execute("INSERT INTO t_log_applog (fid, fuserid, forgid, foptime, fclienttype, fclientip, fclientname,"
                            + " fbizappid, fbizobjid, fopname, fopdescription) VALUES (?,?,?,?,?,?,?,?,?,?,?)", Store.newId(),
                            l.getUserID(), l.getOrgID(), l.getOpTime(), l.getClientType(), l.getClientIP(), l.getClientName(),
                            l.getBizAppID(), l.getBizObjID(), l.getOpName(), l.getOpDescription());
                }

                @Override
                public void addBatchLog(List<AppLogInfo> logs) {
                    logs.forEach(this::addLog);
                }
            };
        }
        if (type == kd.bos.coderule.api.ICodeRuleService.class) {
            return (T) new kd.bos.coderule.CodeRuleServiceImpl();
        }
        throw new IllegalArgumentException("no service " + type.getName() + " in this host");
    }
}
