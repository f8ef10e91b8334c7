package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The source member a mapping row takes from one source dimension: its member (or, merged from several entries,
 * members: a range from the first to the second, or the members included), how values are matched against it
 * (scope, MapScopeEnum), its order and priority, and whether the target follows the value.
 */
public class MappedSourceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MappedDimItem mappedDim;
    private final String number;
    private final List<String> numbers = new ArrayList<>(2);
    private long membId;
    private int seq;
    private int scope = 1;
    private int priority;
    private boolean followValue;
    private boolean text;

    public MappedSourceItem(MappedDimItem mappedDim, String number) {
        this.mappedDim = mappedDim;
        this.number = number;
        this.numbers.add(number);
    }

    public MappedSourceItem(MappedDimItem mappedDim, String number, boolean followValue) {
        this(mappedDim, number);
        this.followValue = followValue;
    }

    public MappedSourceItem(long membId, String number, MappedDimItem mappedDim, int seq, int scope, boolean followValue, boolean text) {
        this(mappedDim, number, followValue);
        this.membId = membId;
        this.seq = seq;
        this.scope = scope;
        this.text = text;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    public String getNumber() {
        return number;
    }

    /** Every member of the item: the first, then those merged in. */
    public List<String> getNumbers() {
        return numbers;
    }

    /** Takes the members of another entry of the same mapping in. */
    public void mergeSourceItem(MappedSourceItem other) {
        numbers.addAll(other.numbers);
    }

    public long getMembId() {
        return membId;
    }

    public int getSeq() {
        return seq;
    }

    public int getScope() {
        return scope;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Whether the target member follows the source member of each value (through the dimension's mapping). */
    public boolean isFollowValue() {
        return followValue;
    }

    public boolean isText() {
        return text;
    }
}
