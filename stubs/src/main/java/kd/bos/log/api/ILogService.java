// Stands in for the host platform: the user operation log service.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

    void addLog(AppLogInfo log);

    void addBatchLog(List<AppLogInfo> logs);
}
