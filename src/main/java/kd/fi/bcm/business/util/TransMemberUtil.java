package kd.fi.bcm.business.util;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;

/**
 * Turns the preset currency members into the actual currency of an organization: EC (本位币) is the
 * organization's own currency, PC (上级币种) the currency of its parent, and DC (默认币种) the currency its data
 * of the process is kept in: the parent's for an organization-relation process (whose data belongs to the pair
 * parent_child), else its own. Any other currency number is already actual and is returned as it is.
 */
public class TransMemberUtil {

    private TransMemberUtil() {
    }

    /**
     * Whether the process is one whose entity member is written as parent_child (an organization-relation
     * process), so that the entity number is not to be split.
     */
    public static boolean isSpecialEntity(String process) {
        return OrgRelaProcessMembPool.isRelaProcess(process);
    }

    /**
     * The organization whose currency applies (its number) and the actual currency number, for the model's
     * organization with the id, the process and the currency; the year and period the data is for are those of
     * the caller's scope (0 when none). p2 is null when the currency cannot be told, e.g. for PC of a top
     * organization or an organization that is not in the model.
     */
    public static Pair<String, String> transOrgAndCurbyOrgId(String modelNum, long orgId, String process, String currency,
                                                             long yearId, long periodId) {
        return getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberById(modelNum, orgId), MemberReader.findModelIdByNum(modelNum),
                process, currency);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String process, String currency,
                                                             long yearId, long periodId) {
        return getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberById(modelId, orgId), modelId, process, currency);
    }

    /**
     * As {@link #transOrgAndCurbyOrgId(String, long, String, String, long, long)}, for an organization member
     * already read.
     */
    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode orgNode, Long modelId, String process,
                                                                String currency) {
        boolean found = orgNode != null && orgNode != IDNumberTreeNode.NotFoundTreeNode;
        String orgNumber = found ? orgNode.getNumber() : null;
        if (currency == null) {
            return Pair.onePair(orgNumber, null);
        }
        String cur = currency.toUpperCase();
        boolean fromParent;
        if (CurrencyEnum.EC.getNumber().equals(cur)) {
            fromParent = false;
        } else if (CurrencyEnum.PC.getNumber().equals(cur)) {
            fromParent = true;
        } else if (CurrencyEnum.DC.getNumber().equals(cur)) {
            fromParent = OrgRelaProcessMembPool.isRelaProcess(process);
        } else {
            return Pair.onePair(orgNumber, currency);
        }
        if (!found) {
            return Pair.onePair(null, null);
        }
        IDNumberTreeNode owner = fromParent ? orgNode.getParent() : orgNode;
        if (owner == null || owner == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(orgNumber, null);
        }
        return Pair.onePair(owner.getNumber(), currencyOf(owner));
    }

    /** The member's currency; a shared position without one takes its base member's. */
    private static String currencyOf(IDNumberTreeNode org) {
        String cur = org.getCurrency();
        if ((cur == null || cur.isEmpty()) && org.getBaseTreeNode() != org) {
            cur = org.getBaseTreeNode().getCurrency();
        }
        return cur;
    }
}
