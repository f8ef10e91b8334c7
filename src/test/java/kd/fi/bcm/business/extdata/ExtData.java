/*
 * Shared fixture for the extended-data tests. data() returns one seed JSON, and outline(...)
 * builds the scope of a rule run over the same member ids. Other tests change the seed with
 * String.replace on the exact text "'t_bcm_extenddata':[" or "'bcm_dimension_ext':", so those keys
 * must keep their spelling and spacing. The dimension tables use model number M1, while the
 * extended-data tables store show number SM1.
 */
package kd.fi.bcm.business.extdata;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * Test data of extended data: model M1 (show number SM1) with entity G1 over C1 and H1, extension model DM1 of
 * group G kept by Account with fields AMT (numext1) and RMK (textext1); rows of DM1 for C1: A1 100 (EntityInput),
 * A2 50 (ATRule), one of another period and one of another data model; equity worksheet rows (H1 holding C1 under
 * G1): A1 5, A2 'memo'.
 */
public final class ExtData {

    /**
     * Only static helpers; never instantiated.
     */
    private ExtData() {
    }

    /**
     * The ids link the tables: every entity uses currency 701 (CNY), and G1 (101) is the parent of
     * C1 (102) and H1 (103). ATTotal (802) is the parent of EntityInput (803) and ATRule (801), so
     * a total view covers both rows 1001 and 1002. DM1 (70) belongs to group G (60) and is keyed
     * by Account (dimension 12); its fields are AMT in numext1 and RMK in textext1. Rows 1003
     * (period M_M02) and 1004 (data model DM2) share entity and account with 1001, so any filter
     * that leaks shows up as 999 or 7 in the sums. The two t_bcm_extenddata_inv rows differ by
     * fdatatype: '1' holds a number in fnumext and '3' holds text in ftextext.
     */
    public static String data() {
        return """
            {'bcm_model':[{'id':1,'number':'M1','name':'M1','shownumber':'SM1'}],
            'bcm_dimension':[{'id':11,'model':1,'number':'Entity','shortnumber':'E','membermodel':'bcm_entitymembertree','fieldmapped':'entity'},{'id':12,'model':1,'number':'Account','shortnumber':'A','membermodel':'bcm_accountmembertree','fieldmapped':'account'},{'id':13,'model':1,'number':'Year','shortnumber':'Y','membermodel':'bcm_fymembertree','fieldmapped':'year'},{'id':14,'model':1,'number':'Period','shortnumber':'P','membermodel':'bcm_periodmembertree','fieldmapped':'period'},{'id':15,'model':1,'number':'Scenario','shortnumber':'S','membermodel':'bcm_scenemembertree','fieldmapped':'scenario'},{'id':16,'model':1,'number':'Process','shortnumber':'R','membermodel':'bcm_processmembertree','fieldmapped':'process'},{'id':17,'model':1,'number':'Currency','shortnumber':'C','membermodel':'bcm_currencymembertree','fieldmapped':'currency'},{'id':18,'model':1,'number':'AuditTrail','shortnumber':'T','membermodel':'bcm_audittrialmembertree','fieldmapped':'audittrail'}],
            'bcm_entitymembertree':[{'id':100,'model':1,'dimension':11,'number':'Entity','parent':0},{'id':101,'model':1,'dimension':11,'number':'G1','parent':100,'currency':701},{'id':102,'model':1,'dimension':11,'number':'C1','parent':101,'currency':701,'isleaf':true},{'id':103,'model':1,'dimension':11,'number':'H1','parent':101,'currency':701,'isleaf':true}],
            'bcm_accountmembertree':[{'id':200,'model':1,'dimension':12,'number':'Account','parent':0},{'id':201,'model':1,'dimension':12,'number':'A1','parent':200,'drcrdirect':'1','isleaf':true},{'id':202,'model':1,'dimension':12,'number':'A2','parent':200,'drcrdirect':'2','isleaf':true}],
            'bcm_fymembertree':[{'id':300,'model':1,'dimension':13,'number':'Year','parent':0},{'id':301,'model':1,'dimension':13,'number':'FY2024','parent':300,'isleaf':true}],
            'bcm_periodmembertree':[{'id':400,'model':1,'dimension':14,'number':'Period','parent':0},{'id':401,'model':1,'dimension':14,'number':'M_M01','parent':400,'isleaf':true}],
            'bcm_scenemembertree':[{'id':500,'model':1,'dimension':15,'number':'Scenario','parent':0},{'id':501,'model':1,'dimension':15,'number':'MRpt','parent':500,'isleaf':true}],
            'bcm_processmembertree':[{'id':600,'model':1,'dimension':16,'number':'Process','parent':0},{'id':601,'model':1,'dimension':16,'number':'RAdj','parent':600,'isleaf':true,'datasource':'2','isbizrule':true},{'id':602,'model':1,'dimension':16,'number':'IRpt','parent':600,'isleaf':true}],
            'bcm_currencymembertree':[{'id':700,'model':1,'dimension':17,'number':'Currency','parent':0},{'id':701,'model':1,'dimension':17,'number':'CNY','parent':700,'isleaf':true}],
            'bcm_audittrialmembertree':[{'id':800,'model':1,'dimension':18,'number':'AuditTrail','parent':0},{'id':802,'model':1,'dimension':18,'number':'ATTotal','parent':800},{'id':803,'model':1,'dimension':18,'number':'EntityInput','parent':802,'isleaf':true},{'id':801,'model':1,'dimension':18,'number':'ATRule','parent':802,'isleaf':true}],
            'bcm_dimension_ext':[{'id':60,'number':'G','model':1,'grouptype':'1'}],
            'bcm_extendsmodel':[{'id':70,'number':'DM1','model':1,'extendsgroup':60,'enable':true,'dimfieldentry':[{'dimension':12}]}],
            'bcm_structofextend':[{'id':81,'number':'AMT','model':1,'dimension':60,'datatype':'2','fieldmapped':'numext1'},{'id':82,'number':'RMK','model':1,'dimension':60,'datatype':'1','fieldmapped':'textext1'}],
            'bcm_extmodelfield':[{'id':91,'extmodel':70,'extfield':81,'seq':1},{'id':92,'extmodel':70,'extfield':82,'seq':2}],
            't_bcm_extenddata':[{'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fentity':'C1','forg':'C1','fscene':'MRpt','fyear':'FY2024','fperiod':'M_M01','fcurrency':'CNY','fprocess':'IRpt','faudittrail':'EntityInput','fid':1001,'faccount':'A1','fnumext1':100,'ftextext1':'a','fsid':'1001'},{'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fentity':'C1','forg':'C1','fscene':'MRpt','fyear':'FY2024','fperiod':'M_M01','fcurrency':'CNY','fprocess':'IRpt','faudittrail':'ATRule','fid':1002,'faccount':'A2','fnumext1':50,'ftextext1':'b','fsid':'1002'},{'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fentity':'C1','forg':'C1','fscene':'MRpt','fyear':'FY2024','fperiod':'M_M02','fcurrency':'CNY','fprocess':'IRpt','faudittrail':'EntityInput','fid':1003,'faccount':'A1','fnumext1':999,'ftextext1':'x','fsid':'1003'},{'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM2','fentity':'C1','forg':'C1','fscene':'MRpt','fyear':'FY2024','fperiod':'M_M01','fcurrency':'CNY','fprocess':'IRpt','faudittrail':'EntityInput','fid':1004,'faccount':'A1','fnumext1':7,'ftextext1':'y','fsid':'1004'}],
            't_bcm_extenddata_inv':[{'fid':900,'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fscenario':'MRpt','fyear':'FY2024','fperiod':'M_M01','forg':'C1','fmerge':'G1','finternalcompany':'H1','fentity':'C1','faccount':'A1','frelationtype':'1','fcategorized':'1','fdatatype':'1','fnumext':5},{'fid':901,'fmodelnumber':'SM1','fextendsgroup':'G','fdatamodel':'DM1','fscenario':'MRpt','fyear':'FY2024','fperiod':'M_M01','forg':'C1','fmerge':'G1','finternalcompany':'H1','fentity':'C1','faccount':'A2','frelationtype':'1','fcategorized':'1','fdatatype':'3','ftextext':'memo'}]}""";
    }

    /** The outline of a rule run: model M1 on C1, FY2024, M_M01, MRpt, IRpt, CNY and the given audit trail. */
    public static Outline outline(long auditTrailId, String auditTrail) {
        // Keys are dimension numbers, and each Pair is a member id and number taken from data():
        // 102 C1, 301 FY2024, 401 M_M01, 501 MRpt, 602 IRpt, 701 CNY.
        Map<String, Pair<Long, String>> scope = new HashMap<>();
        scope.put("Entity", Pair.onePair(102L, "C1"));
        scope.put("Year", Pair.onePair(301L, "FY2024"));
        scope.put("Period", Pair.onePair(401L, "M_M01"));
        scope.put("Scenario", Pair.onePair(501L, "MRpt"));
        scope.put("Process", Pair.onePair(602L, "IRpt"));
        scope.put("Currency", Pair.onePair(701L, "CNY"));
        // Only the audit trail varies; callers pass a matching id and number such as 803
        // "EntityInput" or 801 "ATRule", and nothing here checks that they match.
        scope.put("AuditTrail", Pair.onePair(auditTrailId, auditTrail));
        return new Outline("M1", scope);
    }
}
