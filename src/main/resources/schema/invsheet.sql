-- Extended data of equity papers: one row per extended member (account) of an extension model (datamodel) and
-- group (extendsgroup) for a model (modelnumber, its show number), scenario, year and period (member numbers),
-- belonging org, merge node, shareholder (internalcompany), invested company (entity) and relation type with its
-- category. datatype picks the value column: 0, 1, 2, 5 numext, 3 textext, 4 dateext.
CREATE TABLE t_bcm_extenddata_inv (
    fid BIGINT PRIMARY KEY,
    fmodelnumber VARCHAR(100) DEFAULT '',
    fextendsgroup VARCHAR(100) DEFAULT '',
    fdatamodel VARCHAR(100) DEFAULT '',
    ftemplatenumber VARCHAR(100) DEFAULT '',
    fscenario VARCHAR(100) DEFAULT '',
    fyear VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    forg VARCHAR(100) DEFAULT '',
    fmerge VARCHAR(100) DEFAULT '',
    finternalcompany VARCHAR(100) DEFAULT '',
    fentity VARCHAR(100) DEFAULT '',
    faccount VARCHAR(100) DEFAULT '',
    frelationtype VARCHAR(100) DEFAULT '',
    fcategorized VARCHAR(10) DEFAULT '1',
    fexttype VARCHAR(10) DEFAULT '',
    fdatatype VARCHAR(10) DEFAULT '',
    fnumext DECIMAL(38, 15),
    ftextext VARCHAR(2000),
    fdateext TIMESTAMP
);

-- Formula calculation log of equity papers (logtype 1) and elimination templates (logtype 2): one row per error
-- ('error') or tip ('tip') of a calculation run for a model, scenario, year, period, org and template (templateid),
-- with the relation (category, type, holder, invested company), the account, the position, formula and message.
CREATE TABLE t_bcm_invformulalog (
    fid BIGINT PRIMARY KEY,
    flogtype VARCHAR(10) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fscenarioid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    ftemplateid BIGINT DEFAULT 0,
    flevel VARCHAR(10) DEFAULT '',
    fcategorized VARCHAR(10) DEFAULT '',
    frelationtype VARCHAR(100) DEFAULT '',
    fholder VARCHAR(100) DEFAULT '',
    finvest VARCHAR(100) DEFAULT '',
    faccount VARCHAR(100) DEFAULT '',
    fposition VARCHAR(100) DEFAULT '',
    fformula CLOB,
    fmessage CLOB,
    fcreatetime TIMESTAMP
);

-- External formula functions of equity papers: a function number handled by the class named in path (enabled
-- rows only).
CREATE TABLE t_bcm_invpaperformregister (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fpath VARCHAR(500) DEFAULT '',
    fisenable FLAG DEFAULT '1'
);
