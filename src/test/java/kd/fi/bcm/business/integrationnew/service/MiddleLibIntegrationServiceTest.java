/*
 * Checks MiddleLibIntegrationService.execute, which pushes bcm_dsmddata rows through scheme SC1
 * into t_olap_cell cells. The base data maps single members per dimension and sets Scenario
 * through a default mapping. The run helper extends the data with a ChangeType dimension, account
 * A2 and one bcm_isgroupmap row whose fields each test supplies, then executes with the same
 * context. The tests cover a plain push, a combined mapping that sends one source to two target
 * dimensions and negates, and an unmatched member under a '*' target that fails the run without
 * writing cells.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;

/**
 * In DATA, mapping 520 has mappedtype '2' and no source entry; its target default gives Scenario
 * the member Actual (40). Account 1001 maps to Cash (21), a leaf under Account.
 */
class MiddleLibIntegrationServiceTest {

    /** Scheme SC1 maps entity C01 to E1, 2024 to FY2024, every period, RMB to CNY and account 1001 to Cash. */
    private static final String DATA = "{'bcm_model':[{'id':1,'number':'M1','shownumber':'M1'}],'bcm_dimension':[{'id':106,'number':'Scenario','name':'Scenario','model':1,'membermodel':'bcm_scenemembertree','issysdimension':true},{'id':101,'number':'Entity','name':'O"
            + "rg','model':1,'membermodel':'bcm_entitymembertree','issysdimension':true},{'id':102,'number':'Account','name':"
            + "'Acct','model':1,'membermodel':'bcm_accountmembertree','issysdimension':true},{'id':103,'number':'Period','nam"
            + "e':'Period','model':1,'membermodel':'bcm_periodmembertree','issysdimension':true},{'id':104,'number':'Year','n"
            + "ame':'Year','model':1,'membermodel':'bcm_fymembertree','issysdimension':true},{'id':105,'number':'Currency','n"
            + "ame':'Currency','model':1,'membermodel':'bcm_currencymembertree','issysdimension':true}],'bcm_entitymembertree"
            + "':[{'id':11,'number':'Entity','model':1,'dimension':101},{'id':12,'number':'E1','name':'Org one','model':1,'di"
            + "mension':101,'parent':11}],'bcm_isproduct':[{'id':301,'number':'MIDLIB','name':'Middle library'},{'id':302,'nu"
            + "mber':'NG','name':'Model'}],'bcm_isscheme':[{'id':401,'number':'SC1','name':'Scheme one','model':1,'issrc':301"
            + ",'istarg':302,'status':'1','versionnumber':3}],'bcm_isbaseentlist':[{'id':201,'number':'entity','name':'Compan"
            + "y','scheme':401,'entitynumber':'bd_company'},{'id':202,'number':'fy','name':'Year','scheme':401},{'id':203,'nu"
            + "mber':'period','name':'Period','scheme':401},{'id':204,'number':'currency','name':'Currency','scheme':401},{'i"
            + "d':205,'number':'account','name':'Account','scheme':401}],'bcm_isdimmap':[{'id':520,'scheme':401,'mappedtype':'2','isdimmaptargentry':[{'tagdimension':106,'isdimmaptargdefval':[{'tagmemb':40,'targetmemnum':'Actual'}]}]},{'id':501,'number':'Entity-companyco"
            + "de','scheme':401,'mappedtype':'1','sequence':1,'isdimmapsrcentry':[{'seq':1,'srcdimtype':'bcm_isbaseentlist','"
            + "srcdimension':201,'srcbyfrom':2}],'isdimmaptargentry':[{'seq':1,'tagdimtype':'bcm_dimension','tagdimension':10"
            + "1,'tagbyfrom':1}]},{'id':510,'scheme':401,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':202}],'isdimmap"
            + "targentry':[{'tagdimension':104}]},{'id':511,'scheme':401,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension'"
            + ":203}],'isdimmaptargentry':[{'tagdimension':103}]},{'id':512,'scheme':401,'mappedtype':'1','isdimmapsrcentry':"
            + "[{'srcdimension':204}],'isdimmaptargentry':[{'tagdimension':105}]},{'id':513,'scheme':401,'mappedtype':'1','is"
            + "dimmapsrcentry':[{'srcdimension':205}],'isdimmaptargentry':[{'tagdimension':102}]}],'bcm_issinglemap':[{'id':6"
            + "01,'schemeid':401,'dimmapid':501,'srcmembnumber':'C01','targmembid':12,'targmembnumber':'E1','dseq':1,'issingl"
            + "emapentry':[{'seq':1,'srcdim':201,'srcmemnumber':'C01'}]},{'id':611,'schemeid':401,'dimmapid':510,'srcmembnumb"
            + "er':'2024','targmembnumber':'FY2024','issinglemapentry':[{'srcdim':202,'srcmemnumber':'2024'}]},{'id':612,'sch"
            + "emeid':401,'dimmapid':511,'srcmembnumber':'*','targmembnumber':'*','issinglemapentry':[{'srcdim':203,'srcmemnu"
            + "mber':'*'}]},{'id':613,'schemeid':401,'dimmapid':512,'srcmembnumber':'RMB','targmembnumber':'CNY','issinglemap"
            + "entry':[{'srcdim':204,'srcmemnumber':'RMB'}]},{'id':614,'schemeid':401,'dimmapid':513,'srcmembnumber':'1001','"
            + "targmembid':21,'targmembnumber':'Cash','issinglemapentry':[{'srcdim':205,'srcmemnumber':'1001'}]}],'bcm_fymemb"
            + "ertree':[{'id':50,'number':'FY2024','model':1}],'bcm_periodmembertree':[{'id':60,'number':'M01','model':1}],'b"
            + "cm_currencymembertree':[{'id':31,'number':'CNY','model':1}],'bcm_scenemembertree':[{'id':40,'number':'Actual',"
            + "'model':1}],'bcm_dsmddata':[{'id':901,'ssid':0,'amount':100,'entity':'C01','fy':'2024','period':'M01','currenc"
            + "y':'RMB','account':'1001'},{'id':902,'ssid':0,'amount':5,'entity':'C01','fy':'2024','period':'M02','currency':"
            + "'RMB','account':'1001'},{'id':903,'ssid':0,'amount':7,'entity':'C02','fy':'2024','period':'M01','currency':'RM"
            + "B','account':'1002'}],'bcm_accountmembertree':[{'id':20,'number':'Account','model':1,'dimension':102},{'id':21"
            + ",'number':'Cash','model':1,'dimension':102,'parent':20,'isleaf':true}]}";

    @Test
    void pushesMappedMiddleLibraryRowsIntoTheCube() {
        Fixture.seed(DATA);
        // The ids match seeded records: scheme 401, E1 (12), FY2024 (50), M01 (60), CNY (31) and
        // Actual (40). The ssid of 0 matches all three middle-library rows.
        IntegrateContext ctx = new IntegrateContext(401L, 12L, 50L, 60L, 31L, 40L);
        ctx.putCustomParam("ssid", 0L);
        new MiddleLibIntegrationService(ctx).execute();
        List<Map<String, Object>> cells = Fixture.rows("t_olap_cell");
        // Only FMoney cells are checked, and findFirst().get() throws NoSuchElementException if
        // the run wrote none.
        Map<String, Object> cell = cells.stream().filter(c -> "FMoney".equals(c.get("fmeasure"))).findFirst().get();
        // Row 901 traced through the maps: C01 to E1, 2024 to FY2024, M01 kept by '*', RMB to CNY,
        // 1001 to Cash, and Actual from the default mapping.
        assertEquals("Account=Cash;Currency=CNY;Entity=E1;Period=M01;Scenario=Actual;Year=FY2024", cell.get("fmembers"));
        // compareTo is used instead of equals, so a stored 100.00 still matches 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) cell.get("fvalue")));
    }

    @Test
    void aCombinedMappingGivesEachOfItsTargetsAndNegates() {
        // The combined mapping takes source account 1001 with scope '1' and operator '-'. It has
        // two targets: A2 (22) on Account and CT1 (71) on the added ChangeType dimension 107.
        run(DATA, "'computeoprt':'-','isgroupsrcmapentry':[{'srcdimension':205,'srcmembnumber':'1001','scope':'1'}],'isgrouptargmapentry':"
                + "[{'tardimension':102,'tarmember':22,'tarmembnumber':'A2'},{'tardimension':107,'tarmember':71,'tarmembnumber':'CT1'}]");
        Map<String, Object> cell = Fixture.rows("t_olap_cell").stream().filter(c -> "FMoney".equals(c.get("fmeasure"))).findFirst().get();
        // Row 901 now lands on A2 with ChangeType CT1 instead of Cash, and its 100 becomes -100
        // under the '-' operator.
        assertEquals("Account=A2;ChangeType=CT1;Currency=CNY;Entity=E1;Period=M01;Scenario=Actual;Year=FY2024", cell.get("fmembers"));
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) cell.get("fvalue")));
    }

    @Test
    void anUnknownMemberUnderAStarTargetIsReportedNotWritten() {
        // The scheme gains location 'PR'. The combined mapping takes accounts matching '1*' with
        // scope '4', and its Account target is '*'.
        KDBizException e = assertThrows(KDBizException.class, () -> run(DATA.replace("'versionnumber':3", "'versionnumber':3,'location':'PR'"),
                "'isgroupsrcmapentry':[{'srcdimension':205,'srcmembnumber':'1*','scope':'4'}],'isgrouptargmapentry':"
                        + "[{'tardimension':102,'tarmembnumber':'*'},{'tardimension':107,'tarmember':71,'tarmembnumber':'CT1'}]"));
        // The message must name the Account dimension and source member 1001, which no account
        // member has as its number. The message also serves as the assertion's failure text.
        assertTrue(e.getMessage().contains("Account维：1001"), e.getMessage());
        // The failure leaves t_olap_cell with no rows at all.
        assertTrue(Fixture.rows("t_olap_cell").isEmpty());
    }

    /** Runs the scheme on the data with a ChangeType dimension, account A2 and one combined mapping (its fields given). */
    private static void run(String data, String combinedMapping) {
        // Three replaces prepend ChangeType (107) to bcm_dimension, prepend leaf A2 (22) under
        // Account (20), and insert the ChangeType tree and group map 701 just before bcm_isdimmap.
        // combinedMapping is spliced after 'group':'G1', inside the map's braces, so it must be a
        // list of fields with no braces or leading comma.
        Fixture.seed(data.replace("'bcm_dimension':[", "'bcm_dimension':[{'id':107,'number':'ChangeType','model':1,'membermodel':'bcm_changetypemembertree','issysdimension':true},")
                .replace("'bcm_accountmembertree':[", "'bcm_accountmembertree':[{'id':22,'number':'A2','model':1,'dimension':102,'parent':20,'isleaf':true},")
                .replace("'bcm_isdimmap':[", "'bcm_changetypemembertree':[{'id':71,'number':'CT1','model':1,'dimension':107}],"
                        + "'bcm_isgroupmap':[{'id':701,'schemeid':401,'group':'G1'," + combinedMapping + "}],'bcm_isdimmap':["));
        IntegrateContext ctx = new IntegrateContext(401L, 12L, 50L, 60L, 31L, 40L);
        ctx.putCustomParam("ssid", 0L);
        // execute is called unguarded, so an exception from it reaches the caller's assertThrows.
        new MiddleLibIntegrationService(ctx).execute();
    }
}
