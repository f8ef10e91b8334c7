-- Equity investment data read by InvestServiceHelper and the organizations' period status.

-- Period status of organizations (model parameter CM012): the data period (datastatus) and the adjustment-entry
-- period (entrystatus) of an organization are open ('1') or closed ('0') for a scenario, year and period.
CREATE TABLE t_bcm_periodsetting (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fdatastatus FLAG DEFAULT '0',
    fentrystatus FLAG DEFAULT '0'
);

-- Investment change types of a model (enable '1'); relatedchangetype lends its change setting, dseq orders them.
CREATE TABLE t_bcm_invchangetype (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fenable VARCHAR(10) DEFAULT '1',
    frelatedchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_invchangetype',
    fisdefault FLAG DEFAULT '0',
    fchange VARCHAR(10) DEFAULT '0',
    fdseq INT DEFAULT 0
);

-- Shareholding relations of a share case: the holder (an intercompany member) holds sharescale percent of the
-- invested organization since investdate; iscontrol marks a controlling holder.
CREATE TABLE t_bcm_invsharerela (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsharecaseid BIGINT DEFAULT 0 COMMENT 'sharecase:',
    fshareholderid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    finvesteecompanyid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    finvchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_invchangetype',
    fchangescale DECIMAL(23, 10) DEFAULT 0,
    fsharescale DECIMAL(23, 10) DEFAULT 0,
    finvestdate TIMESTAMP,
    fisout FLAG DEFAULT '0',
    fiscontrol FLAG DEFAULT '0',
    finvestamount DECIMAL(23, 10) DEFAULT 0,
    fholderecid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    finvcompanycurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fremark VARCHAR(2000) DEFAULT '',
    fcreatorid BIGINT DEFAULT 0,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0,
    fmodifytime TIMESTAMP
);

-- Changes of an investment (amounts per account and change type), with up to five converted amounts, each a
-- currency, a rate and an amount.
CREATE TABLE t_bcm_invchangeentry (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fshareholderid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    finvesteecompanyid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fholderecid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fchangedate TIMESTAMP,
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    fchangeamount DECIMAL(23, 10) DEFAULT 0,
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fremark VARCHAR(2000) DEFAULT '',
    fcvt1currenyid BIGINT DEFAULT 0,
    frate1id BIGINT DEFAULT 0,
    fchange1amount DECIMAL(23, 10) DEFAULT 0,
    fcvt2currenyid BIGINT DEFAULT 0,
    frate2id BIGINT DEFAULT 0,
    fchange2amount DECIMAL(23, 10) DEFAULT 0,
    fcvt3currenyid BIGINT DEFAULT 0,
    frate3id BIGINT DEFAULT 0,
    fchange3amount DECIMAL(23, 10) DEFAULT 0,
    fcvt4currenyid BIGINT DEFAULT 0,
    frate4id BIGINT DEFAULT 0,
    fchange4amount DECIMAL(23, 10) DEFAULT 0,
    fcvt5currenyid BIGINT DEFAULT 0,
    frate5id BIGINT DEFAULT 0,
    fchange5amount DECIMAL(23, 10) DEFAULT 0
);

-- The accounts the investment change table handles in a model.
CREATE TABLE t_bcm_invchangeacct (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree'
);

-- Dynamic shareholding ratios of a merge node for a scenario, year and period: level 1 a relation, 2 a relation
-- per change type, 3 its details; status '0' enabled, '1' deleted. Scales are percentages.
CREATE TABLE t_bcm_dynamicstockratio (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fmergeid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fshareholderid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    finvesteecompanyid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    finvchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_invchangetype',
    fsharecaseid BIGINT DEFAULT 0 COMMENT 'sharecase:',
    flevel INT DEFAULT 1,
    fstatus VARCHAR(10) DEFAULT '0',
    fseqnum INT DEFAULT 0,
    fopenscale DECIMAL(23, 10) DEFAULT 0,
    fchangescale DECIMAL(23, 10) DEFAULT 0,
    fsharescale DECIMAL(23, 10) DEFAULT 0,
    fconfirmopenscale DECIMAL(23, 10) DEFAULT 0,
    fconfirmchangescale DECIMAL(23, 10) DEFAULT 0,
    fconfirmsharescale DECIMAL(23, 10) DEFAULT 0,
    finvestdate TIMESTAMP,
    finvestammount DECIMAL(23, 10) DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'modifierid:bos_user',
    fmodifytime TIMESTAMP
);
