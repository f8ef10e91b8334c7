-- Upgrade services (check templates, intelligent-schedule parameters, extension presets, config settings moved to the
-- base layer's parameters) and event subscriptions.

-- Check templates: diff mode and method ("mode.method" codes of DiffModeEnum/DiffMethodEnum), check config
-- (a multi-select code list; "8" = follow the merge-order rule) and the diff-mode formula.
CREATE TABLE t_bcm_checktmpl (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fisenable FLAG DEFAULT '1',
    ftemplatecatalogid BIGINT DEFAULT 0 COMMENT 'bcm_checktmplcatalog',
    fdiffmode VARCHAR(10) DEFAULT '',
    fdiffmethod VARCHAR(10) DEFAULT '',
    fcheckconfig VARCHAR(255) DEFAULT '',
    fdiffmodeformula VARCHAR(2000) DEFAULT ''
);

-- Check-report layouts and their columns.
CREATE TABLE t_bcm_checkrptlot (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model'
);

CREATE TABLE t_bcm_checkrptlotentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fcolumnnumber VARCHAR(100) DEFAULT '',
    fisshow FLAG DEFAULT '1',
    fsortorder INT DEFAULT 0
);
COMMENT ON TABLE t_bcm_checkrptlotentry IS 'bcm_checkrptlot.entryentity';

-- Intelligent schedules: each entry runs an operation (DispatchTypeEnum value) with a parameter row.
CREATE TABLE T_BCM_IntelSchedule (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model'
);

CREATE TABLE T_BCM_IntelScheduleEntry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fexecparamid BIGINT DEFAULT 0 COMMENT 'bcm_dspparamentity',
    fexecoperation VARCHAR(50) DEFAULT ''
);
COMMENT ON TABLE T_BCM_IntelScheduleEntry IS 'bcm_intelschedule.entryentity';

-- Schedule parameters: the old columns of each operation; fmulentity/fmulprocess hold JSON lists.
CREATE TABLE t_bcm_dspparamentity (
    fid BIGINT PRIMARY KEY,
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fscenarioid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fmergeentity BIGINT DEFAULT 0 COMMENT 'mergeentity:bcm_entitymembertree',
    fcaltype VARCHAR(10) DEFAULT '',
    fcalrange VARCHAR(10) DEFAULT '',
    fstaticstockable FLAG DEFAULT '0',
    fdynamicstockable FLAG DEFAULT '0',
    fsrcscenarioid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fyearoffset INT DEFAULT 0,
    fperiodoffset INT DEFAULT 0,
    feffectiverange VARCHAR(10) DEFAULT '',
    fmergeset VARCHAR(10) DEFAULT '',
    fmergeradiogroup VARCHAR(10) DEFAULT '',
    fecradiogroup VARCHAR(10) DEFAULT '',
    fpcradiogroup VARCHAR(10) DEFAULT '',
    fchkradiogroup VARCHAR(10) DEFAULT '',
    frightoffsetgroup VARCHAR(10) DEFAULT '',
    fmulentity CLOB,
    fmulprocess CLOB,
    foptype VARCHAR(10) DEFAULT '',
    fmergeflowstatus VARCHAR(10) DEFAULT '',
    fcomfortablecurrency VARCHAR(10) DEFAULT '',
    fisexecuteorder FLAG DEFAULT '0',
    fisreexecute FLAG DEFAULT '0'
);

-- The split-off table of the parameters: the sub-page config (JSON, or Base64 for continue_entry), same fid.
CREATE TABLE t_bcm_dspparamentity_s (
    fid BIGINT PRIMARY KEY,
    fsubpageconfig CLOB
);

-- Multi-select base data of a parameter row (fid): formula templates, common papers, investment papers.
CREATE TABLE t_bcm_dspparamentry (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0
);

CREATE TABLE t_bcm_dsppapertemplate (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0
);

CREATE TABLE t_bcm_dspinvelimtemplate (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0
);

-- Extension dimensions (the groups of extended data: grouptype ExtendDimGroupType, number the group number), their member tree (numbers Extends!INTR!..., a node's fvalue may hold its enum item id),
-- members, enum items and values; each has a zh_CN (etc.) name table _l keyed by a text fpkid.
CREATE TABLE t_bcm_dimension_ext (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fgrouptype VARCHAR(10) DEFAULT '1',
    fisparticipmerge FLAG DEFAULT '0'
);

CREATE TABLE t_bcm_structofextend (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fdescription VARCHAR(2000) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension_ext',
    fmemberid BIGINT DEFAULT 0 COMMENT 'bcm_membofextend',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_structofextend',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fissysmember FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    fisparticipmerge FLAG DEFAULT '0',
    fdatatype VARCHAR(10) DEFAULT '',
    fvalue VARCHAR(255) DEFAULT '',
    fexchange VARCHAR(10) DEFAULT '',
    fentryrate VARCHAR(10) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1',
    fseq INT DEFAULT 0,
    ffieldmapped VARCHAR(100) DEFAULT '',
    fcreatorid BIGINT DEFAULT 0 COMMENT 'creator:',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'modifier:',
    fmodifytime TIMESTAMP,
    fdisablerid BIGINT DEFAULT 0 COMMENT 'disabler:',
    fdpropertyid1 BIGINT DEFAULT 0,
    fdpropertyid2 BIGINT DEFAULT 0,
    fdpropertyid3 BIGINT DEFAULT 0,
    fdpropertyid4 BIGINT DEFAULT 0,
    fdpropertyid5 BIGINT DEFAULT 0,
    fdpropertyid6 BIGINT DEFAULT 0,
    fdpropertyid7 BIGINT DEFAULT 0,
    fdpropertyid8 BIGINT DEFAULT 0,
    fdpropertyid9 BIGINT DEFAULT 0,
    fdpropertyid10 BIGINT DEFAULT 0,
    fcopyfrom BIGINT DEFAULT 0
);

CREATE TABLE t_bcm_structofextend_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    flocaleid VARCHAR(10) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fdescription VARCHAR(2000) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT ''
);

CREATE TABLE t_bcm_membofextend (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension_ext',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1',
    fcreatorid BIGINT DEFAULT 0 COMMENT 'creator:',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'modifier:',
    fmodifytime TIMESTAMP
);

CREATE TABLE t_bcm_membofextend_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    flocaleid VARCHAR(10) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT ''
);

CREATE TABLE t_bcm_enumitem (
    fid BIGINT PRIMARY KEY,
    fname VARCHAR(255) DEFAULT '',
    fdatatype VARCHAR(10) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension_ext',
    fissysenumitem FLAG DEFAULT '0'
);

CREATE TABLE t_bcm_enumitem_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    flocaleid VARCHAR(10) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

CREATE TABLE t_bcm_enumValue (
    fid BIGINT PRIMARY KEY,
    fname VARCHAR(255) DEFAULT '',
    fenumvalue VARCHAR(255) DEFAULT '',
    fdatatype VARCHAR(10) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension_ext',
    fenumitemid BIGINT DEFAULT 0 COMMENT 'bcm_enumitem',
    fissysenumvalue FLAG DEFAULT '0'
);

CREATE TABLE t_bcm_enumValue_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    flocaleid VARCHAR(10) DEFAULT '',
    fenumvalue VARCHAR(255) DEFAULT ''
);

-- Extension models (INTR_CONSOL ...) and the extension fields (tree nodes) linked to them.
CREATE TABLE t_bcm_extendsmodel (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdescription VARCHAR(2000) DEFAULT ' ',
    fextendsgroupid BIGINT DEFAULT 0 COMMENT 'bcm_dimension_ext',
    fisconvert FLAG DEFAULT '0',
    fenable FLAG DEFAULT '1'
);

CREATE TABLE t_bcm_extmodelfield (
    fid BIGINT PRIMARY KEY,
    fextmodelid BIGINT DEFAULT 0 COMMENT 'bcm_extendsmodel',
    fextfield BIGINT DEFAULT 0 COMMENT 'extfield:bcm_structofextend',
    fseq INT DEFAULT 0,
    funiquecheck FLAG DEFAULT '0',
    fisnecessary FLAG DEFAULT '0'
);

-- Config settings per model (model 0: global) by number (CM0xx); fconfig is the value, fjson its extra JSON.
CREATE TABLE t_bcm_configsetting (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fconfig VARCHAR(2000) DEFAULT '',
    fjson CLOB,
    fdescriptioin VARCHAR(2000) DEFAULT '' COMMENT 'description:',
    fignoredimensionlesreport FLAG DEFAULT '0',
    flinkcreatetype VARCHAR(10) DEFAULT '',
    fisenable FLAG DEFAULT '1',
    fmodifierid BIGINT DEFAULT 0 COMMENT 'modifier:',
    fmodifytime TIMESTAMP
);

-- Entries of a config setting (CM034 ...): base data type, member and range.
CREATE TABLE t_bcm_configparam (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fbasetype VARCHAR(100) DEFAULT '',
    fmemberid BIGINT DEFAULT 0 COMMENT 'member:',
    frangevalue INT DEFAULT 0
);
COMMENT ON TABLE t_bcm_configparam IS 'bcm_configsetting.entryentity';

-- Multi-select exception scenarios of a config setting (fid).
CREATE TABLE t_bcm_exceptionscenario (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0
);

-- Adjustment business-type configs per model and number, their types and float colors.
CREATE TABLE t_bcm_adjbiztypecfg (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT ''
);
COMMENT ON TABLE t_bcm_adjbiztypecfg IS 'bcm_adjustbiztypeconfig';

CREATE TABLE t_bcm_adjbiztypecfgentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisshow FLAG DEFAULT '1',
    fbusinesstypevalue VARCHAR(100) DEFAULT '',
    fpresetname VARCHAR(255) DEFAULT '',
    fshowname VARCHAR(255) DEFAULT '',
    fentrydescription VARCHAR(2000) DEFAULT ''
);
COMMENT ON TABLE t_bcm_adjbiztypecfgentry IS 'bcm_adjustbiztypeconfig.entryentity';

CREATE TABLE t_bcm_floatcolor (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisenable FLAG DEFAULT '1',
    fictype VARCHAR(10) DEFAULT '',
    fcolor VARCHAR(50) DEFAULT ''
);
COMMENT ON TABLE t_bcm_floatcolor IS 'bcm_adjustbiztypeconfig.floatcolor';

-- Audit-log settings per model.
CREATE TABLE t_bcm_logsetting (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fisopenauditlog FLAG DEFAULT '0',
    fmodifierid BIGINT DEFAULT 0 COMMENT 'modifier:',
    fmodifydate TIMESTAMP
);

-- Base-data mappings per model; each entry maps a base-data object (config) to a dimension under a name (cusname,
-- the sheet of the member-mapping workbook). Status '1' = enabled.
CREATE TABLE t_bcm_bdmapping (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '0'
);

CREATE TABLE t_bcm_bdmappingentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fconfigid BIGINT DEFAULT 0 COMMENT 'bos_entityobject',
    fcusname VARCHAR(255) DEFAULT '',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension'
);
COMMENT ON TABLE t_bcm_bdmappingentry IS 'bcm_bdmapping.entryentity';

-- The host's business objects (number = the object's entity number, e.g. bd_customer).
CREATE TABLE t_bos_entityobject (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- The host's event subscriptions: an event (eventnumber, e.g. bd_customer.save) served by a service whose config
-- is JSON ({"value": {"appid": ..., "class": ...}}); status '1' = enabled.
CREATE TABLE t_evt_subscription (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    feventnumber VARCHAR(255) DEFAULT '',
    fservicenumber VARCHAR(100) DEFAULT '',
    fserviceconfig CLOB,
    fstatus FLAG DEFAULT '0',
    fmodifierid BIGINT DEFAULT 0 COMMENT 'modifier:',
    fmodifydate TIMESTAMP
);
