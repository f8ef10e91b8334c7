-- Adjustment entry helpers: share entries of adjustment heads, linkage mappings, exchange rates used to
-- convert multi-currency entries, currency scales of scenes and accounts, quote scenes and the organizations versioned in them.

-- The shares of an adjustment head: the organization it was shared to and the share head made there.
CREATE TABLE t_bcm_adjustshareentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fshareorgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fshareadjustid BIGINT DEFAULT 0 COMMENT 'bcm_rptadjust'
);
COMMENT ON TABLE t_bcm_adjustshareentry IS 'bcm_rptadjust.shareentry';

-- Linkage mappings of a model (status '1' enabled). Their rows come in groups (groupnum): a source row (linkagetype
-- '1') names the account (and change type, none for any) whose amounts are linked, the other rows of the group the
-- account (and change type) a linked amount goes to.
CREATE TABLE t_bcm_linkagemapping (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fstatus VARCHAR(10) DEFAULT '1'
);

CREATE TABLE t_bcm_linkagemappingentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fgroupnum VARCHAR(50) DEFAULT '',
    flinkagetype VARCHAR(10) DEFAULT '',
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree'
);
COMMENT ON TABLE t_bcm_linkagemappingentry IS 'bcm_linkagemapping.entryentity';

-- Exchange rates of a model's scene, year and period from a source to a target currency, for one organization
-- (entity) or, with entity 0, for all: the closing rate (periodend) and the average rate.
CREATE TABLE t_bcm_exchagerate (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fsceneid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    ffyid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fsourceid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    ftargetid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fperiodend DECIMAL(23, 10) DEFAULT 0,
    faverage DECIMAL(23, 10) DEFAULT 0,
    fprecision INT DEFAULT 0,
    ffromid BIGINT DEFAULT 0,
    ftriangle FLAG DEFAULT '0',
    fmodifytime TIMESTAMP
);

-- Decimal places of amounts in a scene, per currency.
CREATE TABLE t_bcm_scenescaleentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fscale INT DEFAULT 2
);
COMMENT ON TABLE t_bcm_scenescaleentry IS 'bcm_scenemembertree.scaleentry';

-- Accounts of a model that fix their own decimal places, whatever the scene and currency.
CREATE TABLE t_bcm_accountscale (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fscale INT DEFAULT 2
);

-- A quote scene of a model and the scene it takes its data from.
CREATE TABLE t_bcm_quotescene (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fsrcsceneid BIGINT DEFAULT 0 COMMENT 'srcscene:bcm_scenemembertree'
);

-- The organizations that opened their own version in a quote scene for a year and period.
CREATE TABLE t_bcm_versionedorg (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree'
);

