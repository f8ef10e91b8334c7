/*
 * Checks that providers reading model M1's cube return the stored cells of the context's
 * organization as rows keyed by the dimensions that scheme SC1 maps. Each test seeds the fixture
 * store from DATA, sometimes edited by a string replace, builds an IntegrateContext from ids
 * present in that data, and collects values from loadData. The second test compares
 * FixedRptDataProvider with DynaFloatDataProvider over one context. The third expects loadData to
 * fail once a mapping source no longer matches a model dimension.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * DATA maps base entries 201 and 202 to dimensions 101 (Account) and 100 (Entity), both with
 * mappedtype '1'. Cell members in t_olap_cell are written as name=value pairs in alphabetical
 * order of dimension name.
 */
class DynaFloatDataProviderTest {

    /** Scheme SC1 maps Account and Entity of model M1; C1 has Cash 100 and Sales 50 in USD. */
    private static final String DATA = "{'bcm_model':[{'id':1,'number':'M1','shownumber':'M1'}],'bcm_dimension':[{'id':100,'number':'Entity','name':'E"
            + "ntity','model':1,'membermodel':'bcm_entitymembertree','issysdimension':true,'dseq':0},{'id':101,'number':'Acco"
            + "unt','name':'Account','model':1,'membermodel':'bcm_accountmembertree','issysdimension':true,'dseq':1},{'id':10"
            + "2,'number':'Scenario','name':'Scenario','model':1,'membermodel':'bcm_scenemembertree','issysdimension':true,'d"
            + "seq':2},{'id':103,'number':'Year','name':'Year','model':1,'membermodel':'bcm_fymembertree','issysdimension':tr"
            + "ue,'dseq':3},{'id':104,'number':'Period','name':'Period','model':1,'membermodel':'bcm_periodmembertree','issys"
            + "dimension':true,'dseq':4},{'id':105,'number':'Currency','name':'Currency','model':1,'membermodel':'bcm_currenc"
            + "ymembertree','issysdimension':true,'dseq':5}],'bcm_entitymembertree':[{'id':10,'number':'Entity','model':1,'di"
            + "mension':100,'currency':0},{'id':11,'number':'P1','model':1,'dimension':100,'parent':10,'currency':31},{'id':1"
            + "2,'number':'C1','model':1,'dimension':100,'parent':11,'currency':32,'isleaf':true},{'id':13,'number':'RatePres"
            + "et','model':1,'dimension':100,'parent':10,'isexchangerate':true}],'bcm_currencymembertree':[{'id':30,'number':"
            + "'Currency','model':1,'dimension':105},{'id':31,'number':'CNY','model':1,'dimension':105,'parent':30},{'id':32,"
            + "'number':'USD','model':1,'dimension':105,'parent':30}],'bcm_scenemembertree':[{'id':40,'number':'Actual','mode"
            + "l':1,'dimension':102}],'bcm_fymembertree':[{'id':50,'number':'FY2024','model':1,'dimension':103}],'bcm_periodm"
            + "embertree':[{'id':60,'number':'M01','model':1,'dimension':104}],'t_olap_cell':[{'fid':1,'fcube':'M1','fmembers"
            + "':'Account=Cash;Currency=USD;Entity=C1;Period=M01;Scenario=Actual;Year=FY2024','fmeasure':'FMoney','fvalue':10"
            + "0},{'fid':2,'fcube':'M1','fmembers':'Account=Sales;Currency=USD;Entity=C1;Period=M01;Scenario=Actual;Year=FY20"
            + "24','fmeasure':'FMoney','fvalue':50}],'bcm_isproduct':[{'id':301,'number':'BCM','name':'This module'},{'id':30"
            + "2,'number':'EAS','name':'EAS'}],'bcm_isscheme':[{'id':401,'number':'SC1','name':'To EAS','model':1,'issrc':301"
            + ",'istarg':302,'status':'1'}],'bcm_isbaseentlist':[{'id':201,'number':'Account','name':'Account','scheme':401},"
            + "{'id':202,'number':'Entity','name':'Entity','scheme':401}],'bcm_isdimmap':[{'id':500,'number':'Account','schem"
            + "e':401,'mappedtype':'1','sequence':0,'isdimmapsrcentry':[{'seq':1,'srcdimtype':'bcm_isbaseentlist','srcdimensi"
            + "on':201,'srcbyfrom':2}],'isdimmaptargentry':[{'seq':1,'tagdimtype':'bcm_dimension','tagdimension':101,'tagbyfr"
            + "om':1}]},{'id':501,'number':'Entity','scheme':401,'mappedtype':'1','sequence':1,'isdimmapsrcentry':[{'seq':1,'"
            + "srcdimtype':'bcm_isbaseentlist','srcdimension':202,'srcbyfrom':2}],'isdimmaptargentry':[{'seq':1,'tagdimtype':"
            + "'bcm_dimension','tagdimension':100,'tagbyfrom':1}]}]}";

    @Test
    void readsTheOrganizationsCellsByTheMappedDimensions() {
        Fixture.seed(DATA);
        List<String> rows = new ArrayList<>();
        // The ids match seeded records: scheme 401, entity C1 (12), FY2024 (50), M01 (60), USD
        // (32) and Actual (40). The cast requires amount to be a BigDecimal, and
        // stripTrailingZeros with toPlainString renders a value such as 100.00 as "100", so the
        // check ignores scale.
        new DynaFloatDataProvider(new IntegrateContext(401L, 12L, 50L, 60L, 32L, 40L)).loadData()
                .forEach((IRow r) -> rows.add(r.get("Account") + "=" + ((java.math.BigDecimal) r.get("amount")).stripTrailingZeros().toPlainString()));
        // Both seeded cells of C1 come back, Cash before Sales.
        assertEquals("[Cash=100, Sales=50]", rows.toString());
    }

    @Test
    void fixedReportsLeaveOutDynamicallyCalculatedMembers() {
        // Inserts an account tree holding Total with storagetype '5' just before t_olap_cell.
        // Replacing the array's opening also puts a Total cell of 150 at the front of the cell
        // array.
        Fixture.seed(DATA.replace("'t_olap_cell':[", "'bcm_accountmembertree':[{'id':23,'number':'Total','model':1,'dimension':101,'storagetype':'5'}],"
                + "'t_olap_cell':[{'fid':3,'fcube':'M1','fmembers':'Account=Total;Currency=USD;Entity=C1;Period=M01;Scenario=Actual;Year=FY2024','fmeasure':'FMoney','fvalue':150},"));
        IntegrateContext ctx = new IntegrateContext(401L, 12L, 50L, 60L, 32L, 40L);
        List<Object> fixed = new ArrayList<>();
        // Both providers share one context, so any difference in their rows comes from the
        // provider type alone.
        new FixedRptDataProvider(ctx).loadData().forEach((IRow r) -> fixed.add(r.get("Account")));
        List<Object> dyna = new ArrayList<>();
        new DynaFloatDataProvider(ctx).loadData().forEach((IRow r) -> dyna.add(r.get("Account")));
        // Only the dynamic provider returns Total, and it is listed last although its cell is
        // seeded first.
        assertEquals("[Cash, Sales]", fixed.toString());
        assertEquals("[Cash, Sales, Total]", dyna.toString());
    }

    @Test
    void refusesMappingsFromDimensionsTheModelLacks() {
        // Only base entry 201 contains this text, so its number becomes 'Acct' while the model
        // keeps its Account dimension.
        Fixture.seed(DATA.replace("'number':'Account','name':'Account','scheme'", "'number':'Acct','name':'Account','scheme'"));
        // Any RuntimeException subclass satisfies assertThrows here.
        assertThrows(RuntimeException.class, () -> new DynaFloatDataProvider(new IntegrateContext(401L, 12L, 50L, 60L, 32L, 40L)).loadData());
    }
}
