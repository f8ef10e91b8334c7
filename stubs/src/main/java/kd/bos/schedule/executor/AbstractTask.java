// Stands in for the host platform: a task the scheduler runs; what it reports is printed and kept.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    private Map<String, Object> customData;

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
    }

    public void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    /** No one asks a task of this host to stop. */
    public boolean isStop() {
        return false;
    }

    public void stop() {
        throw new KDException("task stopped");
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    /** What the task last reported with feedbackCustomdata. */
    public Map<String, Object> customData() {
        return customData;
    }
}
