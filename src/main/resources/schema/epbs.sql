-- The base layer's parameters: a preset parameter per number (epbs_preset_param) and its values per model in the
-- entry collection entryentity (t_epbs_param_set; model 0 holds the value of a global parameter). The given SQL
-- reaches both through route "epm".

CREATE TABLE t_epbs_preset_param (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fdesc VARCHAR(255) DEFAULT '',
    ftype INT DEFAULT 0,
    fformtype INT DEFAULT 0,
    fisolate FLAG DEFAULT '1',
    fissys FLAG DEFAULT '0',
    fisshow FLAG DEFAULT '1',
    fdefaultparams CLOB,
    fform CLOB,
    fnodes VARCHAR(2000) DEFAULT ''
);

CREATE TABLE t_epbs_param_set (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fparams CLOB,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'modifier:',
    fmodifytime TIMESTAMP
);
COMMENT ON TABLE t_epbs_param_set IS 'epbs_preset_param.entryentity';
