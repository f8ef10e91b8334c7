-- Adjustment (common paper) templates: paper templates (bcm_papertemplate, in invest_settings.sql) of catalog PRTADJUST with
-- what the entries they generate take (adjsetting, one row), their lines (adjentry), common and line dimensions, and
-- the units they are assigned to.

-- What an entry generated from the template takes: business type (BusinessTypeEnum name), balance type, journal
-- type, currencies, linkage creation, the catalog and permission class of the entries.
CREATE TABLE t_bcm_papertmpladjset (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fbussnesstype VARCHAR(100) DEFAULT '',
    fbalancetype INT DEFAULT 1,
    fjournaltype VARCHAR(10) DEFAULT '1',
    fmultiplecurrency VARCHAR(10) DEFAULT '0',
    fcvtbeforecurrencyid BIGINT DEFAULT 0 COMMENT 'cvtbeforecurrency:bcm_currencymembertree',
    flinkcreatetype VARCHAR(10) DEFAULT '',
    fadjustcatalogid BIGINT DEFAULT 0 COMMENT 'adjustcatalog:bcm_templatecatalog',
    fpermclassid BIGINT DEFAULT 0 COMMENT 'bcm_permclass'
);
COMMENT ON TABLE t_bcm_papertmpladjset IS 'bcm_papertemplate.adjsetting';

-- The lines: row, side of the amount (DrCRDirectEnum code), a constant value or formulas (one a line) or a balance
-- line (isbalance), the group, texts, and the members of the line dimensions (rowdata: JSON, dimension number to id).
CREATE TABLE t_bcm_papertmpladjentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    frow INT DEFAULT 0,
    fdc VARCHAR(10) DEFAULT '1',
    fvalue DECIMAL(23, 10) DEFAULT 0,
    fformula CLOB,
    fisbalance FLAG DEFAULT '0',
    fgroupnum VARCHAR(50) DEFAULT '',
    fdescription VARCHAR(2000) DEFAULT '',
    fcalculatecontent VARCHAR(2000) DEFAULT '',
    frowdata VARCHAR(4000) DEFAULT ''
);
COMMENT ON TABLE t_bcm_papertmpladjentry IS 'bcm_papertemplate.adjentry';

-- Common dimensions: the member every line takes (member: a member of the dimension's tree).
CREATE TABLE t_bcm_papertmplcomdim (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fmemberid BIGINT DEFAULT 0 COMMENT 'member:'
);
COMMENT ON TABLE t_bcm_papertmplcomdim IS 'bcm_papertemplate.comdimentry';

-- Line dimensions: each line names its own member in them.
CREATE TABLE t_bcm_papertmplspreaddim (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension'
);
COMMENT ON TABLE t_bcm_papertmplspreaddim IS 'bcm_papertemplate.spreaddimentry';

-- Adjustment templates given out to units (templatetype of TemplateCatalogEnum, '1' common paper) in a scenario (0:
-- every scenario); the template takes the unit's orgs in the range (RangeEnum value: 10 the unit, 90 the unit and all
-- below it).
CREATE TABLE t_bcm_adjusttmplassign (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_papertemplate',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    ftemplatetype VARCHAR(10) DEFAULT '1',
    frange INT DEFAULT 90
);
