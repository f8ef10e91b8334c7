/*
 * Tests IntrAdjustTask, which runs elimination generation for the reports listed in its parameters
 * and reports a result. It reuses the TRADE data, passes report 601 in serialised form, executes
 * the task, and reads back the task's custom data and the written entry rows.
 */
package kd.fi.bcm.business.innertrade.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.mergecontrol.MergeModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class IntrAdjustTaskTest {

    @Test
    void theTaskGeneratesTheEntriesOfEachReport() {
        MergeModel.seed(MergeModel.params() + "," + AdjustRecordServiceTest.TRADE);
        Map<String, Object> param = new HashMap<>();
        // Id lists are passed as byte-serialised ArrayLists, matching the form the task reads them
        // in.
        param.put("reportIds", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList(601L))));
        // An empty process list is still supplied.
        param.put("processIds", ObjectSerialUtil.toByteSerialized(new ArrayList<Long>()));
        param.put("isFormList", true);
        IntrAdjustTask task = new IntrAdjustTask();

        task.execute(RequestContext.get(), param);

        Map<?, ?> result = (Map<?, ?>) task.customData();
        assertEquals(Boolean.TRUE, result.get("data"));
        // The message names entity P1 and template IT01 "Inner trade", and says that one entry was
        // generated.
        assertEquals("P1  IT01 Inner trade 成功生成1条分录。\n", result.get("message").toString());
        // One generated entry accounts for four data rows here.
        assertEquals(4, Fixture.rows("bcm_rptadjustdata").size());
    }
}
