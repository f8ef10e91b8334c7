-- Integration, extended data and currency conversion (helper integ).

-- Special rate plans of a model: a plan names the rate organization (an entity member with isexchangerate) whose
-- rates convert the organizations in its ranges (entryentity; none: every organization), for one scenario (0: all)
-- in the years and periods its effective entries cover; plans of higher executionorder are tried first.
CREATE TABLE t_bcm_specialrate (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fstatus VARCHAR(10) DEFAULT '1',
    fscenarioid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fexecutionorder INT DEFAULT 0,
    fexchangerateid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fisautoconvert FLAG DEFAULT '1'
);

CREATE TABLE t_bcm_specialrateentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fmemberid BIGINT DEFAULT 0,
    fmembbound INT DEFAULT 10,
    fpropertyid BIGINT DEFAULT 0 COMMENT 'propertyid:bcm_dimensionproperty'
);
COMMENT ON TABLE t_bcm_specialrateentry IS 'bcm_specialrate.entryentity';

CREATE TABLE t_bcm_specialrateeffect (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    feffectiveyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    feffectiveperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fapplytype VARCHAR(10) DEFAULT '',
    fyearscope VARCHAR(10) DEFAULT ''
);
COMMENT ON TABLE t_bcm_specialrateeffect IS 'bcm_specialrate.effective';

-- The base conversion plan of a model (scenario 0): its rate organization, whether organizations convert
-- automatically and the audit trail converted data is written under (convertaudittrial; none: each row keeps its own).
CREATE TABLE t_bcm_basecvtformula (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fscenarioid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fexchangerateid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fisautoconvert FLAG DEFAULT '1',
    fconvertaudittrialid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree'
);

-- Custom properties of a dimension (member ranges may be given over their values).
CREATE TABLE t_bcm_dimensionproperty (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension'
);

-- Report templates (group: the id of the template's first version, shared by its versions), the reports made from them per organization, scene, year, period and currency (data and
-- spreadjson: the saved snapshot), the report list rows with their preparation status (ReportStatusEnum) and
-- the tasks on reports (status '0' to do, '1' executing, '2' done).
CREATE TABLE t_bcm_templateentity (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fversionnumber DECIMAL(10, 2),
    fissavebydim FLAG DEFAULT '1',
    ftemplatetype VARCHAR(10) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '1',
    fusage VARCHAR(10) DEFAULT '1',
    fgroup BIGINT DEFAULT 0,
    fsequence INT DEFAULT 0,
    fstageid BIGINT DEFAULT 0 COMMENT 'bcm_datalockscene',
    fdata CLOB
);

CREATE TABLE t_bcm_reportentity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_templateentity',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fsceneid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    ffyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    freportstatus VARCHAR(10) DEFAULT 'A',
    fdata CLOB,
    fspreadjson CLOB,
    fmodifytime TIMESTAMP
);

CREATE TABLE t_bcm_reportlistentity (
    fid BIGINT PRIMARY KEY,
    freportid BIGINT DEFAULT 0 COMMENT 'bcm_reportentity',
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_templateentity',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fsceneid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    ffyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    freportstatus VARCHAR(10) DEFAULT 'A'
);

CREATE TABLE t_bcm_reporttask (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_templateentity',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fsceneid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    ffyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    freportid BIGINT DEFAULT 0 COMMENT 'bcm_reportentity',
    fstatus VARCHAR(10) DEFAULT '0'
);

-- Integration products (the systems a scheme takes data from or gives it to; isdi: a DI collection product),
-- schemes (model, source product issrc, target product), the source system's dimensions (isbaseentlist) and the
-- dimension mappings of a scheme (bcm_isdimmap, mappedtype DimMappTypeEnum: target dimensions with their default
-- members, source dimensions).
CREATE TABLE t_bcm_isproduct (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fisdi FLAG DEFAULT '0'
);

CREATE TABLE t_bcm_isscheme (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fissrcid BIGINT DEFAULT 0 COMMENT 'bcm_isproduct',
    fistargid BIGINT DEFAULT 0 COMMENT 'bcm_isproduct',
    fstatus VARCHAR(10) DEFAULT '1',
    fenable FLAG DEFAULT '1',
    fismulticurrency FLAG DEFAULT '0',
    fmulticurrency FLAG DEFAULT '0',
    flocation VARCHAR(255) DEFAULT '',
    feffectivedate TIMESTAMP,
    fexpiringdate TIMESTAMP,
    fversionnumber DECIMAL(10, 2) DEFAULT 1,
    fdescription VARCHAR(2000) DEFAULT '',
    fcustomserviceid BIGINT DEFAULT 0 COMMENT 'bcm_iscustomservice',
    fisschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

CREATE TABLE t_bcm_isbaseentlist (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fproductid BIGINT DEFAULT 0 COMMENT 'bcm_isproduct',
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fentitynumber VARCHAR(100) DEFAULT ''
);

CREATE TABLE t_bcm_isdimmap (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(255) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fmappedtype VARCHAR(10) DEFAULT '',
    fsequence INT DEFAULT 0,
    fpubmappingid BIGINT DEFAULT 0,
    finheritancescheme BIGINT DEFAULT 0,
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

CREATE TABLE t_bcm_isdimmaptargentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    ftagdimtype VARCHAR(100) DEFAULT '',
    ftagdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    ftagbyfrom INT DEFAULT 0
);
COMMENT ON TABLE t_bcm_isdimmaptargentry IS 'bcm_isdimmap.isdimmaptargentry';

-- The default member of a target dimension (tagmemb: the member's id in the dimension's member tree).
CREATE TABLE t_bcm_isdimmaptargdefval (
    fdetailid BIGINT PRIMARY KEY,
    fentryid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    ftagmemb BIGINT DEFAULT 0,
    ftagmemname VARCHAR(255) DEFAULT '',
    ftargetmemnum VARCHAR(100) DEFAULT ''
);
COMMENT ON TABLE t_bcm_isdimmaptargdefval IS 'bcm_isdimmap.isdimmaptargentry.isdimmaptargdefval';

CREATE TABLE t_bcm_isdimmapsrcentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fsrcdimtype VARCHAR(100) DEFAULT '',
    fsrcdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_isbaseentlist',
    fsrcbyfrom INT DEFAULT 0
);
COMMENT ON TABLE t_bcm_isdimmapsrcentry IS 'bcm_isdimmap.isdimmapsrcentry';

CREATE TABLE t_bcm_isdimmapsrcdefval (
    fdetailid BIGINT PRIMARY KEY,
    fentryid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fsrcmemnumber VARCHAR(100) DEFAULT ''
);
COMMENT ON TABLE t_bcm_isdimmapsrcdefval IS 'bcm_isdimmap.isdimmapsrcentry.isdimmapsrcdefval';

-- Member mappings: a source member (srcmembnumber) mapped to a target member (targmembnumber, targmembid) in a
-- scheme's dimension mapping (dimmapid) or in a public base-data mapping entry (pubmappingid), in order dseq;
-- issinglemapentry holds the source dimensions and members. ismapjson: the mapping's sheet snapshot.
CREATE TABLE t_bcm_issinglemap (
    fid BIGINT PRIMARY KEY,
    fschemeid BIGINT DEFAULT 0 COMMENT 'schemeid:bcm_isscheme',
    fdimmapid BIGINT DEFAULT 0,
    fpubmappingid BIGINT DEFAULT 0,
    fscope VARCHAR(10) DEFAULT '1',
    fsrcmembnumber VARCHAR(255) DEFAULT '',
    fsrcmembname VARCHAR(255) DEFAULT '',
    ftargmembid BIGINT DEFAULT 0,
    ftargmembnumber VARCHAR(255) DEFAULT '',
    ftargmembname VARCHAR(255) DEFAULT '',
    fdseq INT DEFAULT 0,
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatetime TIMESTAMP
);

CREATE TABLE t_bcm_issinglemapentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fsrcdim BIGINT DEFAULT 0,
    fsrcmembid BIGINT DEFAULT 0,
    fsrcmemnumber VARCHAR(255) DEFAULT ''
);
COMMENT ON TABLE t_bcm_issinglemapentry IS 'bcm_issinglemap.issinglemapentry';

CREATE TABLE t_bcm_ismapjson (
    fid BIGINT PRIMARY KEY,
    fdimmapid BIGINT DEFAULT 0,
    ftype VARCHAR(10) DEFAULT '',
    fspreadjson CLOB,
    fdata CLOB
);

-- Conversion status of an organization's data (scene, year, period, source currency, process) into a currency
-- (cvtcurrency): ConvertStatusEnum, '1' converted, '2' data changed since.
CREATE TABLE t_bcm_convertstatus (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fcvtcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fprocess VARCHAR(100) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '1',
    fmodifytime TIMESTAMP
);

-- The import modes of a scheme (importmode: ISImpModeEnum) and the member ranges a report template applies to
-- (entity: the member-tree entity; range: RangeEnum).
CREATE TABLE t_bcm_isimportmode (
    fid BIGINT PRIMARY KEY,
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fimportmode VARCHAR(10) DEFAULT ''
);

CREATE TABLE t_bcm_templaterange (
    fid BIGINT PRIMARY KEY,
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_templateentity',
    fentity VARCHAR(100) DEFAULT '',
    fmemberid BIGINT DEFAULT 0,
    frange INT DEFAULT 10
);

-- The collection runs of schemes for organizations in a scenario, year and period: collectstatus
-- (CollectStatusEnum: 0 ready, 1 collecting, 2 collected, 3 failed), the message of a failure and the schedule log.
CREATE TABLE t_bcm_isschemeexecuterec (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    forgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fscenarioid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    ffyid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fcollectstatus VARCHAR(10) DEFAULT '0',
    fmessage VARCHAR(2000) DEFAULT '',
    flogid BIGINT DEFAULT 0,
    fmodifytime TIMESTAMP
);

-- Combined mappings of a scheme (bcm_isgroupmap): target members (isgrouptargmapentry) taken from source members
-- (isgroupsrcmapentry, by priority) or expressions (isgroupsrcexprentry), for a template (none: all templates).
CREATE TABLE t_bcm_isgroupmap (
    fid BIGINT PRIMARY KEY,
    fschemeid BIGINT DEFAULT 0 COMMENT 'schemeid:bcm_isscheme',
    fdimmapid BIGINT DEFAULT 0,
    ftemplateid BIGINT DEFAULT 0 COMMENT 'templateid:bcm_templateentity',
    fdseq INT DEFAULT 0,
    fgroup VARCHAR(100) DEFAULT '',
    fcomputeoprt VARCHAR(10) DEFAULT '',
    fisdyna FLAG DEFAULT '0',
    fsrctype VARCHAR(10) DEFAULT '',
    forder INT DEFAULT 0,
    flevel INT DEFAULT 0,
    fweight INT DEFAULT 0
);

CREATE TABLE t_bcm_isgrouptargmapentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    ftarmember BIGINT DEFAULT 0,
    ftardimension BIGINT DEFAULT 0,
    ftarmembnumber VARCHAR(255) DEFAULT '',
    ftarmembname VARCHAR(255) DEFAULT ''
);
COMMENT ON TABLE t_bcm_isgrouptargmapentry IS 'bcm_isgroupmap.isgrouptargmapentry';

CREATE TABLE t_bcm_isgroupsrcmapentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fpriority INT DEFAULT 0,
    fsrcmember BIGINT DEFAULT 0,
    fsrcdimension BIGINT DEFAULT 0,
    fsrcmembnumber VARCHAR(255) DEFAULT '',
    fsrcmembname VARCHAR(255) DEFAULT '',
    fisdynadim FLAG DEFAULT '0',
    fscope VARCHAR(10) DEFAULT '',
    fistext FLAG DEFAULT '0',
    fsrcpropertyid BIGINT DEFAULT 0
);
COMMENT ON TABLE t_bcm_isgroupsrcmapentry IS 'bcm_isgroupmap.isgroupsrcmapentry';

CREATE TABLE t_bcm_isgroupsrcexprentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fexpressions VARCHAR(2000) DEFAULT ''
);
COMMENT ON TABLE t_bcm_isgroupsrcexprentry IS 'bcm_isgroupmap.isgroupsrcexprentry';

-- Sheet mappings of a scheme, the page dimensions they select and their cell mappings (sheetmappingid).
CREATE TABLE t_bcm_issheetmapping (
    fid BIGINT PRIMARY KEY,
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

CREATE TABLE t_bcm_isspagedimselect (
    fid BIGINT PRIMARY KEY,
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fdimension VARCHAR(100) DEFAULT '',
    fmember VARCHAR(100) DEFAULT ''
);

CREATE TABLE t_bcm_iscellmappingdata (
    fid BIGINT PRIMARY KEY,
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fsheetmappingid BIGINT DEFAULT 0,
    fdata CLOB
);

-- The organizations a scheme applies to: a member (entity) or a custom property value (property, propertyvalue)
-- with a range (RangeEnum); applytype '0' leaves the range out again.
CREATE TABLE t_bcm_isschemeassignentity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    ftextname VARCHAR(255) DEFAULT '',
    fpropertyid BIGINT DEFAULT 0 COMMENT 'bcm_dimensionproperty',
    fpropertyvalueid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    frange INT DEFAULT 10,
    fapplytype VARCHAR(10) DEFAULT '1'
);

-- Initial rules of a scheme, in order.
CREATE TABLE t_bcm_iniruledata (
    fid BIGINT PRIMARY KEY,
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_isscheme',
    ftype VARCHAR(10) DEFAULT '',
    fvalue VARCHAR(2000) DEFAULT '',
    fordernum INT DEFAULT 0,
    fcreaterid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatedate TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifydate TIMESTAMP
);

-- Custom services schemes call, the data centers of other systems and the other models (NG) data is fetched from:
-- the model's address (userurl), the user and its stored password, and the data center the user logs in at.
CREATE TABLE t_bcm_iscustomservice (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fcloudid VARCHAR(100) DEFAULT '',
    fappid VARCHAR(100) DEFAULT '',
    fmethod VARCHAR(100) DEFAULT '',
    fclasspath VARCHAR(255) DEFAULT ''
);

CREATE TABLE t_bcm_tdp_datacenter (
    fid BIGINT PRIMARY KEY,
    fappid VARCHAR(100) DEFAULT '',
    fpassword VARCHAR(255) DEFAULT '',
    faddress VARCHAR(255) DEFAULT '',
    fdatasource VARCHAR(100) DEFAULT ''
);

CREATE TABLE t_bcm_ngmodel (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fuserurl VARCHAR(255) DEFAULT '',
    fphonenumber VARCHAR(100) DEFAULT '',
    fpassword VARCHAR(255) DEFAULT '',
    ftdpdatacenterid BIGINT DEFAULT 0 COMMENT 'tdpdatacenterid:bcm_tdp_datacenter'
);

-- Extended data of a model (modelnumber: the show number) by group and data model (datamodel: bcm_extendsmodel number):
-- a row's members are held in the columns of the dimensions (Entity also in org; user dimensions in their fieldmapped
-- column dim1..dim6) and its extended fields in their fieldmapped columns (numext*, textext*, dateext*); src is where
-- the row came from. Transaction groups keep theirs in t_bcm_extenddata_bus.
CREATE TABLE t_bcm_extenddata (
    fid BIGINT PRIMARY KEY,
    fsid VARCHAR(100) DEFAULT '',
    fmodelnumber VARCHAR(100) DEFAULT '',
    fextendsgroup VARCHAR(100) DEFAULT '',
    fdatamodel VARCHAR(100) DEFAULT '',
    fentity VARCHAR(100) DEFAULT '',
    forg VARCHAR(100) DEFAULT '',
    fscene VARCHAR(100) DEFAULT '' COMMENT 'scenario:',
    fyear VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    fcurrency VARCHAR(100) DEFAULT '',
    fprocess VARCHAR(100) DEFAULT '',
    faccount VARCHAR(100) DEFAULT '',
    finternalcompany VARCHAR(100) DEFAULT '',
    fchangetype VARCHAR(100) DEFAULT '',
    faudittrail VARCHAR(100) DEFAULT '',
    fdim1 VARCHAR(100) DEFAULT '',
    fdim2 VARCHAR(100) DEFAULT '',
    fdim3 VARCHAR(100) DEFAULT '',
    fdim4 VARCHAR(100) DEFAULT '',
    fdim5 VARCHAR(100) DEFAULT '',
    fdim6 VARCHAR(100) DEFAULT '',
    fnumext1 DECIMAL(38, 10),
    fnumext2 DECIMAL(38, 10),
    fnumext3 DECIMAL(38, 10),
    ftextext1 VARCHAR(2000),
    ftextext2 VARCHAR(2000),
    fdateext1 TIMESTAMP,
    fsrc VARCHAR(100) DEFAULT ''
);

CREATE TABLE t_bcm_extenddata_bus (
    fid BIGINT PRIMARY KEY,
    fsid VARCHAR(100) DEFAULT '',
    fmodelnumber VARCHAR(100) DEFAULT '',
    fextendsgroup VARCHAR(100) DEFAULT '',
    fdatamodel VARCHAR(100) DEFAULT '',
    fentity VARCHAR(100) DEFAULT '',
    forg VARCHAR(100) DEFAULT '',
    fscene VARCHAR(100) DEFAULT '' COMMENT 'scenario:',
    fyear VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    fcurrency VARCHAR(100) DEFAULT '',
    fprocess VARCHAR(100) DEFAULT '',
    faccount VARCHAR(100) DEFAULT '',
    finternalcompany VARCHAR(100) DEFAULT '',
    fchangetype VARCHAR(100) DEFAULT '',
    faudittrail VARCHAR(100) DEFAULT '',
    fdim1 VARCHAR(100) DEFAULT '',
    fdim2 VARCHAR(100) DEFAULT '',
    fdim3 VARCHAR(100) DEFAULT '',
    fdim4 VARCHAR(100) DEFAULT '',
    fdim5 VARCHAR(100) DEFAULT '',
    fdim6 VARCHAR(100) DEFAULT '',
    fnumext1 DECIMAL(38, 10),
    fnumext2 DECIMAL(38, 10),
    fnumext3 DECIMAL(38, 10),
    ftextext1 VARCHAR(2000),
    ftextext2 VARCHAR(2000),
    fdateext1 TIMESTAMP,
    fsrc VARCHAR(100) DEFAULT ''
);

-- Middle-library data: amounts (or texts) of a source system by its members, loaded in batches (batchname) of a
-- load (ssid).
CREATE TABLE t_bcm_dsmddata (
    fid BIGINT PRIMARY KEY,
    fssid BIGINT DEFAULT 0,
    fbatchname VARCHAR(100) DEFAULT '',
    famount DECIMAL(38, 10),
    ftext VARCHAR(2000),
    fentity VARCHAR(100) DEFAULT '',
    ffy VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    fscenario VARCHAR(100) DEFAULT '',
    fmultigaap VARCHAR(100) DEFAULT '',
    fcurrency VARCHAR(100) DEFAULT '',
    faccount VARCHAR(100) DEFAULT '',
    fchangetype VARCHAR(100) DEFAULT '',
    faudittrail VARCHAR(100) DEFAULT '',
    fprocess VARCHAR(100) DEFAULT '',
    fdatasort VARCHAR(100) DEFAULT '',
    finternalcompany VARCHAR(100) DEFAULT '',
    fmycompany VARCHAR(100) DEFAULT '',
    fdim1 VARCHAR(100) DEFAULT '',
    fdim2 VARCHAR(100) DEFAULT '',
    fdim3 VARCHAR(100) DEFAULT '',
    fdim4 VARCHAR(100) DEFAULT '',
    fdim5 VARCHAR(100) DEFAULT '',
    fdim6 VARCHAR(100) DEFAULT ''
);
