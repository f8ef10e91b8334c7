/*
 * Runs two validator executors over seeded adjustment entries and checks that each one reports its
 * failures and removes the failing entries from the data it was handed. The first pass checks the
 * linkage to source entries on the loaded heads. Only the heads it passes are reloaded with their
 * rows and fed to the dimension-member check, so the second executor works on the first one's
 * outcome. Both executors share one operation context.
 */
package kd.fi.bcm.business.adjust.validator;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.HEAD;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.ROW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator.AdjustCheckDimMemDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckRelativeDataValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

class AdjustValidatorExecuteTest {

    /**
     * Extends the shared model by text replacement: account A100 gains a dimension-value entry for
     * dimension 103 member 33, and a USD currency member 33 is placed before CNY. String.replace
     * does nothing when the searched text is absent, so any change to the shared model's wording
     * silently drops these additions. ADJ2 is linked to ADJ1, and ADJ1 and ADJ3 each carry one
     * row.
     */
    private static final String DATA = "{" + MODEL.replace("'number': 'A100', 'model': 1,", "'number': 'A100', 'model': 1, 'dimvalentry': [{'id': 24, 'dimension': 103, 'member': 33}],")
            .replace("{'id': 32, 'number': 'CNY'", "{'id': 33, 'number': 'USD', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}, {'id': 32, 'number': 'CNY'") + ","
            + "'bcm_rptadjust': [{'id': 1001, " + HEAD + ", 'number': 'ADJ1', 'status': '2', 'entity': 13, 'sourcetype': '1'},"
            + " {'id': 1002, " + HEAD + ", 'number': 'ADJ2', 'status': '2', 'entity': 13, 'sourcetype': '2', 'linkagelinksource': 1001},"
            + " {'id': 1003, " + HEAD + ", 'number': 'ADJ3', 'status': '2', 'entity': 13, 'sourcetype': '1'}],"
            + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 1, 'summoney': 1, 'dseq': '1'},"
            + " {'id': 2002, 'adjust': 1003, " + ROW + ", 'entity': 13, 'account': 23, 'debit': 1, 'summoney': 1, 'dseq': '1'}]}";

    /**
     * Flattens every error of the result to its message text, so the whole list can be compared in
     * one assertion.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void validatorsTakeTheFailingEntriesOutOfTheData() {
        Fixture.seed(DATA);
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 51L, 61L, 71L);

        // Wrapped in an ArrayList because the executor removes rejected heads from this list, and
        // the fixed-size list from Arrays.asList would throw on removal.
        List<DynamicObject> heads = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjust", new AdjustOperQueryParam().getAdjustFieldStr(),
                new QFilter("id", "in", Arrays.asList(1001L, 1002L, 1003L)).toArray(), "id")));
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> relative = new AdjustValidatorExecute<>(ctx);
        relative.addValidator(new AdjustCheckRelativeDataValidator());
        OperationResult result = relative.excute(Pair.onePair(heads, new HashMap<>()));

        // ADJ2 is the only head rejected, so the other two ids remain in load order.
        assertEquals(Arrays.asList(1001L, 1003L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("ADJ2 : 当前联动分录所属源分录未审核，无法执行操作。"), messages(result));

        AdjustOperQueryParam param = new AdjustOperQueryParam();
        // Loads only the survivors of the first pass, as heads plus their rows keyed by head id.
        Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>> models = AdjustQueryServiceHelper.loadAdjustDataFromDB(Arrays.asList(1001L, 1003L), param);
        AdjustValidatorExecute<Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>>> dims = new AdjustValidatorExecute<>(ctx);
        dims.addValidator(new AdjustCheckDimMemDynaModelValidator());
        OperationResult dimResult = dims.excute(models);

        assertEquals(Arrays.asList("分组号1序号1：[Currency]下的维度成员不符合科目有效性设置，请检查。"), messages(dimResult));
        // The head list inside the pair is changed in place: ADJ1, whose row on account 22 failed
        // the currency check, is gone, and only 1003 is left.
        assertEquals(Arrays.asList(1003L), models.p1.stream().map(m -> m.getLong("id")).collect(Collectors.toList()));
    }
}
