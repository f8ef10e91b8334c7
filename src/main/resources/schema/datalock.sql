-- Data locks and the cube: data-lock stages, plans and their member settings, the staged lock scopes
-- kept per scene/year/period/currency with their organizations, the merge-control records cleared with an org,
-- member shield rules; and the host's OLAP cubes (kd.bos.olap stand-in), one per model (cube = model number).

-- Data-lock stages of a model's scene (stage: the order of the stage within the scene).
CREATE TABLE t_bcm_datalockscene (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fstage INT DEFAULT 0
);

-- Data-lock plans of a model's scene, tried in dseq order; dimension is the lock dimension.
CREATE TABLE t_bcm_datalockplanentity (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fdseq INT DEFAULT 0
);

-- The years and periods a plan covers: a year (none: every year) widened by yearscope ('0' the year only, '1' all
-- years, '2' the year and before, '3' the year and after), and the periods (none: every period).
CREATE TABLE t_bcm_datalockplanentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fyearscope VARCHAR(10) DEFAULT '0'
);
COMMENT ON TABLE t_bcm_datalockplanentry IS 'bcm_datalockplanentity.entryentity';

CREATE TABLE t_bcm_datalockplanperiods (
    fpkid BIGINT PRIMARY KEY,
    fentryid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0 COMMENT 'fbasedataid:bcm_periodmembertree'
);
COMMENT ON TABLE t_bcm_datalockplanperiods IS 'bcm_datalockplanentity.entryentity.periods';

-- Per plan and lock-dimension member (number): the stage whose submit locks it and the stage up to which it may be
-- edited.
CREATE TABLE t_bcm_datalocksettingentity (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fplanid BIGINT DEFAULT 0 COMMENT 'bcm_datalockplanentity',
    fsubmitstageid BIGINT DEFAULT 0 COMMENT 'bcm_datalockscene',
    feditstageid BIGINT DEFAULT 0 COMMENT 'bcm_datalockscene',
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

-- Lock scopes by member numbers: a stage lock (type '0') of one currency, its scheme, its lock-dimension members
-- (lockdim, a JSON array) and its cube scope (scopename); or the archive lock (type '1') of a scene/year/period, whose
-- currency is left blank: ' ', as the platform stores an empty text, which queryLockScope's currency filter expects.
CREATE TABLE t_bcm_lockscope (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fscene VARCHAR(100) DEFAULT '',
    fyear VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    fcurrency VARCHAR(100) DEFAULT ' ',
    fstageid BIGINT DEFAULT 0 COMMENT 'bcm_datalockscene',
    fschemeid BIGINT DEFAULT 0 COMMENT 'bcm_datalockplanentity',
    fcombinekey VARCHAR(255) DEFAULT '',
    fscopename VARCHAR(100) DEFAULT '',
    flockdim CLOB,
    ftype VARCHAR(10) DEFAULT '0'
);

-- The organizations (numbers) a stage lock covers.
CREATE TABLE t_bcm_lockscopeorg (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    flockscopeid BIGINT DEFAULT 0 COMMENT 'bcm_lockscope',
    forg VARCHAR(100) DEFAULT ''
);

-- Merge-control status of an organization (number) and currency in a scene/year/period.
CREATE TABLE t_bcm_mergecontrol (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgnumber VARCHAR(100) DEFAULT '',
    fcurrencynumber VARCHAR(100) DEFAULT '',
    fmergestatus VARCHAR(10) DEFAULT '',
    fcalculatestatus VARCHAR(10) DEFAULT '',
    fflowstatus VARCHAR(10) DEFAULT '',
    farchivestatus VARCHAR(10) DEFAULT '',
    fchkstatus VARCHAR(10) DEFAULT '',
    fcheckstatus VARCHAR(10) DEFAULT '',
    fprogressid BIGINT DEFAULT 0,
    fflowtaskid BIGINT DEFAULT 0 COMMENT 'bcm_flowtask',
    fbegintime TIMESTAMP,
    fendtime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user'
);
COMMENT ON TABLE t_bcm_mergecontrol IS 'bcm_mergecontrolstatus';

-- Shield rules of a model's dimension: rule is the text of the members a member shuts out ("Period:M_M13").
CREATE TABLE t_bcm_shieldrule (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    frule VARCHAR(2000) DEFAULT ''
);

-- The shield rule a member (by id) of a dimension carries.
CREATE TABLE t_bcm_shieldrulemember (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fmemberid BIGINT DEFAULT 0,
    fshieldruleid BIGINT DEFAULT 0 COMMENT 'bcm_shieldrule'
);

-- The host's cubes (kd.bos.olap). Data scopes of a cube (kind 'LockDataScope' or 'ShieldRule'), one row per
-- scope and dimension: members is a sorted JSON array of member numbers, ["*"] for every member.
CREATE TABLE t_olap_datascope (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fkind VARCHAR(50) DEFAULT '',
    fname VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fmembers CLOB
);

-- Members of a cube's dimensions: storage type (Stored, DynamicCalc, Shared; '' until set) and whether the member
-- aggregates through its parent_child members (parentfactor).
CREATE TABLE t_olap_member (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fnumber VARCHAR(100) DEFAULT '',
    fstoragetype VARCHAR(50) DEFAULT '',
    fparentfactor FLAG DEFAULT '0'
);

-- Aggregation factors of a cube's parent members: parent = sum of factor * member over its rows.
CREATE TABLE t_olap_aggfactor (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fparent VARCHAR(100) DEFAULT '',
    fmember VARCHAR(100) DEFAULT '',
    ffactor DECIMAL(23, 10) DEFAULT 0
);


-- Cells of a cube: members is the cell's members as "Dimension=Member;..." sorted by dimension; a measure's value is
-- a number (value) or a text (text).
CREATE TABLE t_olap_cell (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fmembers VARCHAR(2000) DEFAULT '',
    fmeasure VARCHAR(100) DEFAULT '',
    fvalue DECIMAL(23, 10),
    ftext VARCHAR(2000)
);
