package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * The members picked in a multi-select member field, in the order picked, and the text the field shows for them.
 */
public class MultiF7Results implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MultiF7Result> list = new ArrayList<>();

    public void addMultiResultSet(MultiF7Result result) {
        list.add(result);
    }

    public List<MultiF7Result> getList() {
        return list;
    }

    /**
     * The shown text: the picked members' names (their numbers where a name is missing), joined with ','; empty
     * when nothing is picked.
     */
    public String getShowText() {
        StringJoiner text = new StringJoiner(",");
        for (MultiF7Result r : list) {
            text.add(r.getName() == null || r.getName().isEmpty() ? String.valueOf(r.getNumber()) : r.getName());
        }
        return text.toString();
    }
}
