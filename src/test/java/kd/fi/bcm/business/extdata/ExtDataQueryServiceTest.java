/*
 * Checks ExtDataQueryService.queryNewDataSet on the ExtData seed. Every query names show number
 * SM1, group G and data model DM1, selects field AMT by Account, and fixes one member per
 * dimension. The tests cover three things: a total view that filters out other periods and models,
 * a leaf query followed by a total query on the same thread, and the rewrite of a stale stored
 * member order of Account.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendSortInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

class ExtDataQueryServiceTest {

    @Test
    void readsTheRowsOfTheDataModelUnderTheAuditTrailTotal() {
        Fixture.seed(ExtData.data());
        EdQueryComInfo info = new EdQueryComInfo("SM1", "G", "DM1");
        // AMT is selected by field number but read back as numext1, its mapped column; the Account
        // dimension comes back as "account".
        info.setExtselects(new String[]{"AMT"});
        info.setDimselects(new String[]{"Account"});
        info.setDimFilter(Map.of("Entity", new String[]{"C1"}, "Scenario", new String[]{"MRpt"}, "Year", new String[]{"FY2024"},
                "Period", new String[]{"M_M01"}, "Currency", new String[]{"CNY"}, "Process", new String[]{"IRpt"}, "AuditTrail", new String[]{"ATTotal"}));
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet after the rows are copied out.
        try (DataSet ds = new ExtDataQueryService().queryNewDataSet(info)) {
            ds.forEach(r -> rows.add(r.getString("account") + "=" + r.getBigDecimal("numext1").intValue()));
        }
        // A1=100 comes from row 1001 and A2=50 from row 1002; rows 1003 (M_M02) and 1004 (DM2) are
        // excluded, and A1 comes before A2.
        assertEquals(List.of("A1=100", "A2=50"), rows);
    }

    @Test
    void anEditableQueryDoesNotKeepALaterTotalQueryInTheSameThreadFromSumming() {
        // A second A1 row under another audit trail, so the ATTotal view sums A1 to 130.
        Fixture.seed(ExtData.data().replace("'t_bcm_extenddata':[", "'t_bcm_extenddata':[{'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fentity':'C1','forg':'C1','fscene':'MRpt','fyear':'FY2024','fperiod':'M_M01','fcurrency':'CNY','fprocess':'IRpt','faudittrail':'ATRule','fid':1005,'faccount':'A1','fnumext1':30,'ftextext1':'c','fsid':'1005'},"));
        // The order matters: the leaf query runs first and returns only row 1001, and the ATTotal
        // query after it must still sum 100 + 30 = 130 for A1.
        assertEquals(List.of("A1=100"), query("EntityInput"));
        assertEquals(List.of("A1=130", "A2=50"), query("ATTotal"));
    }

    @Test
    void aStoredMemberOrderThatLostAMemberAndGainedAnotherIsStoredAgain() {
        // The stored order of Account holds A2 and a removed member A9 but not A1: as many rows as members.
        Fixture.seed(ExtData.data().replace("'bcm_dimension_ext':", "'t_bcm_memberorder':[{'fid':1,'fmodelid':1,'fdimid':12,'fmemberid':200,'fnumber':'Account','fdseq':1},"
                + "{'fid':2,'fmodelid':1,'fdimid':12,'fmemberid':202,'fnumber':'A2','fdseq':2},{'fid':3,'fmodelid':1,'fdimid':12,'fmemberid':209,'fnumber':'A9','fdseq':3}],'bcm_dimension_ext':"));
        EdQueryComInfo info = new EdQueryComInfo("SM1", "G", "DM1");
        info.setExtselects(new String[]{"AMT"});
        info.setDimselects(new String[]{"Account"});
        info.setDimFilter(Map.of("Entity", new String[]{"C1"}, "Scenario", new String[]{"MRpt"}, "Year", new String[]{"FY2024"},
                "Period", new String[]{"M_M01"}, "Currency", new String[]{"CNY"}, "Process", new String[]{"IRpt"}, "AuditTrail", new String[]{"ATTotal"}));
        ExtendSortInfo sort = new ExtendSortInfo();
        // Sorting by Account member order (SortType.MEMB) is what makes the query read and check
        // the stored order.
        sort.getSortInfos().add(new SortInfo("Account", SortInfo.SortType.MEMB, 1));
        info.setSortInfo(sort);
        // The data set is closed right away; only its side effect on t_bcm_memberorder is checked.
        new ExtDataQueryService().queryNewDataSet(info).close();
        List<String> stored = new ArrayList<>();
        Fixture.rows("t_bcm_memberorder").forEach(r -> stored.add(r.get("fnumber") + "=" + r.get("fdseq")));
        // A9 is dropped, A1 is added, and the sequences are renumbered to follow the tree: Account
        // 1, A1 2, A2 3.
        assertEquals(List.of("Account=1", "A1=2", "A2=3"), stored);
    }

    /**
     * Builds the same query as the first test, with the audit trail as the only parameter, and
     * returns "account=amount" strings in row order.
     */
    private static List<String> query(String auditTrail) {
        EdQueryComInfo info = new EdQueryComInfo("SM1", "G", "DM1");
        info.setExtselects(new String[]{"AMT"});
        info.setDimselects(new String[]{"Account"});
        info.setDimFilter(Map.of("Entity", new String[]{"C1"}, "Scenario", new String[]{"MRpt"}, "Year", new String[]{"FY2024"},
                "Period", new String[]{"M_M01"}, "Currency", new String[]{"CNY"}, "Process", new String[]{"IRpt"}, "AuditTrail", new String[]{auditTrail}));
        List<String> rows = new ArrayList<>();
        try (DataSet ds = new ExtDataQueryService().queryNewDataSet(info)) {
            ds.forEach(r -> rows.add(r.getString("account") + "=" + r.getBigDecimal("numext1").intValue()));
        }
        return rows;
    }
}
