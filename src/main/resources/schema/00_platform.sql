-- Schema of the entities the jobs read and write. Entity bcm_x is table t_bcm_x unless the table's comment
-- names the entity; a table commented 'bcm_x.entry' is entry collection 'entry' of bcm_x. A column whose
-- comment names an entity is a reference to it (column fpid is property p); a comment 'prop:entity' names the
-- property of a reference column that does not follow that rule, 'prop:' of a plain one. A check box is a FLAG column ('1' or '0',
-- as the given SQL compares it), read by the ORM as a boolean.

CREATE DOMAIN flag AS CHAR(1);

CREATE TABLE t_bcm_model (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fbeginperiod INT DEFAULT 1,
    freporttype VARCHAR(10) DEFAULT '1',
    fisdetailtoday FLAG DEFAULT '0',
    fisdetailtomonth FLAG DEFAULT '0',
    fisdetailtoqrt FLAG DEFAULT '0',
    fisdetailtohalfyear FLAG DEFAULT '0',
    fmincludeyear FLAG DEFAULT '0',
    fmincludeqrt FLAG DEFAULT '0',
    fmonthinclude13 FLAG DEFAULT '0',
    fqrtincludeyear FLAG DEFAULT '0',
    fqrtincludemouth FLAG DEFAULT '0',
    fstartfy VARCHAR(10) DEFAULT '1',
    fpresetyear INT DEFAULT 0,
    fisspptmultrule FLAG DEFAULT '0',
    fisspptdatasort FLAG DEFAULT '0',
    fdefineddim VARCHAR(255) DEFAULT ''
);
