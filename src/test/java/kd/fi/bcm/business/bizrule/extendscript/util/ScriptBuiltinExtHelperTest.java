package kd.fi.bcm.business.bizrule.extendscript.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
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
        assertEquals(0, new BigDecimal("100").compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", null)));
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
        a2.addFilter("Account", List.of("A2"));
        assertEquals(0, new BigDecimal("50").compareTo(ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", a2)));
        ScriptBuiltinExtHelper.delRows(ExtData.outline(803L, "EntityInput"), "DM1", a2);
        assertEquals(List.of(1001L, 1002L, 1003L, 1004L), Fixture.rows("t_bcm_extenddata").stream().map(r -> ((Number) r.get("fid")).longValue()).sorted().toList());
        a2.addFilter("Stage", List.of("S1"));
        assertThrows(BizRuleException.class, () -> ScriptBuiltinExtHelper.getColSum(outline, "AMT", "DM1", a2));
    }

    @Test
    void aRowDuplicatingAStoredRowIsNotSaved() {
        Fixture.seed(ExtData.data());
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        SaveCommand cmd = ScriptBuiltinExtHelper.insertRow(outline, "DM1", null, "Account,AMT", new Object[]{"A1", 1});
        assertThrows(BizRuleException.class, () -> ScriptBuiltinExtHelper.save(outline, cmd));
        assertEquals(4, Fixture.rows("t_bcm_extenddata").size());
    }
}
