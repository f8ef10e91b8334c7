package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

class ExtDataQueryServiceTest {

    @Test
    void readsTheRowsOfTheDataModelUnderTheAuditTrailTotal() {
        Fixture.seed(ExtData.data());
        EdQueryComInfo info = new EdQueryComInfo("SM1", "G", "DM1");
        info.setExtselects(new String[]{"AMT"});
        info.setDimselects(new String[]{"Account"});
        info.setDimFilter(Map.of("Entity", new String[]{"C1"}, "Scenario", new String[]{"MRpt"}, "Year", new String[]{"FY2024"},
                "Period", new String[]{"M_M01"}, "Currency", new String[]{"CNY"}, "Process", new String[]{"IRpt"}, "AuditTrail", new String[]{"ATTotal"}));
        List<String> rows = new ArrayList<>();
        try (DataSet ds = new ExtDataQueryService().queryNewDataSet(info)) {
            ds.forEach(r -> rows.add(r.getString("account") + "=" + r.getBigDecimal("numext1").intValue()));
        }
        assertEquals(List.of("A1=100", "A2=50"), rows);
    }

    @Test
    void anEditableQueryDoesNotKeepALaterTotalQueryInTheSameThreadFromSumming() {
        // A second A1 row under another audit trail, so the ATTotal view sums A1 to 130.
        Fixture.seed(ExtData.data().replace("'t_bcm_extenddata':[", "'t_bcm_extenddata':[{'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fentity':'C1','forg':'C1','fscene':'MRpt','fyear':'FY2024','fperiod':'M_M01','fcurrency':'CNY','fprocess':'IRpt','faudittrail':'ATRule','fid':1005,'faccount':'A1','fnumext1':30,'ftextext1':'c','fsid':'1005'},"));
        assertEquals(List.of("A1=100"), query("EntityInput"));
        assertEquals(List.of("A1=130", "A2=50"), query("ATTotal"));
    }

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
