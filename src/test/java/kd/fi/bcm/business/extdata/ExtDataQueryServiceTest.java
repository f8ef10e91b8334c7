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
}
