-- Data-trace entries published by DataTrace2FromService (MQCommonPublisher), and the host's code rules (CodeRuleUtil).

-- One stored trace per model, search key, year and period; datafrom is the trace (DataTraceFrom) as JSON.
CREATE TABLE t_bcm_isdatatrace_from (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsearchkey VARCHAR(255) DEFAULT '',
    fyearnumber VARCHAR(50) DEFAULT '',
    fperiodnumber VARCHAR(50) DEFAULT '',
    fdatafrom CLOB,
    fsaveid BIGINT DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0,
    fmodifytime TIMESTAMP
);

-- The host's code rules (ICodeRuleService): numbers of entity fbizobjectid are fprefix followed by
-- fnextseq zero-padded to fseqlength digits.
CREATE TABLE t_bas_coderule (
    fid BIGINT PRIMARY KEY,
    fbizobjectid VARCHAR(100) DEFAULT '',
    fprefix VARCHAR(50) DEFAULT '',
    fseqlength INT DEFAULT 0,
    fnextseq BIGINT DEFAULT 1,
    fenable FLAG DEFAULT '1'
);
