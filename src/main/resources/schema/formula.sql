-- Formula functions: member mappings used when formulas collect data from other systems and when a formula cell is
-- drilled through (bcmmember of dimension bcmdim stands for asstmember of the other system).
CREATE TABLE t_bcm_membermapentity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fbcmdimid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fbcmmember VARCHAR(255) DEFAULT '',
    fassttype VARCHAR(100) DEFAULT '',
    fasstmember VARCHAR(255) DEFAULT ''
);
