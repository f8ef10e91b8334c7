/*
 * Checks that a share entry stays inside its target org. The head's belongorg is looked up in the
 * model's Entity tree. The head is rejected if that org is not found or if the head has no rows.
 * Otherwise each row's entity must be the target itself or a descendant, and every row that fails
 * gets its own message.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.DynUtils;

/**
 * A share made for a target org holds rows and only rows of that org or of orgs below it.
 */
public class AdjustCommonShareTarCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        IDNumberTreeNode tarOrg = BcmThreadCache.findNodeById(getModelNum(), "Entity", DynUtils.getBaseId(getValidatorKey(), adjust, "belongorg"));
        if (tarOrg == IDNumberTreeNode.NotFoundTreeNode) {
            addErrorMessage(adjust, ResManager.loadKDString("共享目标组织不存在。", "AdjustCommonShareTarCheckValidator_0", "fi-bcm-business", new Object[0]));
            return;
        }
        // A share without rows is refused, not passed.
        if (adjustDataList.isEmpty()) {
            addErrorMessage(adjust, ResManager.loadKDString("共享分录没有分录行。", "AdjustCommonShareTarCheckValidator_1", "fi-bcm-business", new Object[0]));
            return;
        }
        for (DynamicObject row : adjustDataList) {
            IDNumberTreeNode org = BcmThreadCache.findNodeById(getModelNum(), "Entity", DynUtils.getBaseId(getValidatorKey(), row, "entity"));
            // A descendant is recognised by its long number starting with the target's long number
            // plus "!". With target "A!B", a row in "A!B!C" passes but "A!BC" fails, so an org
            // whose number merely begins the same way is not taken as a child.
            if (org == IDNumberTreeNode.NotFoundTreeNode || !(org.getId().equals(tarOrg.getId())
                    || String.valueOf(org.getLongNumber()).startsWith(tarOrg.getLongNumber() + "!"))) {
                addRowErrorMsg(row, String.format(ResManager.loadKDString("分录行的组织%1$s不在共享目标组织%2$s下。", "AdjustCommonShareTarCheckValidator_2", "fi-bcm-business", new Object[0]),
                        org.getNumber(), tarOrg.getNumber()));
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCommonShareTarCheckValidator";
    }
}
