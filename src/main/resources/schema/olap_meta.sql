-- The host's cubes (kd.bos.olap stand-in, cube = model number), their tags, member expressions,
-- slow-evolving member profiles and piecewise expressions (inner-company versioning writes them).

-- Tags a dimension of a cube defines.
CREATE TABLE t_olap_tag (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fname VARCHAR(100) DEFAULT ''
);

-- Members carrying a tag.
CREATE TABLE t_olap_membertag (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fmember VARCHAR(100) DEFAULT '',
    ftag VARCHAR(100) DEFAULT ''
);

-- The expression a member computes with: type (AggTag, AggTagSlowEvolving), the tags (comma-joined) whose members it
-- sums and the member properties it observes over time.
CREATE TABLE t_olap_memberexpr (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fmember VARCHAR(100) DEFAULT '',
    fexprtype VARCHAR(50) DEFAULT '',
    ftags VARCHAR(500) DEFAULT '',
    fobserved VARCHAR(200) DEFAULT ''
);

-- How a member property changes over time: the value before the first date (initvalue) and, as a JSON array of
-- {"date": yyyyMMdd, "value": ...} in rising date order, the value from each date on; datemodel is the cube
-- function that dates a cell.
CREATE TABLE t_olap_slowevolving (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fmember VARCHAR(100) DEFAULT '',
    fproperty VARCHAR(100) DEFAULT '',
    fdatemodel VARCHAR(100) DEFAULT '',
    finitvalue VARCHAR(100) DEFAULT '',
    fpairs VARCHAR(4000) DEFAULT '[]'
);

-- Named piecewise expressions of a member.
CREATE TABLE t_olap_piecewise (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    fdimension VARCHAR(100) DEFAULT '',
    fmember VARCHAR(100) DEFAULT '',
    fname VARCHAR(100) DEFAULT '',
    fexpression VARCHAR(2000) DEFAULT ''
);
