/*
 * Runs the per-organization detail task on leaf org 13 and checks that it turns one ordinary-entry
 * paper template into exactly one saved adjustment. The seed adds a leaf process member RAdj to
 * the shared model and a template bound to that process. It assigns the template to the org, opens
 * the period for it and adds a code rule. The test then reads both the task's log and the stored
 * adjustment row.
 */
package kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

class DetailOrgTaskTest {

    /**
     * Row data of a template line, as JSON escaped twice so that it survives inside the
     * single-quoted seed text. The %d is filled with an account member id, and ChangeType is fixed
     * to member 91.
     */
    private static final String ROWDATA = "'rowdata': '{\\\"Account\\\": %d, \\\"ChangeType\\\": 91}'";

    @Test
    void generatesTheAdjustmentsOfTheCommonPapersOfALeafOrg() {
        // MODEL.replace puts the RAdj member (id 45) at the front of the process tree list. It
        // only works while MODEL contains that exact text; otherwise the member is silently
        // missing. The code rule has prefix CP-, three digits and next value 1, which is why the
        // number CP-001 is expected.
        Fixture.seed("{" + MODEL.replace("'bcm_processmembertree': [", "'bcm_processmembertree': [{'id': 45, 'number': 'RAdj', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}, ") + ","
                + "'bcm_papertemplate': [{'id': 801, 'model': 1, 'number': 'T01', 'name': 'tmpl1', 'process': 45, 'executeorder': 1,"
                + " 'adjsetting': [{'id': 811, 'bussnesstype': 'RADJ', 'balancetype': 2, 'journaltype': '1', 'multiplecurrency': '0'}],"
                + " 'comdimentry': [{'id': 821, 'seq': 1, 'dimension': 103, 'member': 32}, {'id': 823, 'seq': 2, 'dimension': 104, 'member': 45}],"
                + " 'spreaddimentry': [{'id': 831, 'seq': 1, 'dimension': 102}, {'id': 832, 'seq': 2, 'dimension': 108}],"
                + " 'adjentry': [{'id': 841, 'row': 1, 'dc': '1', 'value': 7, 'groupnum': 'A', " + String.format(ROWDATA, 22) + "}]}],"
                + "'t_bcm_adjusttmplassign': [{'fid': 851, 'fmodelid': 1, 'ftemplateid': 801, 'fentityid': 13, 'ftemplatetype': '1', 'frange': 10}],"
                + "'bcm_periodsetting': [{'id': 861, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 13, 'entrystatus': true}],"
                + "'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'CP-', 'fseqlength': 3, 'fnextseq': 1, 'fenable': '1'}]}");
        AdjRecordLog log = new AdjRecordLog();

        // The context carries model 1, scenario 51, year 61 and period 71, matching the period
        // setting row seeded for entity 13. Without that row the org would not match the seeded
        // setting.
        new DetailOrgTask(new AdjustOperationContext(1L, 51L, 61L, 71L),
                new AdjustBatchCreateParam(false, true, true, false, false, Collections.emptySet(), Collections.emptySet()),
                new OrgTreeNode(13L), log).excute();

        assertEquals(1, log.getSuccessCount(), log.getMessage());
        assertEquals("C1|组织执行情况如下：共生成1条来源于普通分录底稿的调整类分录。", log.getMessage());
        // The stored process is checked by its member number RAdj, not by the id 45 used in the
        // template.
        assertEquals("CP-001", Fixture.rows("t_bcm_rptadjust").get(0).get("fnumber"));
        assertEquals("RAdj", Fixture.rows("t_bcm_rptadjust").get(0).get("fprocess"));
    }
}
