/*
 * Checks summed views of extended data from two sides. Queries under the parent audit trail
 * ATTotal return per-account totals without an id column, while a leaf audit trail returns raw
 * rows with ids. BizStatusServer reports ExtBizControl for the views that get summed. amounts(...)
 * runs a query and controlled(...) runs a status query; both read the ExtData seed.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

class ExtDataSumViewTest {

    /** ExtData with a third row: A1 30 by rule, beside A1 100 entered and A2 50 by rule. */
    private static final String ROW = "{'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fentity':'C1','forg':'C1','fscene':'MRpt',"
            + "'fyear':'FY2024','fperiod':'M_M01','fcurrency':'CNY','fprocess':'IRpt','faudittrail':'ATRule','fid':1005,'faccount':'A1',"
            + "'fnumext1':30,'fsid':'1005'},";

    // The view of the audit-trail total is under extended-data business control, so its rows come summed
    @Test
    void aParentAuditTrailViewGivesTotalsAndALeafViewItsRows() {
        // ROW ends with a comma so it can be put first inside the existing array.
        Fixture.seed(ExtData.data().replace("'t_bcm_extenddata':[", "'t_bcm_extenddata':[" + ROW));

        // A1 = 100 (row 1001) + 30 (row 1005) = 130, and A2 = 50 from row 1002.
        assertEquals(List.of("A1=130", "A2=50"), amounts("ATTotal"));
        // Under EntityInput only row 1001 qualifies, and its raw row carries id 1001.
        assertEquals(List.of("1001:A1=100"), amounts("EntityInput"));
    }

    // ExtBizControl: a parent org of a group that takes part in merging, or a parent process or audit trail, is controlled
    @Test
    void sumViewsAreReportedAsControlled() {
        Fixture.seed(ExtData.data());

        // Keys read "process|audittrail"; for org G1_C1 only the ATTotal cross is controlled.
        assertEquals("[IRpt|ATTotal]", controlled("G1_C1", false).toString());
        // For Entity_G1, setting groupInMerge to true also puts the leaf EntityInput cross under
        // control; with false, only ATTotal is controlled.
        assertEquals("[IRpt|ATTotal, IRpt|EntityInput]", controlled("Entity_G1", true).toString());
        assertEquals("[IRpt|ATTotal]", controlled("Entity_G1", false).toString());
    }

    private static List<String> amounts(String auditTrail) {
        EdQueryComInfo info = new EdQueryComInfo("SM1", "G", "DM1");
        info.setExtselects(new String[]{"AMT"});
        info.setDimselects(new String[]{"Account"});
        info.setDimFilter(Map.of("Entity", new String[]{"C1"}, "Scenario", new String[]{"MRpt"}, "Year", new String[]{"FY2024"},
                "Period", new String[]{"M_M01"}, "Currency", new String[]{"CNY"}, "Process", new String[]{"IRpt"}, "AuditTrail", new String[]{auditTrail}));
        List<String> rows = new ArrayList<>();
        try (DataSet ds = new ExtDataQueryService().queryNewDataSet(info)) {
            // An "id" column is present only in raw rows, so its presence decides whether a row is
            // prefixed with its id.
            boolean raw = ds.getRowMeta().indexOf("id") >= 0;
            ds.forEach(r -> rows.add((raw ? r.getLong("id") + ":" : "") + r.getString("account") + "=" + r.getBigDecimal("numext1").intValue()));
        }
        return rows;
    }

    /**
     * Fixes org and CNY, crosses Process and AuditTrail over two member pairs, and asks only for
     * the ExtBizControl status.
     */
    private static List<String> controlled(String org, boolean groupInMerge) {
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo("M1");
        comm.addFixDimension("Entity", org);
        comm.addFixDimension("Currency", "CNY");
        comm.setCrossDimensions(Arrays.asList("Process", "AuditTrail"));
        comm.addCrossMembers(Arrays.asList("IRpt", "EntityInput"));
        comm.addCrossMembers(Arrays.asList("IRpt", "ATTotal"));
        comm.setBizStatusQueryTypes(List.of(StatusCodeEnum.ExtBizControl.getCode()));
        comm.setBizGroupInMerge(groupInMerge);
        List<String> keys = new ArrayList<>(BizStatusServer.queryStatus(new BizStatusContext(comm)).keySet());
        // Sorting with a null comparator uses natural String order, so the result does not depend
        // on the order of the returned map.
        keys.sort(null);
        return keys;
    }
}
