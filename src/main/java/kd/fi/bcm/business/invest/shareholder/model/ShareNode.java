package kd.fi.bcm.business.invest.shareholder.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A unit in the shareholding graph of a holding calculation: its member id and number, whether it is outside the
 * group (out), and the units it invests in.
 */
public class ShareNode {

    private final long id;
    private final String number;
    private boolean out;
    private final Set<ShareNode> investees = new LinkedHashSet<>();

    public ShareNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public void addInvestee(ShareNode investee) {
        investees.add(investee);
    }

    @Override
    public String toString() {
        return number + "(" + id + (out ? ", out" : "") + ") -> " + investees.size();
    }
}
