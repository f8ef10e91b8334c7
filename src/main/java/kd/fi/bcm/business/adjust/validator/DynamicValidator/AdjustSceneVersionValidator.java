package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;

/**
 * In a quote scene only organizations that opened their version for the year and period may have
 * entries: a head of a merge-related process is checked on its organization, any other head on
 * the organizations of its rows ({@link AdjustOperationHelper#validateSceneVersion}).
 */
public class AdjustSceneVersionValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        List<IDynamicObjectModel> rows = adjustDataList.stream().map(row -> new LoadDynamicModel(getValidatorKey(), row))
                .collect(Collectors.toList());
        Pair<Boolean, String> result = AdjustOperationHelper.validateSceneVersion(getCtx(), new LoadDynamicModel(getValidatorKey(), adjust), rows);
        if (!result.p1) {
            addErrorMessage(adjust, result.p2);
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustSceneVersionValidator";
    }

    /** The message for an organization without a version in the year and period. */
    public static String packErrorMsg(String orgNum, String yearNum, String periodNum) {
        return String.format(ResManager.loadKDString("组织%1$s在%2$s年%3$s期未开启组织版本化，不能操作。", "AdjustSceneVersionValidator_0",
                "fi-bcm-business", new Object[0]), orgNum, yearNum, periodNum);
    }

    /** The message for organizations without a version in the year and period, numbers joined by ','. */
    public static String packErrorMsg(Collection<String> orgNums, String yearNum, String periodNum) {
        return packErrorMsg(orgNums.stream().sorted().collect(Collectors.joining(",")), yearNum, periodNum);
    }
}
