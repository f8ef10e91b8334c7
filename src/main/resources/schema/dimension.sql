-- Dimensions and their members. A model (bcm_model) has dimensions (bcm_dimension: number such as 'Entity',
-- short number such as 'E', membermodel = the member-tree entity). Each member tree row belongs to a model and a
-- dimension, hangs under parent (0 for the root, whose number is the dimension number), and carries its long
-- number ('Entity!P1!C1'), level (root 1), isleaf, storagetype ('1' label, '2' stored, '3' shared copy of the
-- member copyfrom, '4' stored never shared), aggoprt ('1' +, '2' -, '3' *, '4' /, '5' ignore) and dseq (order
-- among its siblings). MemberReader fills a missing long number and level from the parent links.

CREATE TABLE t_bcm_dimension (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fshortnumber VARCHAR(50) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fmembermodel VARCHAR(100) DEFAULT '',
    fmemberform VARCHAR(100) DEFAULT '',
    ffieldmapped VARCHAR(100) DEFAULT '',
    fissysdimension FLAG DEFAULT '0',
    fisstage FLAG DEFAULT '0',
    fdseq INT DEFAULT 0
);

-- Entity (organization) members.
CREATE TABLE t_bcm_entitymembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fcslschemeid BIGINT DEFAULT 0 COMMENT 'bcm_cslscheme',
    fisinnerorg FLAG DEFAULT '0',
    fisexchangerate FLAG DEFAULT '0',
    forgcode VARCHAR(100) DEFAULT '',
    fshare FLAG DEFAULT '0'
);

-- Account members (accounttype AccountTypeEnum; exchange ExchangeEnum, the rate a conversion applies: blank = average
-- for profit and loss, closing for the others).
CREATE TABLE t_bcm_accountmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1',
    fdatatype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fiscaltype FLAG DEFAULT '0',
    fbaldirection FLAG DEFAULT '0',
    faccounttype VARCHAR(10) DEFAULT '',
    fexchange VARCHAR(10) DEFAULT ''
);

-- Period members: start (eff) and end (exp) month and day; an adjustment period (isadjust) takes its dates from relatednumber.
CREATE TABLE t_bcm_periodmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1',
    feffmonth INT DEFAULT 0,
    feffday INT DEFAULT 0,
    fexpmonth INT DEFAULT 0,
    fexpday INT DEFAULT 0,
    feffdate VARCHAR(50) DEFAULT '',
    fexpdate VARCHAR(50) DEFAULT '',
    flastperiod VARCHAR(100) DEFAULT '',
    frelatednumber VARCHAR(100) DEFAULT '',
    fisadjust FLAG DEFAULT '0',
    fuseyear VARCHAR(100) DEFAULT ''
);

-- Fiscal year members (FY2024 ...).
CREATE TABLE T_BCM_StructOfFY (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);
COMMENT ON TABLE T_BCM_StructOfFY IS 'bcm_fymembertree';

-- Scenario members.
CREATE TABLE t_bcm_scenemembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1',
    fisversioned FLAG DEFAULT '0',
    fscenequoteid BIGINT DEFAULT 0 COMMENT 'scenequote:bcm_scenemembertree',
    fdchangetype VARCHAR(20) DEFAULT 'YTD'
);

-- Currency members.
CREATE TABLE t_bcm_currencymembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- Process members; parentchild '1' marks the processes kept on a parent_child organization pair; datasource '2'
-- with isbizrule '1' marks an adjustment process business rules may write journals to.
CREATE TABLE t_bcm_processmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1',
    fparentchild VARCHAR(10) DEFAULT '0',
    fdatasource VARCHAR(10) DEFAULT '',
    fisbizrule FLAG DEFAULT '0'
);

-- Audit trail members.
CREATE TABLE t_bcm_audittrialmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- Internal company members.
CREATE TABLE t_bcm_icmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- Change type members.
CREATE TABLE t_bcm_changetypemembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- My company members.
CREATE TABLE t_bcm_mycompanymembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_mycompanymembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_mycompanymembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- Data sort members.
CREATE TABLE t_bcm_datasortmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_datasortmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_datasortmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- Multi-GAAP (rule) members.
CREATE TABLE t_bcm_multigaapmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_multigaapmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_multigaapmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- Members of the dimensions a user adds; dimension tells them apart.
CREATE TABLE t_bcm_userdefinedmembertree (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fparentid BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    flongnumber VARCHAR(2000) DEFAULT '',
    flevel INT DEFAULT 0,
    fisleaf FLAG DEFAULT '0',
    fstoragetype VARCHAR(10) DEFAULT '2',
    faggoprt VARCHAR(10) DEFAULT '1',
    fdseq INT DEFAULT 0,
    fcopyfromid BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable VARCHAR(10) DEFAULT '1'
);

-- One-to-one parts of the entity and account members.
CREATE TABLE t_bcm_entitymembertree_part (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fisouterorg FLAG DEFAULT '0'
);
COMMENT ON TABLE t_bcm_entitymembertree_part IS 'bcm_entitymembertree.entitypart';

CREATE TABLE t_bcm_accountmembertree_part (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fisaccountoffset FLAG DEFAULT '0'
);
COMMENT ON TABLE t_bcm_accountmembertree_part IS 'bcm_accountmembertree.accountpart';

-- Periods in which an internal company member is forbidden (inner or outer org versions).
CREATE TABLE t_bcm_icmembertree_forbid (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fforbiddeneffdate TIMESTAMP,
    fforbiddenexpdate TIMESTAMP,
    fforbiddentype VARCHAR(10) DEFAULT ''
);
COMMENT ON TABLE t_bcm_icmembertree_forbid IS 'bcm_icmembertree.forbiddenrecords';
