package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loss carry-forward rule for the first period of a new year: data whose members match the
 * source members (dimension field to member number; dimensions not named match any member) is
 * carried to the target members (dimension field to member number), e.g. a profit account to
 * retained earnings. The dimensions a rule can name are those of {@link #getLossCarryDimCtx}.
 */
public class LossCarryScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> source;
    private final Map<String, String> target;

    public LossCarryScheme(Map<String, String> source, Map<String, String> target) {
        this.source = new LinkedHashMap<>(source);
        this.target = new LinkedHashMap<>(target);
    }

    /** The dimensions a carry-forward rule works on: all dimensions of the model. */
    public static SchemeContext getLossCarryDimCtx(long modelId) {
        return SchemeContext.getInstance(modelId);
    }

    /** True when every source member of the rule equals the member of the combination (dimension field to member number). */
    public boolean isMatch(Map<String, String> dimComb) {
        for (Map.Entry<String, String> e : source.entrySet()) {
            if (!e.getValue().equals(dimComb.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public Map<String, String> getSource() {
        return Collections.unmodifiableMap(source);
    }

    public Map<String, String> getTarget() {
        return Collections.unmodifiableMap(target);
    }
}
