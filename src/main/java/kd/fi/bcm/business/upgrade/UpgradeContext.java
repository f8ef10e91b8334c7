package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * What the steps of one model's upgrade share: the model, and the process members that earlier steps deleted
 * (old number to the id the member had), so that later steps can move data off them.
 */
public class UpgradeContext {

    private long modelId;

    private Map<String, Long> del_bps = new HashMap<>(4);

    public UpgradeContext() {
    }

    public UpgradeContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /** Deleted process members: number to former id. Never null. */
    public Map<String, Long> getDel_bps() {
        return del_bps;
    }

    public void setDel_bps(Map<String, Long> del_bps) {
        this.del_bps = del_bps == null ? new HashMap<>(4) : del_bps;
    }
}
