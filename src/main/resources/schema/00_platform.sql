-- Schema of the entities the jobs read and write. Entity bcm_x is table t_bcm_x unless the table's comment
-- names the entity; a table commented 'bcm_x.entry' is entry collection 'entry' of bcm_x. A column whose
-- comment names an entity is a reference to it (column fpid is property p).

CREATE TABLE t_bcm_model (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);
