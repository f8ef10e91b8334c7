-- Adjustment entries: heads (bcm_rptadjust) and their rows (bcm_rptadjustdata); progress and operation logs.

CREATE TABLE t_bcm_rptadjust (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '',
    fentity BIGINT DEFAULT 0 COMMENT 'entity:bcm_entitymembertree',
    fbelongorg BIGINT DEFAULT 0 COMMENT 'belongorg:bcm_entitymembertree',
    fprocess VARCHAR(100) DEFAULT '',
    fbussnesstype VARCHAR(100) DEFAULT '',
    flinkcreatetype VARCHAR(10) DEFAULT '',
    fbalancetype INT DEFAULT 0,
    fjournaltype VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(2000) DEFAULT '',
    fsourcetype VARCHAR(10) DEFAULT '',
    fmultiplecurrency FLAG DEFAULT '0',
    fcvtbeforecurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fentrysource VARCHAR(10) DEFAULT '',
    fextendfrom VARCHAR(100) DEFAULT '',
    fextend BIGINT DEFAULT 0,
    ftemplatecatalogid BIGINT DEFAULT 0,
    faudittrailid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree',
    fcheckstatus VARCHAR(10) DEFAULT '',
    flinkagelinksource BIGINT DEFAULT 0,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fdata CLOB,
    fspreadjson CLOB
);

CREATE TABLE t_bcm_rptadjustdata (
    fid BIGINT PRIMARY KEY,
    fadjustid BIGINT DEFAULT 0 COMMENT 'bcm_rptadjust',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    forgid BIGINT DEFAULT 0 COMMENT 'entity:bcm_entitymembertree',
    fmergeid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fprocessid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    fmultigaapid BIGINT DEFAULT 0 COMMENT 'bcm_multigaapmembertree',
    fdatasortid BIGINT DEFAULT 0 COMMENT 'bcm_datasortmembertree',
    faudittrailid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree',
    fmycompanyid BIGINT DEFAULT 0 COMMENT 'bcm_mycompanymembertree',
    finternalcompanyid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    fdim1id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fdim2id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fdim3id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fdim4id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fdim5id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fdim6id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fgroupnum VARCHAR(50) DEFAULT '',
    fdseq VARCHAR(50) DEFAULT '',
    fshowseq INT DEFAULT 0,
    fisdefaultcurrency FLAG DEFAULT '0',
    fdescription VARCHAR(2000) DEFAULT '',
    fentrysource VARCHAR(10) DEFAULT '',
    fcalculatecontent VARCHAR(2000) DEFAULT '',
    fruleexpr VARCHAR(2000) DEFAULT '',
    fcheckrecordentry BIGINT DEFAULT 0,
    frate DECIMAL(23, 10) DEFAULT 0,
    folaporg VARCHAR(100) DEFAULT '',
    fentryrowtype VARCHAR(10) DEFAULT '',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fdebit DECIMAL(23, 10) DEFAULT 0,
    fcredit DECIMAL(23, 10) DEFAULT 0,
    fsummoney DECIMAL(23, 10) DEFAULT 0,
    fcvtbeforedebit DECIMAL(23, 10) DEFAULT 0,
    fcvtbeforecredit DECIMAL(23, 10) DEFAULT 0,
    fcvtbeforesummoney DECIMAL(23, 10) DEFAULT 0
);

CREATE TABLE t_bcm_adjustprogressentity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fbegintime TIMESTAMP
);

CREATE TABLE t_bcm_adjustoper_log (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    foptime TIMESTAMP
);
