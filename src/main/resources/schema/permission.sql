-- Permissions and upgrade bookkeeping: the host's users, apps, entity types, permission items,
-- user and role rights; the product's model administrators (bcm_modelperm), check-formula settings, report
-- statuses and the execution status of upgrade steps.

-- The host's users; an administrator holds every right. The host comes with its administrator, user 1.
CREATE TABLE t_sec_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fisadmin FLAG DEFAULT '0'
);
COMMENT ON TABLE t_sec_user IS 'bos_user';
INSERT INTO t_sec_user (fid, fnumber, fname, fisadmin) VALUES (1, 'administrator', 'administrator', '1');

-- The host's applications (key: the app id, e.g. 11H66HLOX4IC).
CREATE TABLE t_bos_devportal_bizapp (
    fid VARCHAR(50) PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- The host's permission items (key: the item id).
CREATE TABLE t_perm_permitem (
    fid VARCHAR(50) PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- The host's entity types (key: the entity number), the app each belongs to and the permission items it offers.
CREATE TABLE t_bos_objecttype (
    fid VARCHAR(100) PRIMARY KEY,
    fname VARCHAR(255) DEFAULT '',
    fbizappid VARCHAR(50) DEFAULT '' COMMENT 'bos_devportal_bizapp'
);

CREATE TABLE t_bos_objecttypeperm (
    fentryid BIGINT PRIMARY KEY,
    fid VARCHAR(100) NOT NULL,
    fpermitemid VARCHAR(50) DEFAULT '' COMMENT 'perm_permitem'
);
COMMENT ON TABLE t_bos_objecttypeperm IS 'bos_objecttype.permitems';

-- The host's roles (key: the role id).
CREATE TABLE t_perm_role (
    fid VARCHAR(50) PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- Roles given to users on a dimension member (dimtype bcm_model: org is a model id).
CREATE TABLE t_perm_userrole (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 COMMENT 'bos_user',
    froleid VARCHAR(50) DEFAULT '' COMMENT 'perm_role',
    forgid BIGINT DEFAULT 0 COMMENT 'org:',
    fdimtype VARCHAR(100) DEFAULT ''
);

-- A user's own rights on a dimension member: one row per entity type, permission item and app.
CREATE TABLE t_perm_userperm (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 COMMENT 'bos_user',
    forgid BIGINT DEFAULT 0 COMMENT 'org:',
    fdimtype VARCHAR(100) DEFAULT ''
);

CREATE TABLE t_perm_userpermentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT '' COMMENT 'bos_objecttype',
    fpermitemid VARCHAR(50) DEFAULT '' COMMENT 'perm_permitem',
    fbizappid VARCHAR(50) DEFAULT '' COMMENT 'bos_devportal_bizapp',
    fcontrolmode VARCHAR(10) DEFAULT ''
);
COMMENT ON TABLE t_perm_userpermentry IS 'perm_userperm.entryentity';

-- A role's rights: one row per entity type, permission item and app.
CREATE TABLE t_perm_roleperm (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(50) DEFAULT ''
);

CREATE TABLE t_perm_rolepermentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT NOT NULL,
    fentityid VARCHAR(100) DEFAULT '' COMMENT 'bos_objecttype',
    fpermitemid VARCHAR(50) DEFAULT '' COMMENT 'perm_permitem',
    fbizappid VARCHAR(50) DEFAULT '' COMMENT 'bos_devportal_bizapp',
    fcontrolmode VARCHAR(10) DEFAULT ''
);
COMMENT ON TABLE t_perm_rolepermentry IS 'perm_roleperm.roleperm';

-- The administrators of a model.
CREATE TABLE t_bcm_modelperm (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model'
);

CREATE TABLE t_bcm_modelpermentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT NOT NULL,
    feusersid BIGINT DEFAULT 0 COMMENT 'bos_user'
);
COMMENT ON TABLE t_bcm_modelpermentry IS 'bcm_modelperm.modelpermentry';

-- Check formulas: the formula texts and the dimension members they are fixed to; status '1' enabled; a check
-- passes when left and right differ by at most allowamount; chkeffecttype '1' = a note may force a pass.
CREATE TABLE t_bcm_chkformulasetting (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '1',
    fallowamount DECIMAL(23, 10) DEFAULT 0,
    fchkeffecttype VARCHAR(10) DEFAULT '1',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fleftformula CLOB DEFAULT '',
    flformulatemp CLOB DEFAULT '',
    frightformula CLOB DEFAULT '',
    frformulatemp CLOB DEFAULT '',
    fvformula CLOB DEFAULT '',
    fchineseformula CLOB DEFAULT '',
    ffixdimtxt CLOB DEFAULT ''
);

CREATE TABLE t_bcm_chkformulamemberrange (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fmemberid BIGINT DEFAULT 0
);
COMMENT ON TABLE t_bcm_chkformulamemberrange IS 'bcm_chkformulasetting.memberrange';

-- Report statuses, by process member.
CREATE TABLE t_bcm_status (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fprocess BIGINT DEFAULT 0
);

-- The execution status of each upgrade step (AbstractUpgradeService) of a model.
CREATE TABLE t_bcm_upgradestatus (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fparentnumbers VARCHAR(1000) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '',
    fdetail CLOB,
    fexcutetime TIMESTAMP
);
