package kd.fi.bcm.business.convert.convertor;

/**
 * Organization-path checks of the conversion data: paths are member long numbers such as
 * {@code "Entity!G!A!B"}, the root first and segments separated by {@code "!"}.
 */
public class CheckingDataHandler {

    private static final String SEPARATOR = "!";

    private CheckingDataHandler() {
    }

    /**
     * The long number of the nearest member above both organizations: for {@code "Entity!G!A!B"} and
     * {@code "Entity!G!C"} it is {@code "Entity!G"}, and for {@code "Entity!G!A"} and
     * {@code "Entity!G!A!B"} it is {@code "Entity!G"} too, since neither organization counts as its
     * own parent. Empty when they have no parent in common or a path is empty.
     */
    public static String getTheSameParentLongNum(String longNum1, String longNum2) {
        if (longNum1 == null || longNum1.isEmpty() || longNum2 == null || longNum2.isEmpty()) {
            return "";
        }
        String[] path1 = longNum1.split(SEPARATOR);
        String[] path2 = longNum2.split(SEPARATOR);
        // the last segment of each path is the organization itself, so only its parents are compared
        int max = Math.min(path1.length, path2.length) - 1;
        StringBuilder common = new StringBuilder();
        for (int i = 0; i < max && path1[i].equals(path2[i]); i++) {
            if (i > 0) {
                common.append(SEPARATOR);
            }
            common.append(path1[i]);
        }
        return common.toString();
    }
}
