/*
 * Checks that StandardMultiDataProvider returns only the bcm_dsmddata rows whose source members
 * scheme SC1 maps onto the context's target members. The data maps company C01 to E1, year 2024 to
 * FY2024, every period through a '*' to '*' single map, and RMB to CNY; account has no mapping.
 * Three rows are seeded. The context names E1, FY2024, M01, CNY and Actual, with custom param ssid
 * 0.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Mappings 510 to 512 give only a source and a target dimension, with no number, sequence or type
 * fields. The test relies on these to link fy, period and currency to Year, Period and Currency.
 */
class StandardMultiDataProviderTest {

    /** Scheme SC1 maps org C01 to E1, 2024 to FY2024, every period, RMB to CNY; three middle-library rows. */
    private static final String DATA = "{'bcm_model':[{'id':1,'number':'M1','shownumber':'M1'}],'bcm_dimension':[{'id':101,'number':'Entity','name':'O"
            + "rg','model':1,'membermodel':'bcm_entitymembertree','issysdimension':true},{'id':102,'number':'Account','name':"
            + "'Acct','model':1,'membermodel':'bcm_accountmembertree','issysdimension':true},{'id':103,'number':'Period','nam"
            + "e':'Period','model':1,'membermodel':'bcm_periodmembertree','issysdimension':true},{'id':104,'number':'Year','n"
            + "ame':'Year','model':1,'membermodel':'bcm_fymembertree','issysdimension':true},{'id':105,'number':'Currency','n"
            + "ame':'Currency','model':1,'membermodel':'bcm_currencymembertree','issysdimension':true}],'bcm_entitymembertree"
            + "':[{'id':11,'number':'Entity','model':1,'dimension':101},{'id':12,'number':'E1','name':'Org one','model':1,'di"
            + "mension':101,'parent':11}],'bcm_isproduct':[{'id':301,'number':'MIDLIB','name':'Middle library'},{'id':302,'nu"
            + "mber':'NG','name':'Model'}],'bcm_isscheme':[{'id':401,'number':'SC1','name':'Scheme one','model':1,'issrc':301"
            + ",'istarg':302,'status':'1','versionnumber':3}],'bcm_isbaseentlist':[{'id':201,'number':'companycode','name':'C"
            + "ompany','scheme':401,'entitynumber':'bd_company'},{'id':202,'number':'fy','name':'Year','scheme':401},{'id':20"
            + "3,'number':'period','name':'Period','scheme':401},{'id':204,'number':'currency','name':'Currency','scheme':401"
            + "}],'bcm_isdimmap':[{'id':501,'number':'Entity-companycode','scheme':401,'mappedtype':'1','sequence':1,'isdimma"
            + "psrcentry':[{'seq':1,'srcdimtype':'bcm_isbaseentlist','srcdimension':201,'srcbyfrom':2}],'isdimmaptargentry':["
            + "{'seq':1,'tagdimtype':'bcm_dimension','tagdimension':101,'tagbyfrom':1}]},{'id':510,'scheme':401,'mappedtype':"
            + "'1','isdimmapsrcentry':[{'srcdimension':202}],'isdimmaptargentry':[{'tagdimension':104}]},{'id':511,'scheme':4"
            + "01,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':203}],'isdimmaptargentry':[{'tagdimension':103}]},{'id"
            + "':512,'scheme':401,'mappedtype':'1','isdimmapsrcentry':[{'srcdimension':204}],'isdimmaptargentry':[{'tagdimens"
            + "ion':105}]}],'bcm_issinglemap':[{'id':601,'schemeid':401,'dimmapid':501,'srcmembnumber':'C01','targmembid':12,"
            + "'targmembnumber':'E1','dseq':1,'issinglemapentry':[{'seq':1,'srcdim':201,'srcmemnumber':'C01'}]},{'id':611,'sc"
            + "hemeid':401,'dimmapid':510,'srcmembnumber':'2024','targmembnumber':'FY2024','issinglemapentry':[{'srcdim':202,"
            + "'srcmemnumber':'2024'}]},{'id':612,'schemeid':401,'dimmapid':511,'srcmembnumber':'*','targmembnumber':'*','iss"
            + "inglemapentry':[{'srcdim':203,'srcmemnumber':'*'}]},{'id':613,'schemeid':401,'dimmapid':512,'srcmembnumber':'R"
            + "MB','targmembnumber':'CNY','issinglemapentry':[{'srcdim':204,'srcmemnumber':'RMB'}]}],'bcm_fymembertree':[{'id"
            + "':50,'number':'FY2024','model':1}],'bcm_periodmembertree':[{'id':60,'number':'M01','model':1}],'bcm_currencyme"
            + "mbertree':[{'id':31,'number':'CNY','model':1}],'bcm_scenemembertree':[{'id':40,'number':'Actual','model':1}],'"
            + "bcm_dsmddata':[{'id':901,'ssid':0,'amount':100,'entity':'C01','fy':'2024','period':'M01','currency':'RMB','acc"
            + "ount':'1001'},{'id':902,'ssid':0,'amount':5,'entity':'C01','fy':'2024','period':'M02','currency':'RMB','accoun"
            + "t':'1001'},{'id':903,'ssid':0,'amount':7,'entity':'C02','fy':'2024','period':'M01','currency':'RMB','account':"
            + "'1002'}]}";

    @Test
    void readsTheMiddleLibraryRowsOfTheMappedMembers() {
        Fixture.seed(DATA);
        // The ids match seeded records: scheme 401, E1 (12), FY2024 (50), M01 (60), CNY (31) and
        // Actual (40).
        IntegrateContext ctx = new IntegrateContext(401L, 12L, 50L, 60L, 31L, 40L);
        // All three middle-library rows carry ssid 0, so this value alone excludes none of them.
        ctx.putCustomParam("ssid", 0L);
        List<Object> ids = new ArrayList<>();
        // Only each row's id is kept, so the assertion depends on which rows pass and their order,
        // not on amounts.
        new StandardMultiDataProvider(ctx).loadData().forEach((IRow r) -> ids.add(r.get("id")));
        // Row 901 passes: C01 maps to E1, 2024 to FY2024, M01 matches the context period under
        // '*', and RMB maps to CNY. Row 902 differs from 901 only in period M02, so the context
        // period rules it out. Row 903 has company C02, which no single map covers.
        assertEquals("[901]", ids.toString());
    }
}
