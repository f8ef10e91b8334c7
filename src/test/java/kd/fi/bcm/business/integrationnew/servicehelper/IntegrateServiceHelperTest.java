/*
 * Checks that IntegrateServiceHelper.doCollect runs each scheme assigned to entity E1 and writes
 * the mapped amounts as cells. SCHEME holds row templates with '#' placeholders. data() expands
 * each template into scheme 401 and scheme 402, with their base entries, mappings and assignment
 * to entity 12, then adds members and two middle-library rows. cells() reads the money cells back
 * as a sorted map from member string to amount. The test also checks one execution record per
 * scheme, and that a second call with "2" in the last argument returns false.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class IntegrateServiceHelperTest {

    /** Rows of scheme SC# (40#, middle library to NG, source system 40#): C01 to E1, 2024 to FY2024, every period, RMB to EC, #001 to A#. */
    private static final String[] SCHEME = {"{'id':40#,'number':'SC#','name':'Scheme #','model':1,'issrc':301,'istarg':302,'status':'1','isscheme':40#,'effectivedate':'2020-01-01 00:00:00'}",
        "{'id':2#1,'number':'entity','scheme':40#,'entitynumber':'bd_company'},{'id':2#2,'number':'fy','scheme':40#},{'id':2#3,'number':'period','scheme':40#},"
            + "{'id':2#4,'number':'currency','scheme':40#},{'id':2#5,'number':'account','scheme':40#}",
        "{'id':5#0,'scheme':40#,'mappedtype':'2','isdimmaptargentry':[{'tagdimension':106,'isdimmaptargdefval':[{'tagmemb':40,'targetmemnum':'Actual'}]}]},"
            + "{'id':5#1,'scheme':40#,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':2#1}],'isdimmaptargentry':[{'tagdimension':101}]},"
            + "{'id':5#2,'scheme':40#,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':2#2}],'isdimmaptargentry':[{'tagdimension':104}]},"
            + "{'id':5#3,'scheme':40#,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':2#3}],'isdimmaptargentry':[{'tagdimension':103}]},"
            + "{'id':5#4,'scheme':40#,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':2#4}],'isdimmaptargentry':[{'tagdimension':105}]},"
            + "{'id':5#5,'scheme':40#,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':2#5}],'isdimmaptargentry':[{'tagdimension':102}]}",
        "{'id':6#1,'schemeid':40#,'dimmapid':5#1,'srcmembnumber':'C01','targmembid':12,'targmembnumber':'E1','issinglemapentry':[{'srcdim':2#1,'srcmemnumber':'C01'}]},"
            + "{'id':6#2,'schemeid':40#,'dimmapid':5#2,'srcmembnumber':'2024','targmembnumber':'FY2024','issinglemapentry':[{'srcdim':2#2,'srcmemnumber':'2024'}]},"
            + "{'id':6#3,'schemeid':40#,'dimmapid':5#3,'srcmembnumber':'*','targmembnumber':'*','issinglemapentry':[{'srcdim':2#3,'srcmemnumber':'*'}]},"
            + "{'id':6#4,'schemeid':40#,'dimmapid':5#4,'srcmembnumber':'RMB','targmembnumber':'EC','issinglemapentry':[{'srcdim':2#4,'srcmemnumber':'RMB'}]},"
            + "{'id':6#5,'schemeid':40#,'dimmapid':5#5,'srcmembnumber':'#001','targmembnumber':'A#','issinglemapentry':[{'srcdim':2#5,'srcmemnumber':'#001'}]}",
        "{'id':84#,'model':1,'scheme':40#,'entity':12,'range':10,'applytype':'1'}"};

    /**
     * ENTITIES and SCHEME align by index: each entity name receives the rows built from the
     * template at the same position.
     */
    private static final String[] ENTITIES = {"bcm_isscheme", "bcm_isbaseentlist", "bcm_isdimmap", "bcm_issinglemap", "bcm_isschemeassignentity"};

    /** Schemes SC1 and SC2 assigned to E1, with a middle-library row of each source system. */
    private static String data() {
        StringBuilder sb = new StringBuilder("{'bcm_model':[{'id':1,'number':'M1','shownumber':'M1'}],'bcm_dimension':[");
        // Entries are 'Name:tree suffix'. Dimension ids are 101 + index, giving Entity 101,
        // Account 102, Period 103, Year 104, Currency 105 and Scenario 106, the ids the SCHEME
        // mappings target.
        String[] dims = {"Entity:entitymembertree", "Account:accountmembertree", "Period:periodmembertree", "Year:fymembertree",
            "Currency:currencymembertree", "Scenario:scenemembertree"};
        for (int i = 0; i < dims.length; i++) {
            String[] d = dims[i].split(":");
            // A comma precedes every entry except the first.
            sb.append(i == 0 ? "" : ",").append("{'id':").append(101 + i).append(",'number':'").append(d[0]).append("','model':1,'membermodel':'bcm_")
                    .append(d[1]).append("','issysdimension':true}");
        }
        sb.append("],'bcm_isproduct':[{'id':301,'number':'MIDLIB'},{'id':302,'number':'NG'}]");
        for (int i = 0; i < ENTITIES.length; i++) {
            // Each template is expanded twice, replacing every '#': '2#1' gives 211 and 221,
            // '#001' gives 1001 and 2001, and 'A#' gives A1 and A2. The two schemes therefore
            // differ in ids and in the account they map.
            sb.append(",'").append(ENTITIES[i]).append("':[").append(SCHEME[i].replace("#", "1")).append(",").append(SCHEME[i].replace("#", "2")).append("]");
        }
        // Each middle-library row has an ssid equal to one scheme id: 901 (account 1001, amount
        // 100) and 902 (account 2001, amount 30). t_bcm_sceneperiod links Actual (40) to period
        // M01 (60).
        return sb.append(",'bcm_entitymembertree':[{'id':11,'number':'Entity','model':1,'dimension':101},{'id':12,'number':'E1','model':1,'dimension':101,'parent':11}],"
                + "'bcm_accountmembertree':[{'id':20,'number':'Account','model':1,'dimension':102},{'id':21,'number':'A1','model':1,'dimension':102,'parent':20,'isleaf':true},"
                + "{'id':22,'number':'A2','model':1,'dimension':102,'parent':20,'isleaf':true}],'bcm_fymembertree':[{'id':50,'number':'FY2024','model':1}],"
                + "'bcm_periodmembertree':[{'id':60,'number':'M01','model':1,'dimension':103,'effdate':'01月01日','expdate':'01月31日'}],"
                + "'bcm_currencymembertree':[{'id':32,'number':'EC','model':1}],'bcm_scenemembertree':[{'id':40,'number':'Actual','model':1}],"
                + "'t_bcm_sceneperiod':[{'fpkid':1,'fid':40,'fbasedataid':60}],"
                + "'bcm_dsmddata':[{'id':901,'ssid':401,'amount':100,'entity':'C01','fy':'2024','period':'M01','currency':'RMB','account':'1001'},"
                + "{'id':902,'ssid':402,'amount':30,'entity':'C01','fy':'2024','period':'M01','currency':'RMB','account':'2001'}]}").toString();
    }

    /** The members of each money cell with its value. */
    private static Map<Object, String> cells() {
        // The TreeMap orders cells by member string, while equality with the expected map compares
        // entries regardless of order. Values pass through stripTrailingZeros and toPlainString,
        // so 100.00 reads as 100.
        Map<Object, String> out = new TreeMap<>();
        Fixture.rows("t_olap_cell").stream().filter(c -> "FMoney".equals(c.get("fmeasure")))
                .forEach(c -> out.put(c.get("fmembers"), ((BigDecimal) c.get("fvalue")).stripTrailingZeros().toPlainString()));
        return out;
    }

    @Test
    void collectsEachAssignedSchemeFromItsSourceSystemAndRecordsTheRuns() {
        Fixture.seed(data());
        // Both schemes run for entity 12 with scenario 40, year 50 and period 60, and doCollect
        // must return true.
        assertTrue(IntegrateServiceHelper.doCollect(true, 7L, 1L, Collections.singletonList(12L), 40L, 50L, 60L,
                Arrays.asList(401L, 402L), new HashSet<>()));
        Map<Object, String> expected = new TreeMap<>();
        // 1001 maps to A1 under scheme 401 and 2001 to A2 under scheme 402, so each amount lands
        // on its own account.
        expected.put("Account=A1;Currency=EC;Entity=E1;Period=M01;Scenario=Actual;Year=FY2024", "100");
        expected.put("Account=A2;Currency=EC;Entity=E1;Period=M01;Scenario=Actual;Year=FY2024", "30");
        assertEquals(expected, cells());
        // There is one execution record per scheme run, each with collect status 2.
        assertEquals(Arrays.asList("2", "2"), Fixture.rows("bcm_isschemeexecuterec").stream().map(r -> r.get("fcollectstatus")).collect(Collectors.toList()));

        // The store is reseeded before the second call, which passes only scheme 401 and a set
        // holding "2", and expects false.
        Fixture.seed(data());
        assertFalse(IntegrateServiceHelper.doCollect(true, 7L, 1L, Collections.singletonList(12L), 40L, 50L, 60L,
                Collections.singletonList(401L), new HashSet<>(Collections.singleton("2"))));
    }
}
