package kd.fi.bcm.business.integrationnew.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.Fixture;

class IntegrateServiceHelperTest {

    /** Scheme SC1 (401, to NG) assigned to E1 (12), mapping E1 and every period; scene Actual applies to M01. */
    private static final String DATA = "{'bcm_model':[{'id':1,'number':'M1','shownumber':'M1'}],'bcm_dimension':[{'id':101,'number':'Entity','name':'O"
            + "rg','model':1,'membermodel':'bcm_entitymembertree','issysdimension':true},{'id':102,'number':'Account','name':"
            + "'Acct','model':1,'membermodel':'bcm_accountmembertree','issysdimension':true},{'id':103,'number':'Period','nam"
            + "e':'Period','model':1,'membermodel':'bcm_periodmembertree','issysdimension':true}],'bcm_entitymembertree':[{'i"
            + "d':11,'number':'Entity','model':1,'dimension':101},{'id':12,'number':'E1','name':'Org one','model':1,'dimensio"
            + "n':101,'parent':11}],'bcm_isproduct':[{'id':301,'number':'MIDLIB','name':'Middle library'},{'id':302,'number':"
            + "'NG','name':'Model'}],'bcm_isscheme':[{'id':401,'number':'SC1','name':'Scheme one','model':1,'issrc':301,'ista"
            + "rg':302,'status':'1','versionnumber':3,'effectivedate':'2020-01-01 00:00:00'}],'bcm_isbaseentlist':[{'id':201,"
            + "'number':'companycode','name':'Company','scheme':401,'entitynumber':'bd_company'},{'id':202,'number':'period',"
            + "'name':'Period','scheme':401}],'bcm_isdimmap':[{'id':501,'number':'Entity-companycode','scheme':401,'mappedtyp"
            + "e':'1','sequence':1,'isdimmapsrcentry':[{'seq':1,'srcdimtype':'bcm_isbaseentlist','srcdimension':201,'srcbyfro"
            + "m':2}],'isdimmaptargentry':[{'seq':1,'tagdimtype':'bcm_dimension','tagdimension':101,'tagbyfrom':1}]},{'id':50"
            + "2,'number':'Period-period','scheme':401,'mappedtype':'1','sequence':2,'isdimmapsrcentry':[{'seq':1,'srcdimtype"
            + "':'bcm_isbaseentlist','srcdimension':202,'srcbyfrom':2}],'isdimmaptargentry':[{'seq':1,'tagdimtype':'bcm_dimen"
            + "sion','tagdimension':103,'tagbyfrom':1}]}],'bcm_issinglemap':[{'id':601,'schemeid':401,'dimmapid':501,'srcmemb"
            + "number':'C01','targmembid':12,'targmembnumber':'E1','dseq':1,'issinglemapentry':[{'seq':1,'srcdim':201,'srcmem"
            + "number':'C01'}]},{'id':602,'schemeid':401,'dimmapid':502,'srcmembnumber':'*','targmembid':0,'targmembnumber':'"
            + "*','dseq':1}],'bcm_isgroupmap':[{'id':701,'schemeid':401,'dimmapid':501,'group':'G1','isgrouptargmapentry':[{'"
            + "seq':1,'tardimension':201,'tarmembnumber':'A1'}],'isgroupsrcmapentry':[{'seq':1,'srcdimension':201,'srcmembnum"
            + "ber':'S1','priority':1}]}],'bcm_ismapjson':[{'id':801,'dimmapid':501,'data':'x','spreadjson':'y'}],'bcm_isshee"
            + "tmapping':[{'id':811,'scheme':401,'number':'SH1'}],'bcm_isspagedimselect':[{'id':821,'scheme':401,'dimension':"
            + "'Entity','member':'E1'}],'bcm_iscellmappingdata':[{'id':831,'scheme':401,'sheetmappingid':811,'data':'cell'}],"
            + "'bcm_isschemeassignentity':[{'id':841,'model':1,'scheme':401,'entity':12,'range':10,'applytype':'1'}],'bcm_ini"
            + "ruledata':[{'id':851,'scheme':401,'type':'1','value':'rule','ordernum':0}],'bcm_isimportmode':[{'id':861,'sche"
            + "me':401,'model':1,'importmode':'1'}],'bcm_fymembertree':[{'id':50,'number':'FY2024','model':1}],'bcm_periodmem"
            + "bertree':[{'id':60,'number':'M01','model':1,'dimension':103,'effdate':'01月01日','expdate':'01月31日'}],'bcm_curre"
            + "ncymembertree':[{'id':31,'number':'CNY','model':1}],'bcm_scenemembertree':[{'id':40,'number':'Actual','model':"
            + "1}],'t_bcm_sceneperiod':[{'fpkid':1,'fid':40,'fbasedataid':60}]}";

    /** The collect service the dispatcher calls. */
    public static class Collector {
        final List<Map<String, Object>> calls = new ArrayList<>();

        public void collect(Map<String, Object> param) {
            calls.add(param);
        }
    }

    @Test
    void dispatchesTheAssignedOrganizationsAndRecordsTheRuns() {
        Fixture.seed(DATA);
        Collector collector = new Collector();
        DispatchServiceHelper.register("fi", "bcm", "IntegrateCollectService", collector);
        assertTrue(IntegrateServiceHelper.doCollect(true, 7L, 1L, Collections.singletonList(12L), 40L, 50L, 60L,
                Collections.singletonList(401L), new HashSet<>()));
        assertEquals(1, collector.calls.size());
        assertEquals(401L, collector.calls.get(0).get("scheme"));
        assertEquals("2", Fixture.rows("bcm_isschemeexecuterec").get(0).get("fcollectstatus"));

        Fixture.seed(DATA);
        assertFalse(IntegrateServiceHelper.doCollect(true, 7L, 1L, Collections.singletonList(12L), 40L, 50L, 60L,
                Collections.singletonList(401L), new HashSet<>(Collections.singleton("2"))));
    }
}
