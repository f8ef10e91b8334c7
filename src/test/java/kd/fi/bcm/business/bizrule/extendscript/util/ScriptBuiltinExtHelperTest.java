/*
 * Tests the script helper for extension-model rows: summing a column, inserting rows one at a time
 * or in a batch, deleting by scope, copying rows to another audit trail, and copying one model
 * into another. An insert builds a SaveCommand that is written only by save or a copy. Each read
 * after a write clears the thread cache first, so the sum comes from the stored rows. Outlines
 * 801, 802 and 803 are built for the audit trails ATRule, ATTotal and EntityInput.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtData;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.Outline;

class ScriptBuiltinExtHelperTest {

    @Test
    void sumsAColumnOfTheRunsRowsAndCountsInsertedRows() {
        Fixture.seed(ExtData.data());
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        // A null scope sums every DM1 row visible to the run.
        assertEquals(0, new BigDecimal("100").compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", null)));
        // The column list is comma-separated and matched to the values by position, so A2 gets
        // amount 20.5 and remark new.
        ScriptBuiltinExtHelper.save(outline, ScriptBuiltinExtHelper.insertRow(outline, "DM1", null, "Account,AMT,RMK", new Object[]{"A2", 20.5, "new"}));
        ThreadCache.clear();
        assertEquals(0, new BigDecimal("120.5").compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", null)));
    }

    @Test
    void theScopesMembersOfAModelDimensionNarrowSumAndDelete() {
        Fixture.seed(ExtData.data());
        ThreadCache.clear();
        Outline outline = ExtData.outline(802L, "ATTotal");
        XDMScopeInfo a2 = new XDMScopeInfo("DM1");
        // Narrows DM1 to account A2, which sums to 50 under ATTotal.
        a2.addFilter("Account", List.of("A2"));
        assertEquals(0, new BigDecimal("50").compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", a2)));
        ScriptBuiltinExtHelper.delRows(ExtData.outline(803L, "EntityInput"), "DM1", a2);
        assertEquals(List.of(1001L, 1002L, 1003L, 1004L), Fixture.rows("t_bcm_extenddata").stream().map(r -> ((Number) r.get("fid")).longValue()).sorted().toList());
        a2.addFilter("Stage", List.of("S1"));
        // With a Stage filter added to the scope, the sum throws.
        assertThrows(BizRuleException.class, () -> ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", a2));
    }

    @Test
    void readsRowsByAConditionInsertsRowsInABatchAndCopiesRowsToAnotherAuditTrail() {
        Fixture.seed(ExtData.data());
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        // The condition's first element lists the columns, and each further element gives one set
        // of values. Only one stored row matches.
        ExtendResultSet set = (ExtendResultSet) ScriptBuiltinExtHelper.getXDMSet(new Object[]{"DM1", ScriptBuiltinExtHelper.when(outline, new Object[]{"Account,AMT", "A1,100", "A2,1"})}, 2, outline).getTarget();
        assertEquals(1, set.getRows().length);
        ScriptBuiltinExtHelper.delRows(outline, "DM1", null);
        // Rows are separated by $ and fields by |, so two rows, A1 5 and A2 6, are inserted and
        // sum to 11.
        ScriptBuiltinExtHelper.batchInsertRows(outline, "DM1", 70L, 60L, "Account|AMT", new Object[]{"A1|5$A2|6"}, 2);
        assertEquals(0, new BigDecimal("11").compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", null)));
        // Copying to ATRule replaces that trail's rows with the command's single row, so its sum
        // becomes 7.
        ScriptBuiltinExtHelper.copy(outline, "DM1", "ATRule", "", ScriptBuiltinExtHelper.insertRow(outline, "DM1", null, "Account,AMT", new Object[]{"A1", 7}));
        assertEquals(0, new BigDecimal("7").compareTo(ScriptBuiltinExtHelper.getColSum(ExtData.outline(801L, "ATRule"), "AMT", "DM1", null)));
        // Inserting A1 5 again duplicates a stored row and throws.
        assertThrows(BizRuleException.class, () -> ScriptBuiltinExtHelper.batchInsertRows(outline, "DM1", 70L, 60L, "Account|AMT", new Object[]{"A1|5"}, 2));
    }

    @Test
    void copiesTheRowsOfAModelIntoAnotherModelReplacingItsRows() {
        Fixture.seed(ExtData.data());
        seedSecondModel();
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        // Copies DM1's rows into DM2, replacing what DM2 held.
        ScriptBuiltinExtHelper.xCopy(outline, new Object[]{"DM1", "DM2"});
        assertEquals(0, new BigDecimal("100").compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM2", null)));
        assertEquals(4, Fixture.rows("t_bcm_extenddata").size());
    }

    @Test
    void aCopyWithARowFailingTheSaveKeepsTheRowsItWouldReplace() {
        Fixture.seed(ExtData.data());
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        SaveCommand cmd = ScriptBuiltinExtHelper.insertRow(outline, "DM1", null, "Account,AMT", new Object[]{"A1", 7});
        // Appends a second row, account A9, to the same command, and that row fails when the
        // command is saved.
        ScriptBuiltinExtHelper.insertRow(outline, "DM1", cmd, "Account,AMT", new Object[]{"A9", 8});
        assertThrows(BizRuleException.class, () -> ScriptBuiltinExtHelper.copy(outline, "DM1", "ATRule", "", cmd));
        ThreadCache.clear();
        // The failed copy changed nothing, so ATRule still sums to 50.
        assertEquals(0, new BigDecimal("50").compareTo(ScriptBuiltinExtHelper.getColSum(ExtData.outline(801L, "ATRule"), "AMT", "DM1", null)));
    }

    @Test
    void copyingAModelWithoutRowsInTheRunsContextClearsTheOtherModelsRows() {
        Fixture.seed(ExtData.data());
        seedSecondModel();
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        // Clearing DM1 first leaves nothing to copy, and the copy still empties DM2, so its sum is
        // zero.
        ScriptBuiltinExtHelper.delRows(outline, "DM1", null);
        ScriptBuiltinExtHelper.xCopy(outline, new Object[]{"DM1", "DM2"});
        ThreadCache.clear();
        assertEquals(0, BigDecimal.ZERO.compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM2", null)));
    }

    @Test
    void aRowDuplicatingAStoredRowIsNotSaved() {
        Fixture.seed(ExtData.data());
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        SaveCommand cmd = ScriptBuiltinExtHelper.insertRow(outline, "DM1", null, "Account,AMT", new Object[]{"A1", 1});
        // The command's only row matches a stored A1 row, so save throws and the table keeps its
        // four rows.
        assertThrows(BizRuleException.class, () -> ScriptBuiltinExtHelper.save(outline, cmd));
        assertEquals(4, Fixture.rows("t_bcm_extenddata").size());
    }

    /** Extension model DM2 of the same group, with field AMT and kept by Account. */
    private static void seedSecondModel() {
        // Model DM2 (71) joins group 60 of model 1. Its single field row and single dimension row
        // reuse field 81 and dimension 12 from the seeded data.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_extendsmodel (fid, fnumber, fmodelid, fextendsgroupid) VALUES (71, 'DM2', 1, 60)");
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_extmodelfield (fid, fextmodelid, fextfield, fseq) VALUES (93, 71, 81, 1)");
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_extendsmodel_dim (fentryid, fid, fdimensionid) VALUES (94, 71, 12)");
    }
}
