-- Reconciliation (check): template lines, scenes, effective settings and assignments of the check templates
-- (t_bcm_checktmpl itself is in upgrade.sql), check records with their lines, check-record sums and their links.

-- Catalogs the check templates are filed under (elimType filters by catalog number).
CREATE TABLE t_bcm_checktmplcatalog (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- The lines of a template: debit (dc 1) or credit (0), difference-item lines (isdiffitem) with their group
-- (entrygroup), and the members a difference line is given.
CREATE TABLE t_bcm_checktmplentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fdc INT DEFAULT 1,
    fisdiffitem FLAG DEFAULT '0',
    fentrygroup VARCHAR(50) DEFAULT '1',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    fdatasortid BIGINT DEFAULT 0 COMMENT 'bcm_datasortmembertree',
    fruleid BIGINT DEFAULT 0 COMMENT 'rule:bcm_multigaapmembertree',
    fmycompanyid BIGINT DEFAULT 0 COMMENT 'mycompany:bcm_entitymembertree',
    fmappingaccountid BIGINT DEFAULT 0 COMMENT 'mappingaccount:bcm_accountmembertree'
);
COMMENT ON TABLE t_bcm_checktmplentry IS 'bcm_checktmpl.entryentity';

-- The members set on a template line (tmplentry = its fentryid), by sign: accounttree, company, dim1..dim6,
-- audittrail, and elimcompany, elimdim1.., elimaudittrail for the elimination dimensions; scope is a RangeEnum value.
CREATE TABLE t_bcm_checktmplentrydetail (
    fid BIGINT PRIMARY KEY,
    fchecktmplid BIGINT DEFAULT 0 COMMENT 'bcm_checktmpl',
    ftmplentry BIGINT DEFAULT 0,
    fsign VARCHAR(50) DEFAULT '',
    fmember BIGINT DEFAULT 0,
    fmembernumber VARCHAR(100) DEFAULT '',
    fscope INT DEFAULT 10
);

-- The scenes a template applies to (isexcept '0' applicable, '1' excepted; scenarioscope a RangeEnum value).
CREATE TABLE t_bcm_checktmplscenario (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisexcept VARCHAR(10) DEFAULT '0',
    fscenariomebid BIGINT DEFAULT 0 COMMENT 'scenariomeb:bcm_scenemembertree',
    fscenarioscope VARCHAR(10)
);
COMMENT ON TABLE t_bcm_checktmplscenario IS 'bcm_checktmpl.scenarios';

-- When a template is in effect (see ConvertDifferenceHandle.isApply): applytype '1' from, '2' no longer;
-- yearscope '1' that year only.
CREATE TABLE t_bcm_checktmpleffect (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    feffectiveyearid BIGINT DEFAULT 0 COMMENT 'effectiveyear:bcm_fymembertree',
    feffectiveperiodid BIGINT DEFAULT 0 COMMENT 'effectiveperiod:bcm_periodmembertree',
    fapplytype VARCHAR(10) DEFAULT '1',
    fyearscope VARCHAR(10) DEFAULT '0'
);
COMMENT ON TABLE t_bcm_checktmpleffect IS 'bcm_checktmpl.effective';

-- Values of custom organization properties.
CREATE TABLE t_bcm_propertyvalue (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- The organizations (or property values) a template is assigned to, with a RangeEnum range.
CREATE TABLE t_bcm_checktmplassignentry (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftemplateid BIGINT DEFAULT 0 COMMENT 'template:bcm_checktmpl',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fpropertyid BIGINT DEFAULT 0 COMMENT 'bcm_dimensionproperty',
    fpropertyvalueid BIGINT DEFAULT 0 COMMENT 'bcm_propertyvalue',
    frange INT DEFAULT 10
);

-- Check records: one pair of companies (myentity, oppositeentity) under a merge organization (entity) for a
-- template. status '0' unconfirmed, 1 to be eliminated, 2 eliminated; isautoelim '1' reconciliation only, '2'
-- eliminated automatically.
CREATE TABLE t_bcm_checkrecord (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scene:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fprocessid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fchecktmplid BIGINT DEFAULT 0 COMMENT 'bcm_checktmpl',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fmyentityid BIGINT DEFAULT 0 COMMENT 'myentity:bcm_entitymembertree',
    foppositeentityid BIGINT DEFAULT 0 COMMENT 'oppositeentity:bcm_entitymembertree',
    fcvtdifmoney DECIMAL(23, 10) DEFAULT 0,
    fdifference DECIMAL(23, 10) DEFAULT 0,
    fdiffmode INT DEFAULT 3,
    fdiffmethod INT DEFAULT 0,
    fstatus INT DEFAULT 0,
    fisautoelim VARCHAR(10) DEFAULT '1',
    fissingledc FLAG DEFAULT '0',
    fcheckconfig VARCHAR(255) DEFAULT '',
    fadjustnumber VARCHAR(255) DEFAULT ' ',
    fmodifierid BIGINT DEFAULT 0,
    fmodifytime TIMESTAMP
);

-- The lines of a check record: own side (isab) or opposite, debit (dc 1) or credit (0), difference lines
-- (isdiffitem; dc -1 until filled), amounts and the eliminated amounts the check sets.
CREATE TABLE t_bcm_checkrecordentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fchecktmplentry BIGINT DEFAULT 0,
    fisdiffitem FLAG DEFAULT '0',
    fisab FLAG DEFAULT '1',
    fdc INT DEFAULT 1,
    fentryorgid BIGINT DEFAULT 0 COMMENT 'entryorg:bcm_entitymembertree',
    fentrymycompanyid BIGINT DEFAULT 0 COMMENT 'entrymycompany:bcm_entitymembertree',
    fentrycompanyid BIGINT DEFAULT 0 COMMENT 'entrycompany:bcm_icmembertree',
    fentrydebitaccoutid BIGINT DEFAULT 0 COMMENT 'entrydebitaccout:bcm_accountmembertree',
    fentrycreditaccoutid BIGINT DEFAULT 0 COMMENT 'entrycreditaccout:bcm_accountmembertree',
    fentrychangetype BIGINT DEFAULT 0,
    fentrydim1 BIGINT DEFAULT 0,
    fentrydim2 BIGINT DEFAULT 0,
    fentrydim3 BIGINT DEFAULT 0,
    fentrydim4 BIGINT DEFAULT 0,
    fentrydim5 BIGINT DEFAULT 0,
    fentrydim6 BIGINT DEFAULT 0,
    fentryaudittrail BIGINT DEFAULT 0,
    fentrydebit DECIMAL(23, 10) DEFAULT 0,
    fentrycredit DECIMAL(23, 10) DEFAULT 0,
    fentrydebelimval DECIMAL(23, 10) DEFAULT 0,
    fentrycreelimval DECIMAL(23, 10) DEFAULT 0,
    fentryocmoney DECIMAL(23, 10) DEFAULT 0,
    fentrymycvtmoney DECIMAL(23, 10) DEFAULT 0,
    fentryopcvtmoney DECIMAL(23, 10) DEFAULT 0,
    fentrydiffmode INT DEFAULT 0,
    fentrydiffmethod INT DEFAULT 0,
    fdifftype INT DEFAULT 0,
    fismerge FLAG DEFAULT '0',
    fgroupkey VARCHAR(500) DEFAULT ''
);
COMMENT ON TABLE t_bcm_checkrecordentry IS 'bcm_checkrecord.entryentity';

-- Sums of check records: one per merge organization, template, pair of companies, status and isautoelim.
CREATE TABLE t_bcm_checkrecordsum (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scene:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fchecktmplid BIGINT DEFAULT 0 COMMENT 'bcm_checktmpl',
    fentityid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fmyentityid BIGINT DEFAULT 0 COMMENT 'myentity:bcm_entitymembertree',
    foppositeentityid BIGINT DEFAULT 0 COMMENT 'oppositeentity:bcm_entitymembertree',
    fstatus INT DEFAULT 0,
    fisautoelim VARCHAR(10) DEFAULT '1',
    fcreatetype VARCHAR(10) DEFAULT '0',
    fcreatetime TIMESTAMP
);

-- The check records of a sum.
CREATE TABLE t_bcm_checkrecord_link (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fcheckrecordsumid BIGINT DEFAULT 0 COMMENT 'bcm_checkrecordsum',
    fcheckrecord BIGINT DEFAULT 0
);

-- Check reports: the result of each check formula (chkformula) for an organization (org, its parent orgparent),
-- scenario, year, period, currency and process: chkresulttype 1 passed, 0 not; the left and right results, their
-- difference (calcresultexpr), the formulas evaluated, the factors' values (resultmap JSON) and the notes.
CREATE TABLE t_bcm_chkreport (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fscenarioid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'year:bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgid BIGINT DEFAULT 0 COMMENT 'org:bcm_entitymembertree',
    forgparentid BIGINT DEFAULT 0 COMMENT 'orgparent:bcm_entitymembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fprocessid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    fchkformulaid BIGINT DEFAULT 0 COMMENT 'chkformula:bcm_chkformulasetting',
    fchkresulttype INT DEFAULT 0,
    fleftresult VARCHAR(2000) DEFAULT '',
    frightresult VARCHAR(2000) DEFAULT '',
    fcalcresultexpr DECIMAL(23, 10) DEFAULT 0,
    ffulllformula CLOB DEFAULT '',
    ffullrformula CLOB DEFAULT '',
    fresultmap CLOB DEFAULT '',
    fchineseformula CLOB DEFAULT '',
    fnote VARCHAR(2000) DEFAULT '',
    fchecktime TIMESTAMP
);
