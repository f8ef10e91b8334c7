package kd.fi.bcm.business.adjust.trace.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The trace of an operation on the dimension combinations of adjustment entries: the model,
 * scenario, year and period, the operation, where the call came from, the dimensions a
 * combination names ({@code dimKeys}) and one tag per combination touched ("E01|A100|...") with
 * its value, taken when the trace is published. {@link #publish()} writes the tags to the
 * operation log (one entry, bill type {@code bcm_rptadjust}) and starts a new trace.
 */
public class AdjustDimOperationTraceLogImpl {

    private long modelId;
    private long sceneId;
    private long yearId;
    private long periodId;
    private AdjustOperTypeEnum operTypeEnum;
    private String specialSourceKey;
    private List<String> dimKeys = new ArrayList<>(16);
    private final Map<String, Supplier<?>> tags = Collections.synchronizedMap(new LinkedHashMap<>(16));

    /** Records a combination; its value is read when the trace is published. */
    public void addTag(String key, Supplier<?> value) {
        tags.put(key, value);
    }

    public List<String> getDimKeys() {
        return dimKeys;
    }

    public void setDimKeys(List<String> dimKeys) {
        this.dimKeys = dimKeys == null ? new ArrayList<>(16) : dimKeys;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public void setSpecialSourceKey(String specialSourceKey) {
        this.specialSourceKey = specialSourceKey;
    }

    /** The combinations recorded so far with their values. */
    public Map<String, Object> getTags() {
        Map<String, Object> out = new LinkedHashMap<>(tags.size() * 2);
        synchronized (tags) {
            tags.forEach((k, v) -> out.put(k, v.get()));
        }
        return out;
    }

    /** Writes the recorded combinations to the operation log, if any, and clears them. */
    public void publish() {
        Map<String, Object> values;
        synchronized (tags) {
            values = getTags();
            tags.clear();
        }
        if (values.isEmpty()) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        StringBuilder desc = new StringBuilder();
        desc.append(modelNum).append('|')
                .append(MemberReader.findScenaMemberById(modelNum, sceneId).getNumber()).append('|')
                .append(MemberReader.findFyMemberById(modelNum, yearId).getNumber()).append('|')
                .append(MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
        if (specialSourceKey != null) {
            desc.append(' ').append(specialSourceKey);
        }
        desc.append('\n').append(String.join("|", dimKeys));
        values.forEach((k, v) -> desc.append('\n').append(k).append('=').append(v));
        AppLogInfo log = new AppLogInfo();
        log.setUserID(RequestContext.get().getCurrUserId());
        log.setOrgID(RequestContext.get().getOrgId());
        log.setOpTime(TimeServiceHelper.now());
        log.setBizAppID("bcm");
        log.setBizObjID("bcm_rptadjust");
        log.setOpName(operTypeEnum == null ? "" : operTypeEnum.getName());
        // the log keeps up to 2000 characters of description
        log.setOpDescription(desc.length() > 2000 ? desc.substring(0, 2000) : desc.toString());
        ServiceFactory.getService(ILogService.class).addLog(log);
    }
}
