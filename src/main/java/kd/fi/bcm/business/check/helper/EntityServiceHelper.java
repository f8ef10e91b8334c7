package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Long numbers of organizations (segments joined by '!', root first).
 */
public class EntityServiceHelper {

    private EntityServiceHelper() {
    }

    /**
     * The long numbers of every ancestor, root first: "A!B!C" gives ["A", "A!B"].
     */
    public static List<String> getParentLongNumber(String longNumber) {
        List<String> result = new ArrayList<>(4);
        int i = longNumber.indexOf('!');
        while (i > 0) {
            result.add(longNumber.substring(0, i));
            i = longNumber.indexOf('!', i + 1);
        }
        return result;
    }

    /**
     * The long number one level up, naming the merge organization of a company: "A!B!C" gives "A!B"; a root gives
     * itself.
     */
    public static String getSecondLongNumber(String longNumber) {
        int i = longNumber.lastIndexOf('!');
        return i > 0 ? longNumber.substring(0, i) : longNumber;
    }
}
