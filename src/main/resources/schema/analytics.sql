-- Data-query analytics schemes and the permission classes that guard them: the schemes
-- (bcm_analyticsscheme_base), permission classes with the users and user groups they grant a level to
-- (bcm_permclass), the objects a class is set on (bcm_permclass_entity), and the host's user groups.

-- Data-query analytics schemes of a model; permrange '1' = visible to the creator only.
CREATE TABLE t_bcm_analyticsscheme_base (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fpermrange VARCHAR(10) DEFAULT '',
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user'
);

-- Permission classes of a model.
CREATE TABLE t_bcm_permclass (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model'
);

-- The users or user groups a permission class grants a level to: perm '1' no permission, '2' read only, '3' edit.
CREATE TABLE t_bcm_permclassentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0,
    fuserid BIGINT DEFAULT 0 COMMENT 'user:',
    fperm VARCHAR(10) DEFAULT ''
);
COMMENT ON TABLE t_bcm_permclassentry IS 'bcm_permclass.entryentity';

-- The permission class set on one object (entityname: the object's entity, entityid: its id).
CREATE TABLE t_bcm_permclass_entity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fentityname VARCHAR(100) DEFAULT '',
    fentityid BIGINT DEFAULT 0,
    fpermclassid BIGINT DEFAULT 0 COMMENT 'bcm_permclass'
);

-- The host's user groups and their parent groups.
CREATE TABLE t_sec_usergroup (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fparentid BIGINT DEFAULT 0 COMMENT 'bos_usergroup'
);
COMMENT ON TABLE t_sec_usergroup IS 'bos_usergroup';

-- The host's user-group members: one row per user and group.
CREATE TABLE t_sec_usergroupstaff (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fusergroupid BIGINT DEFAULT 0 COMMENT 'bos_usergroup'
);
COMMENT ON TABLE t_sec_usergroupstaff IS 'bos_usergroupstaff';
