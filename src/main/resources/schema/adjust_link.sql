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
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fstatus VARCHAR(10) DEFAULT '1'
);

CREATE TABLE t_bcm_linkagemappingentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fgroupnum VARCHAR(50) DEFAULT '',
    flinkagetype VARCHAR(10) DEFAULT '',
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    faudittrialid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree',
    fmycompanyid BIGINT DEFAULT 0 COMMENT 'bcm_mycompanymembertree',
    fintercompanyid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    fuserdefined1id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fuserdefined2id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fuserdefined3id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fuserdefined4id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fuserdefined5id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree',
    fuserdefined6id BIGINT DEFAULT 0 COMMENT 'bcm_userdefinedmembertree'
);
COMMENT ON TABLE t_bcm_linkagemappingentry IS 'bcm_linkagemapping.entryentity';

-- When a linkage mapping applies (see ConvertDifferenceHandle.isApply): from a year and period on (applytype '1')
-- or no longer (applytype '2'), that year only (yearscope '1') or on.
CREATE TABLE t_bcm_linkagemappingeff (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    feffectiveyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    feffectiveperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fapplytype VARCHAR(10) DEFAULT '1',
    fyearscope VARCHAR(10) DEFAULT ''
);
COMMENT ON TABLE t_bcm_linkagemappingeff IS 'bcm_linkagemapping.effective';

-- The entities a linkage mapping applies to: a member with its range (RangeEnum value), taken out when entityisexcept.
CREATE TABLE t_bcm_linkagemappingorg (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fentityisexcept FLAG DEFAULT '0',
    fentitymebid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fentityrange INT DEFAULT 10,
    fproperty VARCHAR(100) DEFAULT '',
    fpropertyvalue VARCHAR(100) DEFAULT ''
);
COMMENT ON TABLE t_bcm_linkagemappingorg IS 'bcm_linkagemapping.applyentity';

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

-- The organizations that opened their own version in a quote scene for a year and period.
CREATE TABLE t_bcm_versionedorg (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree'
);


-- The entries made from another bill (biztype of LinkAdjustMappingEnum: '1' a check record entry, '2' an inner-trade
-- adjust setting, '3' an inner-trade data row): the head and row made and the id of the bill line they come from.
CREATE TABLE t_bcm_linkadjust_mapping (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    felimid BIGINT DEFAULT 0 COMMENT 'bcm_rptadjust',
    felimentryid BIGINT DEFAULT 0 COMMENT 'bcm_rptadjustdata',
    fbiztype VARCHAR(10) DEFAULT '',
    flinkid BIGINT DEFAULT 0
);

-- The host's attachments: the bill (fBillType, an entity name) and the bill's id as text (fInterID) they hang on.
CREATE TABLE t_bos_attachment (
    fid BIGINT PRIMARY KEY,
    finterid VARCHAR(100) DEFAULT '' COMMENT 'finterid:',
    fbilltype VARCHAR(100) DEFAULT '' COMMENT 'fbilltype:',
    fnumber VARCHAR(255) DEFAULT '' COMMENT 'fnumber:',
    fname VARCHAR(255) DEFAULT '' COMMENT 'fname:'
);

-- Validity of an account: the members of other dimensions it may be entered with (member: a member of the dimension's tree).
CREATE TABLE t_bcm_accountdimval (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fmemberid BIGINT DEFAULT 0 COMMENT 'member:'
);
COMMENT ON TABLE t_bcm_accountdimval IS 'bcm_accountmembertree.dimvalentry';
