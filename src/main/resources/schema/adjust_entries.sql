-- Entries of the adjustment heads (bcm_rptadjust, in adjust.sql) kept by the adjustment builder and the
-- belonging-org repair, and the business rules with their assignments to paper templates.

-- The orgs an adjustment head belongs to: the head's org for a merge-related process, the rows' orgs otherwise
-- (property belongorgmem, as the ORM reads it: belongorglist.belongorgmem; column fbelongorgid, as the given SQL writes it).
CREATE TABLE t_bcm_adbelongorglist (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbelongorgid BIGINT DEFAULT 0 COMMENT 'belongorgmem:bcm_entitymembertree'
);
COMMENT ON TABLE t_bcm_adbelongorglist IS 'bcm_rptadjust.belongorglist';

-- The common (page) members of a head, one per dimension; commembid is a member of that dimension's tree.
CREATE TABLE t_bcm_rptadjustcomentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fcomdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fcommembid BIGINT DEFAULT 0,
    fcomentitysign VARCHAR(100) DEFAULT ''
);
COMMENT ON TABLE t_bcm_rptadjustcomentry IS 'bcm_rptadjust.commembentry';

-- The dimensions laid out on the rows of a head.
CREATE TABLE t_bcm_rptadjustspreadentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fspreaddimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fspreadmembid BIGINT DEFAULT 0,
    fspreadentitysign VARCHAR(100) DEFAULT ''
);
COMMENT ON TABLE t_bcm_rptadjustspreadentry IS 'bcm_rptadjust.spreadmembentry';

-- Business rules of a model: the script (content) and the process it runs for ('' for every process).
CREATE TABLE t_bcm_bizrule (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fprocess VARCHAR(100) DEFAULT '',
    fcontent CLOB
);

-- Assignments of business rules to paper templates, run on opening, on saving, or by hand (neither flag).
CREATE TABLE t_bcm_brallocateentity (
    fid BIGINT PRIMARY KEY,
    fbizruleid BIGINT DEFAULT 0 COMMENT 'bcm_bizrule',
    fpapertemplateid BIGINT DEFAULT 0 COMMENT 'bcm_papertemplate',
    fexecwhenopen FLAG DEFAULT '0',
    fexecwhensave FLAG DEFAULT '0'
);
