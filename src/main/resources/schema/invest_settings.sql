-- Equity investment settings and papers: share cases, relation settings and types, change cases, elimination and
-- paper templates, papers and their logs.

-- Share cases of a model; one is the default (isdefault) used where no setting names another.
CREATE TABLE t_bcm_invsharecase (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fisdefault FLAG DEFAULT '0'
);

-- Share-case settings: for a scenario, the orgs of an entity's range (10 only the entity, 80 its non-leaf
-- descendants) use a share case; dseq orders the settings, the first match wins.
CREATE TABLE t_bcm_invsharecaseset (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    frange VARCHAR(10) DEFAULT '10',
    fsharecaseid BIGINT DEFAULT 0 COMMENT 'bcm_invsharecase',
    fdseq INT DEFAULT 0
);

-- Shareholding-ratio settings of a model (one row): which ratios are computed, accuracy, totals, rule runs.
CREATE TABLE t_bcm_invrelationset (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdirecteown FLAG DEFAULT '0',
    findireownsum FLAG DEFAULT '0',
    findireownmul FLAG DEFAULT '0',
    finshareeown FLAG DEFAULT '0',
    fintrashareeown FLAG DEFAULT '0',
    fshowinvalidentity FLAG DEFAULT '0',
    ftotalscore FLAG DEFAULT '0',
    faccuracy VARCHAR(10) DEFAULT '',
    fsupportruleexc FLAG DEFAULT '0',
    fincludesameparent FLAG DEFAULT '0'
);

-- Shareholding relation types of a model (base data): categorized '1' a relation type (type is its
-- InvRelaTypeEnum code), '2' a change type.
CREATE TABLE t_bcm_invrelatype (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    ftype VARCHAR(10) DEFAULT '',
    fcategorized VARCHAR(10) DEFAULT '1',
    fisuse FLAG DEFAULT '0',
    fdseq INT DEFAULT 0
);

-- Investment change cases: a case of a change type (charge against or not) is enabled (status) for its applicable
-- scenarios and dimension scopes; two enabled cases of one type must not overlap.
CREATE TABLE t_bcm_invchangecaseentity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fchangetype VARCHAR(100) DEFAULT '',
    fchargeagainst FLAG DEFAULT '0',
    fstatus FLAG DEFAULT '0'
);

-- Dimension scopes of a change case: a member of the dimension and its range (RangeEnum value).
CREATE TABLE t_bcm_invchangecasescope (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fmemberid BIGINT DEFAULT 0,
    fscope INT DEFAULT 10
);
COMMENT ON TABLE t_bcm_invchangecasescope IS 'bcm_invchangecaseentity.dimscope';

-- Applicable scenarios of a change case: a scenario member and its range, applied ('0') or excepted ('1').
CREATE TABLE t_bcm_invchangecasescene (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisexcept VARCHAR(10) DEFAULT '0',
    fscenariomebid BIGINT DEFAULT 0 COMMENT 'bcm_scenemembertree',
    fscenarioscope VARCHAR(10) DEFAULT '10'
);
COMMENT ON TABLE t_bcm_invchangecasescene IS 'bcm_invchangecaseentity.scenarios';

-- Shareholding relations of an org unit for a scenario, year and period: the shareholder holds the invested
-- company by relation type (invrelatype, an InvRelaTypeEnum code) with equity, confirmed and minority scales;
-- isusedinvrule marks a direct relation whose entries come from the investment rules, isconfirmed a confirmed one.
CREATE TABLE t_bcm_invrelation (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgunitid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fshareholderid BIGINT DEFAULT 0 COMMENT 'bcm_icmembertree',
    finvesteecompanyid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    finvrelatype VARCHAR(10) DEFAULT '1',
    frelaseq INT DEFAULT 0,
    fequvscale DECIMAL(23, 10) DEFAULT 0,
    fconfirmscale DECIMAL(23, 10) DEFAULT 0,
    fminconfirmscale DECIMAL(23, 10) DEFAULT 0,
    fisusedinvrule FLAG DEFAULT '0',
    fisconfirmed FLAG DEFAULT '0',
    fisdelete FLAG DEFAULT '0',
    fsharecaseid BIGINT DEFAULT 0 COMMENT 'bcm_invsharecase',
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

-- The templates a relation applies (temtype names the template entity: bcm_invelimtemplatebase an elimination
-- template, bcm_invsheetttplentrys a paper); isexcept '1' marks a template not applicable.
CREATE TABLE t_bcm_invrelationtemp (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    ftempid BIGINT DEFAULT 0 COMMENT 'bcm_invelimtemplate',
    ftemtype VARCHAR(100) DEFAULT '',
    fisexcept VARCHAR(10) DEFAULT '0'
);
COMMENT ON TABLE t_bcm_invrelationtemp IS 'bcm_invrelation.effecttemp';

-- The templates a dynamic shareholding ratio (change-type relation) applies, as for t_bcm_invrelationtemp.
CREATE TABLE t_bcm_dynamicstockratiotemp (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    ftempid BIGINT DEFAULT 0 COMMENT 'bcm_invelimtemplate',
    ftemtype VARCHAR(100) DEFAULT '',
    fisexcept VARCHAR(10) DEFAULT '0'
);
COMMENT ON TABLE t_bcm_dynamicstockratiotemp IS 'bcm_dynamicstockratio.effecttemp';

-- Runs of business rules (BizRuleExecStarter): the rule, the scope it ran on (member numbers), status
-- (BRExecStatusEnum: '1' success, '2' failed), reason and start/end time in milliseconds.
CREATE TABLE t_bcm_brexecrecord (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fbizruleid BIGINT DEFAULT 0 COMMENT 'bcm_bizrule',
    fentity VARCHAR(100) DEFAULT '',
    fyear VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    fscenario VARCHAR(100) DEFAULT '',
    fprocess VARCHAR(100) DEFAULT '',
    fexecstatus VARCHAR(10) DEFAULT '',
    freason VARCHAR(4000) DEFAULT '',
    fstarttime BIGINT DEFAULT 0,
    fendtime BIGINT DEFAULT 0
);

-- Change log of equity papers (InvLimSheetLogServer, kept by the log store): who changed which paper value of
-- which relation (numbers of the version, org, merge node, relation and account), the operation, the kind of
-- change, the value and the request's trace id.
CREATE TABLE t_bcm_invlimsheetlog (
    fid BIGINT PRIMARY KEY,
    fusername VARCHAR(100) DEFAULT '',
    fopdate TIMESTAMP,
    foperation VARCHAR(10) DEFAULT '',
    fmodel VARCHAR(100) DEFAULT '',
    fscenario VARCHAR(100) DEFAULT '',
    fyear VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    forgunit VARCHAR(100) DEFAULT '',
    fmerge VARCHAR(100) DEFAULT '',
    fdatamodel VARCHAR(100) DEFAULT '',
    fcategorized VARCHAR(10) DEFAULT '',
    frelationtype VARCHAR(100) DEFAULT '',
    fshareholder VARCHAR(100) DEFAULT '',
    finvesteecompany VARCHAR(100) DEFAULT '',
    faccount VARCHAR(100) DEFAULT '',
    ftemplatenumber VARCHAR(100) DEFAULT '',
    fchangetype VARCHAR(10) DEFAULT '',
    fvalue VARCHAR(255) DEFAULT '',
    ftraceid VARCHAR(100) DEFAULT ''
);

-- Equity paper templates: the sheet layout (data: a serialised SpreadManager as JSON, spreadjson its view), the
-- process it is calculated in, its group (rules are assigned per group), status ('1' enabled), execution order,
-- float order and spread type, version, catalog, the extended data model of its values, the extended data model its
-- merged inner-trade data is kept in (mergenode).
CREATE TABLE t_bcm_papertemplate (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fgroup BIGINT DEFAULT 0,
    fprocessid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    fstatus VARCHAR(10) DEFAULT '1',
    fusage VARCHAR(10) DEFAULT '',
    fexecuteorder DECIMAL(23, 10) DEFAULT 0,
    fdata CLOB,
    ffloatfieldorder VARCHAR(255) DEFAULT '',
    fspreadtype VARCHAR(10) DEFAULT '',
    fversionnumber DECIMAL(23, 10) DEFAULT 1,
    fspreadjson CLOB,
    ftemplatecatalog VARCHAR(100) DEFAULT '',
    fextdimid BIGINT DEFAULT 0 COMMENT 'extdimid:bcm_extendsmodel',
    fmergenodeid BIGINT DEFAULT 0 COMMENT 'bcm_extendsmodel'
);

-- The relation types a paper template expands (multi-select of bcm_invrelatype).
CREATE TABLE t_bcm_papertemplatereltype (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0 COMMENT 'fbasedataid:bcm_invrelatype'
);
COMMENT ON TABLE t_bcm_papertemplatereltype IS 'bcm_papertemplate.invrelationtype';

-- The consolidation schemes whose relations a paper template takes at merge level (multi-select).
CREATE TABLE t_bcm_papertemplatecsl (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0
);
COMMENT ON TABLE t_bcm_papertemplatecsl IS 'bcm_papertemplate.relacslscheme';

-- When a paper template is in effect (ConvertDifferenceHandle.isApply).
CREATE TABLE t_bcm_papertemplateeffect (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    feffectiveyearid BIGINT DEFAULT 0 COMMENT 'effectiveyear:bcm_fymembertree',
    feffectiveperiodid BIGINT DEFAULT 0 COMMENT 'effectiveperiod:bcm_periodmembertree',
    fapplytype VARCHAR(10) DEFAULT '1',
    fyearscope VARCHAR(10) DEFAULT '0'
);
COMMENT ON TABLE t_bcm_papertemplateeffect IS 'bcm_papertemplate.effective';

-- The scenarios a paper template applies to (isexcept '0' applicable, '1' excepted; scenarioscope a RangeEnum).
CREATE TABLE t_bcm_papertemplatescene (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisexcept VARCHAR(10) DEFAULT '0',
    fscenariomebid BIGINT DEFAULT 0 COMMENT 'scenariomeb:bcm_scenemembertree',
    fscenarioscope VARCHAR(10) DEFAULT '10'
);
COMMENT ON TABLE t_bcm_papertemplatescene IS 'bcm_papertemplate.scenarios';

-- Paper templates given out to orgs: the template (by number) goes to the entity alone (range 10) or to it and
-- every non-leaf org below it (80).
CREATE TABLE t_bcm_invsheettplassign (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftemplatenumber VARCHAR(100) DEFAULT '',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    frange VARCHAR(10) DEFAULT '10'
);

-- Equity elimination templates (billno their number, billstatus 'C' audited): the relation type they apply to,
-- whether they are adjustment-style (adjustment) templates, the process, journal type, balance type, link type.
CREATE TABLE t_bcm_invelimtemplate (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fbillno VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fremark VARCHAR(2000) DEFAULT '',
    fbillstatus VARCHAR(10) DEFAULT 'C',
    fadjustment FLAG DEFAULT '0',
    finvrelatypebaseid BIGINT DEFAULT 0 COMMENT 'bcm_invrelatype',
    fiscvtalone FLAG DEFAULT '0',
    fisonlylinked FLAG DEFAULT '0',
    fprocessid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    fjournaltype VARCHAR(10) DEFAULT '',
    fadjustcatalogid BIGINT DEFAULT 0 COMMENT 'bcm_templatecatalog',
    fbalancetype INT DEFAULT 0,
    flinkcreatetype VARCHAR(10) DEFAULT ''
);

-- Lines of an elimination template: debit (dc 0) or credit (dc 1) on an account (change type, audit trail, company
-- members: mycompanyid/iccompanyid a member id or a system variable, mycompany/iccompany its number), amount by a
-- rule expression; isbalance the balancing line, issection a sectioned one; fillinvestcompany books on the investing
-- company instead of the invested one.
CREATE TABLE t_bcm_invelimtplentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    faudittrailid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree',
    fmultigaapid BIGINT DEFAULT 0 COMMENT 'bcm_multigaapmembertree',
    fdatasortid BIGINT DEFAULT 0 COMMENT 'bcm_datasortmembertree',
    fmycompanyid BIGINT DEFAULT 0 COMMENT 'mycompanyid:',
    fmycompany VARCHAR(100) DEFAULT '',
    ficcompanyid BIGINT DEFAULT 0 COMMENT 'iccompanyid:',
    ficcompany VARCHAR(100) DEFAULT '',
    fdc INT DEFAULT 0,
    fdrcrdirect INT DEFAULT 0,
    fruleexpression VARCHAR(4000) DEFAULT '',
    fisbalance FLAG DEFAULT '0',
    fissection FLAG DEFAULT '0',
    ffillinvestcompany FLAG DEFAULT '0',
    fdescription VARCHAR(2000) DEFAULT ''
);
COMMENT ON TABLE t_bcm_invelimtplentry IS 'bcm_invelimtemplate.invelimtplentry';

CREATE TABLE t_bcm_invelimtpleffect (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    feffectiveyearid BIGINT DEFAULT 0 COMMENT 'effectiveyear:bcm_fymembertree',
    feffectiveperiodid BIGINT DEFAULT 0 COMMENT 'effectiveperiod:bcm_periodmembertree',
    fapplytype VARCHAR(10) DEFAULT '1',
    fyearscope VARCHAR(10) DEFAULT '0'
);
COMMENT ON TABLE t_bcm_invelimtpleffect IS 'bcm_invelimtemplate.effective';

CREATE TABLE t_bcm_invelimtplscene (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisexcept VARCHAR(10) DEFAULT '0',
    fscenariomebid BIGINT DEFAULT 0 COMMENT 'scenariomeb:bcm_scenemembertree',
    fscenarioscope VARCHAR(10) DEFAULT '10'
);
COMMENT ON TABLE t_bcm_invelimtplscene IS 'bcm_invelimtemplate.scenarios';

-- Elimination templates given out to orgs, as t_bcm_invsheettplassign.
CREATE TABLE t_bcm_invelimtplassign (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftemplatenumber VARCHAR(100) DEFAULT '',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    frange VARCHAR(10) DEFAULT '10'
);

-- Equity papers of an org for a scenario, year and period: made from a template (number "<template>_V<version>"),
-- data the serialised SpreadManager, from how it was made (SheetStatusEnum: generated, copied, saved).
CREATE TABLE t_bcm_invlimsheetentity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_papertemplate',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fdata CLOB,
    fspreadjson CLOB,
    fcslschemeid BIGINT DEFAULT 0 COMMENT 'cslscheme:',
    fcatalog VARCHAR(100) DEFAULT '',
    fgroupid BIGINT DEFAULT 0,
    ffrom VARCHAR(10) DEFAULT '',
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

-- Catalogs of paper templates of a model; the preset equity catalog (TemplateCatalogEnum.INVELIM) must exist
-- before papers are generated.
CREATE TABLE t_bcm_papertemplatecatalog (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- Where a paper template lays out each account (extended member extdimid) of its value area: position is the cell
-- ("B3"); a row-floating paper keeps accounts by column, a column-floating one by row.
CREATE TABLE t_bcm_invsheetacclayout (
    fid BIGINT PRIMARY KEY,
    ftemplateid BIGINT DEFAULT 0 COMMENT 'bcm_papertemplate',
    fposition VARCHAR(20) DEFAULT '',
    fextdimid VARCHAR(100) DEFAULT ''
);

-- Elimination entry settings of a paper template (sheettemplate): per relation type, the lines booked from the
-- paper's values (as t_bcm_invelimtemplate, the rule expression of a line being the id of its extended member).
CREATE TABLE t_bcm_invsheetttplentrys (
    fid BIGINT PRIMARY KEY,
    fsheettemplateid BIGINT DEFAULT 0 COMMENT 'bcm_papertemplate',
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fremark VARCHAR(2000) DEFAULT '',
    frelationtypeid BIGINT DEFAULT 0 COMMENT 'bcm_invrelatype',
    fisonlylinked FLAG DEFAULT '0',
    fjournaltype VARCHAR(10) DEFAULT '',
    fadjustcatalogid BIGINT DEFAULT 0 COMMENT 'bcm_templatecatalog',
    fbalancetype INT DEFAULT 0,
    flinkcreatetype VARCHAR(10) DEFAULT ''
);

CREATE TABLE t_bcm_invsheetttplentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    faccountid BIGINT DEFAULT 0 COMMENT 'bcm_accountmembertree',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    faudittrailid BIGINT DEFAULT 0 COMMENT 'bcm_audittrialmembertree',
    fmultigaapid BIGINT DEFAULT 0 COMMENT 'bcm_multigaapmembertree',
    fdatasortid BIGINT DEFAULT 0 COMMENT 'bcm_datasortmembertree',
    fmycompanyid BIGINT DEFAULT 0 COMMENT 'mycompanyid:',
    fmycompany VARCHAR(100) DEFAULT '',
    ficcompanyid BIGINT DEFAULT 0 COMMENT 'iccompanyid:',
    ficcompany VARCHAR(100) DEFAULT '',
    fdc INT DEFAULT 0,
    fdrcrdirect INT DEFAULT 0,
    fruleexpression VARCHAR(4000) DEFAULT '',
    fisbalance FLAG DEFAULT '0',
    fissection FLAG DEFAULT '0',
    ffillinvestcompany FLAG DEFAULT '0',
    fdescription VARCHAR(2000) DEFAULT ''
);
COMMENT ON TABLE t_bcm_invsheetttplentry IS 'bcm_invsheetttplentrys.invelimtplentry';
