package kd.fi.bcm.business.check.helper;

import java.util.Optional;

import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;

/**
 * Helpers of the check records.
 */
public class CheckRecordHelper {

    private CheckRecordHelper() {
    }

    /**
     * The member a template line fixes for a dimension: when the line sets exactly one member of that sign and the
     * member stands in the model, its id; otherwise the value given. The internal-company dimension is the sign
     * "company".
     */
    public static Long getMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long original) {
        String s = PresetConstant.INTERNALCOMPANY_DIM.equals(sign) ? "company" : sign;
        Optional<CheckTmpl.EntryDetailWithSign> opt = tmplEntry.getDims().stream().filter(d -> s.equals(d.getSign())).findFirst();
        if (opt.isPresent() && opt.get().getNumberSet().size() == 1) {
            Pair<Boolean, Long> pair = opt.get().getNumberIdMap().get(opt.get().getNumberSet().iterator().next());
            if (pair != null && pair.p1) {
                return pair.p2;
            }
        }
        return original;
    }
}
