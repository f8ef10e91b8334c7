-- Adjustment entries: heads (bcm_rptadjust) and their rows (bcm_rptadjustdata); progress and operation logs.

CREATE TABLE t_bcm_rptadjust (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fdata CLOB,
    fspreadjson CLOB
);

CREATE TABLE t_bcm_rptadjustdata (
    fid BIGINT PRIMARY KEY,
    fadjustid BIGINT DEFAULT 0 COMMENT 'bcm_rptadjust',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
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
