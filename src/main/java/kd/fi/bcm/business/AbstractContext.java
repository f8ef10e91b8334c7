package kd.fi.bcm.business;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The version an operation works on: model, scenario, fiscal year and period (ids, with their
 * numbers looked up on first use), the consolidation scheme, the user and start time of the
 * operation, the model's dimensions ({@link SchemeContext}) and free user objects keyed by name.
 */
public abstract class AbstractContext implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private long cslId;

    private String modelNum;
    private String scenarioNum;
    private String fyNum;
    private String periodNum;

    private final long user;
    private final Date nowTime;
    private transient SchemeContext sctx;
    private HashMap<String, Object> userObjects = new HashMap<>(16);

    protected AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.user = RequestContext.get().getCurrUserId();
        this.nowTime = TimeServiceHelper.now();
    }

    protected AbstractContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        this(model.getId(), scenario.getId(), fy.getId(), period.getId());
        this.modelNum = model.getNumber();
        this.scenarioNum = scenario.getNumber();
        this.fyNum = fy.getNumber();
        this.periodNum = period.getNumber();
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getModelNum() {
        if (modelNum == null) {
            modelNum = MemberReader.findModelNumberById(modelId);
        }
        return modelNum;
    }

    public String getScenariodNum() {
        if (scenarioNum == null) {
            scenarioNum = MemberReader.findScenaMemberById(getModelNum(), scenarioId).getNumber();
        }
        return scenarioNum;
    }

    public String getFyNum() {
        if (fyNum == null) {
            fyNum = MemberReader.findFyMemberById(getModelNum(), fyId).getNumber();
        }
        return fyNum;
    }

    public String getPeriodNum() {
        if (periodNum == null) {
            periodNum = MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
        }
        return periodNum;
    }

    /** The consolidation scheme the operation runs under, 0 when none was set. */
    public long getCslId() {
        return cslId;
    }

    public void setCslId(long cslId) {
        this.cslId = cslId;
    }

    /** The id of the user who started the operation. */
    public long getUser() {
        return user;
    }

    /** The time the operation started, stamped on the rows it creates or changes. */
    public Date getNowTime() {
        return nowTime;
    }

    /** The model's dimensions, read once per context. */
    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = SchemeContext.getInstance(modelId);
        }
        return sctx;
    }

    /** The user object stored under the key, or the default's value when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key, Supplier<T> defaultValue) {
        Object value = userObjects.get(key);
        return value == null ? defaultValue.get() : (T) value;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    /** A copy with its own user objects, so changes on the copy leave this context as it is. */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            AbstractContext copy = (AbstractContext) super.clone();
            copy.userObjects = (HashMap<String, Object>) userObjects.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
