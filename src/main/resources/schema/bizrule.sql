-- Script built-ins and rule journals.

-- Report templates given out (dispensed) to organizations for preparation: one row per template and org.
CREATE TABLE t_bcm_templatedisorg (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_templateentity',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree'
);

-- Catalogs of adjustment (journal) templates of a model; 'root' is the top catalog a journal falls back to.
CREATE TABLE t_bcm_templatecatalog (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model'
);

-- Values of custom properties carried by members: the member (memberid, an id in the tree entity membermodel) has the
-- value propertyvalue of its property; member ranges may be given over such a value.
CREATE TABLE t_bcm_memberpropvalue (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fmembermodel VARCHAR(100) DEFAULT '',
    fmemberid BIGINT DEFAULT 0,
    fpropertyvalueid BIGINT DEFAULT 0 COMMENT 'bcm_propertyvalue'
);
