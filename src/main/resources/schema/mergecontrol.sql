-- Merge control: the consolidation schemes a scenario applies to, merge progress and the data of the merge console.

-- The consolidation schemes a scenario applies to (multi-select base data applyorgscheme of bcm_scenemembertree);
-- none: every scheme.
CREATE TABLE t_bcm_sceneorgscheme (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0 COMMENT 'fbasedataid:bcm_cslscheme'
);
COMMENT ON TABLE t_bcm_sceneorgscheme IS 'bcm_scenemembertree.applyorgscheme';

-- The steps of a model's merge flow (module 'merge' of StepModuleEnum): steptype of FlowStepTypeEnum, sort the order
-- of the steps, flowstatus the status text an org shows at the step.
CREATE TABLE t_bcm_flowstep (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fflowstatus VARCHAR(255) DEFAULT '',
    fsort INT DEFAULT 0,
    fsteptype VARCHAR(10) DEFAULT '',
    fmodule VARCHAR(10) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fcreatorid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

-- The progress of a merge-console run (tasktype of MergeTaskTypeEnum) for an org of a version (issueid the model):
-- fstatus of ProgressStatusEnum, the counts of leaf and non-leaf orgs it covers, begin and end time.
CREATE TABLE t_bcm_mergeprogressentity (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    ffstatus VARCHAR(10) DEFAULT '',
    ftasktype VARCHAR(10) DEFAULT '',
    fissueid BIGINT DEFAULT 0,
    fscenarioid BIGINT DEFAULT 0,
    fyearid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    forgleafcount INT DEFAULT 0,
    forgsubcount INT DEFAULT 0,
    fbegintime TIMESTAMP,
    fendtime TIMESTAMP
);

-- The merge data source each merge node of a one-key merge used (logid: the progress).
CREATE TABLE t_bcm_mergedatasetlog (
    fid BIGINT PRIMARY KEY,
    flogid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fmergedatasource VARCHAR(10) DEFAULT '',
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

-- Task templates of the task management, task records (a template started for a version; tasktype 'merge' for merge
-- tasks; status of TaskReocrdStatusEnum) and the user tasks of the orgs (member) under a record (status of
-- TaskStatusEnum).
CREATE TABLE t_bcm_tasktemplate (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model'
);

CREATE TABLE t_bcm_taskrecord (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    ftasktemplateid BIGINT DEFAULT 0 COMMENT 'bcm_tasktemplate',
    ftasktype VARCHAR(20) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '1'
);

CREATE TABLE t_bcm_usertask (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftaskrecordid BIGINT DEFAULT 0 COMMENT 'bcm_taskrecord',
    fmemberid BIGINT DEFAULT 0 COMMENT 'member:bcm_entitymembertree',
    fstatus VARCHAR(10) DEFAULT '1'
);

-- The host's message center: one message per receiver (type 'notice').
CREATE TABLE t_msg_message (
    fid BIGINT PRIMARY KEY,
    ftitle VARCHAR(255) DEFAULT '',
    fcontent VARCHAR(2000) DEFAULT '',
    freceiverid BIGINT DEFAULT 0,
    ftype VARCHAR(20) DEFAULT '',
    fsendtime TIMESTAMP
);

-- Text values of an org's cells kept beside the cube (cube: the model number; org, scene, year, period, currency:
-- member numbers; json: the other dimensions' members by dimension number; data: the text).
CREATE TABLE t_bcm_datacoverrecord (
    fid BIGINT PRIMARY KEY,
    fcube VARCHAR(100) DEFAULT '',
    forg VARCHAR(100) DEFAULT '',
    fscene VARCHAR(100) DEFAULT '',
    fyear VARCHAR(100) DEFAULT '',
    fperiod VARCHAR(100) DEFAULT '',
    fcurrency VARCHAR(100) DEFAULT '',
    fjson VARCHAR(2000) DEFAULT '',
    fdata VARCHAR(2000) DEFAULT ''
);

-- Flow-step rights of the merge console: a user or user group (users) may act on the orgs of a permission class
-- (authclass) up to the flow steps given (level1..level14: flow step ids).
CREATE TABLE t_bcm_auth_info (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fusersid BIGINT DEFAULT 0 COMMENT 'users:bos_user',
    fauthclassid BIGINT DEFAULT 0 COMMENT 'authclass:bcm_permclass',
    flevel1 VARCHAR(100) DEFAULT '',
    flevel2 VARCHAR(100) DEFAULT '',
    flevel3 VARCHAR(100) DEFAULT '',
    flevel4 VARCHAR(100) DEFAULT '',
    flevel5 VARCHAR(100) DEFAULT '',
    flevel6 VARCHAR(100) DEFAULT '',
    flevel7 VARCHAR(100) DEFAULT '',
    flevel8 VARCHAR(100) DEFAULT '',
    flevel9 VARCHAR(100) DEFAULT '',
    flevel10 VARCHAR(100) DEFAULT '',
    flevel11 VARCHAR(100) DEFAULT '',
    flevel12 VARCHAR(100) DEFAULT '',
    flevel13 VARCHAR(100) DEFAULT '',
    flevel14 VARCHAR(100) DEFAULT ''
);

-- Inner-trade reports: the report of an org (entity) on an inner-trade template (papertemplate) for a version and
-- currency, and its rows (data: the row's values by field number as JSON, e.g. "org.number", "ic.number", the
-- business type "INTR_001", members and amounts); the fields of a template in order (formula/formulaseq for a
-- calculated field).
CREATE TABLE t_bcm_intrreportentity (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fpapertemplateid BIGINT DEFAULT 0 COMMENT 'bcm_papertemplate',
    fentityid BIGINT DEFAULT 0 COMMENT 'entity:bcm_entitymembertree',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    fcurrencyid BIGINT DEFAULT 0 COMMENT 'bcm_currencymembertree',
    fcreatetime TIMESTAMP
);

CREATE TABLE t_bcm_intrreportdata (
    fid BIGINT PRIMARY KEY,
    freportid BIGINT DEFAULT 0 COMMENT 'report:bcm_intrreportentity',
    fdata CLOB
);

CREATE TABLE t_bcm_intrtemplatefield (
    fid BIGINT PRIMARY KEY,
    ftemplateid BIGINT DEFAULT 0 COMMENT 'template:bcm_papertemplate',
    fnumber VARCHAR(100) DEFAULT '',
    fseq INT DEFAULT 0,
    fformula VARCHAR(2000) DEFAULT '',
    fformulaseq INT DEFAULT 0
);

-- Elimination-entry settings of an inner-trade template (templateid): status '1' enabled, the business type of the
-- rows it applies to, journal type, process, catalog, islinkage; its entries name per dimension a member (classtype
-- '1') or the trade field whose value is the member number (classtype '2'), the org of the entity, my-company and
-- counterpart dimensions ('1' buyer, '2' seller, '3' none), and in debit or credit the id of the trade field of the
-- amount, or Bn() for the balancing entry.
CREATE TABLE t_bcm_adjsetting (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    ftemplateid BIGINT DEFAULT 0,
    fstatus VARCHAR(10) DEFAULT '1',
    fbusinesstype VARCHAR(100) DEFAULT '',
    fjournaltype VARCHAR(10) DEFAULT '',
    fprocessid BIGINT DEFAULT 0 COMMENT 'bcm_processmembertree',
    fdescription VARCHAR(255) DEFAULT '',
    fislinkage INT DEFAULT 0,
    fadjustcatalogid BIGINT DEFAULT 0 COMMENT 'adjustcatalog:bcm_templatecatalog'
);

CREATE TABLE t_bcm_adjsettingentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    faccountdynid BIGINT DEFAULT 0 COMMENT 'accountdyn:bcm_accountmembertree',
    faccountclasstype VARCHAR(10) DEFAULT '1',
    faudittraildynid BIGINT DEFAULT 0 COMMENT 'audittraildyn:bcm_audittrialmembertree',
    faudittrailclasstype VARCHAR(10) DEFAULT '1',
    fdim1dynid BIGINT DEFAULT 0 COMMENT 'dim1dyn:bcm_userdefinedmembertree',
    fdim1classtype VARCHAR(10) DEFAULT '1',
    fdim2dynid BIGINT DEFAULT 0 COMMENT 'dim2dyn:bcm_userdefinedmembertree',
    fdim2classtype VARCHAR(10) DEFAULT '1',
    fdim3dynid BIGINT DEFAULT 0 COMMENT 'dim3dyn:bcm_userdefinedmembertree',
    fdim3classtype VARCHAR(10) DEFAULT '1',
    fdim4dynid BIGINT DEFAULT 0 COMMENT 'dim4dyn:bcm_userdefinedmembertree',
    fdim4classtype VARCHAR(10) DEFAULT '1',
    fdim5dynid BIGINT DEFAULT 0 COMMENT 'dim5dyn:bcm_userdefinedmembertree',
    fdim5classtype VARCHAR(10) DEFAULT '1',
    fdim6dynid BIGINT DEFAULT 0 COMMENT 'dim6dyn:bcm_userdefinedmembertree',
    fdim6classtype VARCHAR(10) DEFAULT '1',
    fdatasortdynid BIGINT DEFAULT 0 COMMENT 'datasortdyn:bcm_datasortmembertree',
    fdatasortclasstype VARCHAR(10) DEFAULT '1',
    fmultigaapdynid BIGINT DEFAULT 0 COMMENT 'multigaapdyn:bcm_multigaapmembertree',
    fmultigaapclasstype VARCHAR(10) DEFAULT '1',
    fchangetypedynid BIGINT DEFAULT 0 COMMENT 'changetypedyn:bcm_changetypemembertree',
    fchangetypeclasstype VARCHAR(10) DEFAULT '1',
    fentity VARCHAR(10) DEFAULT '',
    fmycompany VARCHAR(10) DEFAULT '',
    fopcompany VARCHAR(10) DEFAULT '',
    fdebit VARCHAR(100) DEFAULT '',
    fcredit VARCHAR(100) DEFAULT ''
);
COMMENT ON TABLE t_bcm_adjsettingentry IS 'bcm_adjsetting.entryentity';
