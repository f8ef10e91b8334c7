-- Extended data (helper extdata): the dimensions an extension model's rows are kept by, and the stored order of
-- the members of a dimension (per consolidation scheme for entities) used to sort extended data.
CREATE TABLE t_bcm_extendsmodel_dim (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    funiquecheck FLAG DEFAULT '0',
    fisnecessary FLAG DEFAULT '0'
);
COMMENT ON TABLE t_bcm_extendsmodel_dim IS 'bcm_extendsmodel.dimfieldentry';

CREATE TABLE t_bcm_memberorder (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimid BIGINT DEFAULT 0,
    fcslschemeid BIGINT DEFAULT 0,
    fmemberid BIGINT DEFAULT 0,
    fnumber VARCHAR(100) DEFAULT '',
    fdseq INT DEFAULT 0
);
