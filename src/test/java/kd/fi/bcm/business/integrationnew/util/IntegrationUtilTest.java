/*
 * Checks IntegrationUtil against rows seeded through Fixture: copying an integration scheme with
 * the mapping rows that hang on it, looking up single-member and common member mappings, clearing
 * cube cells and exchange-rate rows of one run, and fetching cube data from another model over
 * HTTP. Each test seeds its own data with Fixture.seed before calling the code under test, then
 * reads rows back with Fixture.rows or Fixture.value. Columns come back under stored names: a
 * seeded 'status' is read as fstatus and a reference 'scheme' as fschemeid.
 */
package kd.fi.bcm.business.integrationnew.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;

class IntegrationUtilTest {

    /** Scheme SC1 (401) of model M1 with a source dimension, a dimension mapping and its member, combined and sheet mappings. */
    static final String SCHEME = "{'bcm_model':[{'id':1,'number':'M1','shownumber':'M1'}],'bcm_dimension':[{'id':101,'number':'Entity','name':'O"
            + "rg','model':1,'membermodel':'bcm_entitymembertree','issysdimension':true},{'id':102,'number':'Account','name':"
            + "'Acct','model':1,'membermodel':'bcm_accountmembertree','issysdimension':true}],'bcm_entitymembertree':[{'id':1"
            + "1,'number':'Entity','model':1,'dimension':101},{'id':12,'number':'E1','name':'Org one','model':1,'dimension':1"
            + "01,'parent':11}],'bcm_isproduct':[{'id':301,'number':'MIDLIB','name':'Middle library'},{'id':302,'number':'NG'"
            + ",'name':'Model'}],'bcm_isscheme':[{'id':401,'number':'SC1','name':'Scheme one','model':1,'issrc':301,'istarg':"
            + "302,'status':'1','versionnumber':3}],'bcm_isbaseentlist':[{'id':201,'number':'companycode','name':'Company','s"
            + "cheme':401,'entitynumber':'bd_company'}],'bcm_isdimmap':[{'id':501,'number':'Entity-companycode','scheme':401,"
            + "'mappedtype':'1','sequence':1,'isdimmapsrcentry':[{'seq':1,'srcdimtype':'bcm_isbaseentlist','srcdimension':201"
            + ",'srcbyfrom':2}],'isdimmaptargentry':[{'seq':1,'tagdimtype':'bcm_dimension','tagdimension':101,'tagbyfrom':1}]"
            + "}],'bcm_issinglemap':[{'id':601,'schemeid':401,'dimmapid':501,'srcmembnumber':'C01','targmembid':12,'targmembn"
            + "umber':'E1','dseq':1,'issinglemapentry':[{'seq':1,'srcdim':201,'srcmemnumber':'C01'}]}],'bcm_isgroupmap':[{'id"
            + "':701,'schemeid':401,'dimmapid':501,'group':'G1','isgrouptargmapentry':[{'seq':1,'tardimension':201,'tarmembnu"
            + "mber':'A1'}],'isgroupsrcmapentry':[{'seq':1,'srcdimension':201,'srcmembnumber':'S1','priority':1}]}],'bcm_isma"
            + "pjson':[{'id':801,'dimmapid':501,'data':'x','spreadjson':'y'}],'bcm_issheetmapping':[{'id':811,'scheme':401,'n"
            + "umber':'SH1'}],'bcm_isspagedimselect':[{'id':821,'scheme':401,'dimension':'Entity','member':'E1'}],'bcm_iscell"
            + "mappingdata':[{'id':831,'scheme':401,'sheetmappingid':811,'data':'cell'}],'bcm_isschemeassignentity':[{'id':84"
            + "1,'model':1,'scheme':401,'entity':12,'range':10,'applytype':'1'}],'bcm_iniruledata':[{'id':851,'scheme':401,'t"
            + "ype':'1','value':'rule','ordernum':0}],'bcm_isimportmode':[{'id':861,'scheme':401,'model':1,'importmode':'1'}]"
            + "}";

    @Test
    void copiesASchemeWithEverythingHangingOnIt() {
        Fixture.seed(SCHEME);
        // The returned value is the id of the new scheme row, and every later lookup filters the
        // copied rows by it.
        Long copy = IntegrationUtil.copy(401L, "SC2", "Scheme two");

        // The source scheme has status '1', so this shows the copy is reset to '0' rather than
        // carried over.
        assertEquals("0", Fixture.value("bcm_isscheme", copy, "fstatus"));
        // Each copied child row must point at the new scheme, so finding exactly one base entity
        // and one dimension map row with fschemeid equal to the copy is already part of the check.
        long baseEnt = id(Fixture.rows("bcm_isbaseentlist"), "fschemeid", copy);
        long dimMap = id(Fixture.rows("bcm_isdimmap"), "fschemeid", copy);
        // The copied source entry, keyed by fid equal to its parent dimension map, must reference
        // the copied base entity list and not the original 201. This shows references inside the
        // scheme are remapped.
        assertEquals(baseEnt, ((Number) Fixture.rows("t_bcm_isdimmapsrcentry").stream().filter(r -> ((Number) r.get("fid")).longValue() == dimMap)
                .findFirst().get().get("fsrcdimensionid")).longValue());
        // The copied single map must hang on the copied dimension map, not on 501.
        Map<String, Object> single = Fixture.rows("bcm_issinglemap").stream().filter(r -> copy.equals(r.get("fschemeid"))).findFirst().get();
        assertEquals(dimMap, ((Number) single.get("fdimmapid")).longValue());
        // The map JSON row is duplicated for the new dimension map with an empty fdata, although
        // the source row holds 'x'.
        assertTrue(Fixture.rows("bcm_ismapjson").stream().anyMatch(r -> ((Number) r.get("fdimmapid")).longValue() == dimMap && "".equals(r.get("fdata"))));
        // The copied cell mapping data must point at the copied sheet mapping, not at 811.
        long sheet = id(Fixture.rows("bcm_issheetmapping"), "fschemeid", copy);
        assertEquals(sheet, ((Number) Fixture.rows("bcm_iscellmappingdata").stream().filter(r -> copy.equals(r.get("fschemeid"))).findFirst().get()
                .get("fsheetmappingid")).longValue());
        // One import mode row and one initial rule row were seeded, so a count of 2 means each was
        // copied once.
        assertEquals(2, Fixture.rows("bcm_isimportmode").size());
        assertEquals(2, Fixture.rows("bcm_iniruledata").size());
    }

    @Test
    void looksUpMemberMappings() {
        // The year, period, currency and scenario tables are appended inside the same object, so
        // the member ids passed below exist.
        Fixture.seed(SCHEME.substring(0, SCHEME.length() - 1) + ",'bcm_fymembertree': [{'id': 50, 'number': 'FY2024', 'model': 1}],"
                + "'bcm_periodmembertree': [{'id': 60, 'number': 'M01', 'model': 1}], 'bcm_currencymembertree': [{'id': 31, 'number': 'CNY', 'model': 1}],"
                + "'bcm_scenemembertree': [{'id': 40, 'number': 'Actual', 'model': 1}]}");
        // The ids passed are those of scheme SC1, entity E1, FY2024, M01, CNY and Actual, in that
        // order.
        SingleMapModel model = new SingleMapModel(new IntegrateContext(401L, 12L, 50L, 60L, 31L, 40L));
        model.buildSrc(201L);
        // Source member C01 of companycode resolves through single map 601 to target E1. p2 holds
        // the target number.
        assertEquals("E1", model.getTar("companycode", "C01").p2);
        // Only E1 is the target of a single map in scheme 401, so E1 maps to that scheme. E2 is
        // passed as well but is not asserted. The lists are mutable ArrayLists.
        assertEquals(Collections.singletonList(401L), IntegrationUtil.filterSingleMapMems(101L, new java.util.ArrayList<>(Collections.singletonList(401L)), new java.util.ArrayList<>(Arrays.asList("E1", "E2"))).p1.get("E1"));
        // The result is keyed by the entity id 12 and gives the source member numbers mapped to
        // it, here only C01.
        assertEquals(Collections.singleton("C01"), IntegrationUtil.queryCommonMemMapping(401L, Pair.onePair(12L, "E1"), Pair.onePair(31L, "CNY"),
                Pair.onePair(50L, "FY2024"), Pair.onePair(60L, "M01")).get(12L));
    }

    @Test
    void clearsCubeDataAndRatesOfARun() {
        // Only entity 13 is flagged as an exchange-rate org. The two rate rows differ only in
        // period (60 and 61), and the two cells differ only in account.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': [{'id': 100, 'number': 'Account', 'model': 1}, {'id': 101, 'number': 'Year', 'model': 1}],"
                + "'bcm_entitymembertree': [{'id': 13, 'number': 'RateA', 'model': 1, 'isexchangerate': true}, {'id': 14, 'number': 'E1', 'model': 1}],"
                + "'bcm_exchagerate': [{'id': 70, 'model': 1, 'entity': 13, 'scene': 40, 'fy': 50, 'period': 60}, {'id': 71, 'model': 1, 'entity': 13, 'scene': 40, 'fy': 50, 'period': 61}],"
                + "'t_olap_cell': [{'fid': 1, 'fcube': 'M1', 'fmembers': 'Account=Cash;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': 1},"
                + " {'fid': 2, 'fcube': 'M1', 'fmembers': 'Account=Memo;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': 2}]}");
        // A cell is cleared only when it matches every listed dimension. Cell 1 (Cash, FY2024)
        // matches and goes, while cell 2 (Memo, FY2024) fails on Account and stays.
        Map<String, Set<String>> clear = new HashMap<>();
        clear.put("Year", Collections.singleton("FY2024"));
        clear.put("Account", Collections.singleton("Cash"));
        IntegrationUtil.clearOlapData("M1", clear);
        assertEquals(Collections.singletonList(2L), Arrays.asList(Fixture.rows("t_olap_cell").stream().map(r -> ((Number) r.get("fid")).longValue()).toArray()));

        // Entity 14 carries no exchange-rate flag, so it is left out.
        assertEquals(Collections.singletonList(13L), IntegrationUtil.getRateOrgIdList(1L));
        IntegrateEntity run = new IntegrateEntity();
        run.setModel(1L, "M1");
        run.setScene(40L, "Actual");
        run.setYear(50L, "FY2024");
        run.setPeriod(60L, "M01");
        // The run's period is 60, so only rate row 70 matches model, scene, year, period and
        // entity 13. Row 71, at period 61, stays.
        IntegrationUtil.deleteRateManagement(run, 13L);
        assertEquals(71L, ((Number) Fixture.rows("bcm_exchagerate").get(0).get("fid")).longValue());
        assertEquals(1, Fixture.rows("bcm_exchagerate").size());
    }

    @Test
    void fetchesFromAnotherModelThroughItsAddress() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The login path reports success only when the request body holds the expected password,
        // and it returns token T1. Every other path succeeds only when the accessToken header is
        // T1. The fetch therefore has to log in first and send the token it got back.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = exchange.getRequestURI().getPath().equals("/kapi/login")
                    ? "{'success': " + body.contains("\"password\":\"secret\"") + ", 'data': {'access_token': 'T1'}}"
                    : "{'success': " + "T1".equals(exchange.getRequestHeaders().getFirst("accessToken")) + ", 'data': {'dataList': {'E1|Cash': 100}}}";
            // The answers are written with single quotes for readability, so they are turned into
            // double quotes to form valid JSON before the length is taken.
            byte[] bytes = answer.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort();
            // The data center and the other model both point at the local server, so the login and
            // the data request both reach it.
            Fixture.seed("{'bcm_tdp_datacenter': [{'id': 91, 'appid': 'bcm', 'address': '" + address + "'}],"
                    + "'bcm_ngmodel': [{'id': 92, 'number': 'NG1', 'userurl': '" + address + "', 'phonenumber': 'u1', 'password': 'c2VjcmV0', 'tdpdatacenterid': 91}]}");
            // The returned map is the dataList of the answer, so its key E1|Cash carries the value
            // 100.
            Map<String, Object> data = IntegrationUtil.getOtherSourceOlapData(BusinessDataServiceHelper.loadSingle(92L, "bcm_ngmodel"), new HashMap<>(), false);
            assertEquals(100, data.get("E1|Cash"));
        } finally {
            // The server is stopped in finally so that a failing assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }

    /**
     * Returns the fid of the first row whose column equals the value. Long.equals matches only a
     * stored Long, and get() throws when no row matches.
     */
    private static long id(List<Map<String, Object>> rows, String column, Long value) {
        return ((Number) rows.stream().filter(r -> value.equals(r.get(column))).findFirst().get().get("fid")).longValue();
    }
}
