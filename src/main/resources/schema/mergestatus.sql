-- Member permissions, the versions of the organisations' positions in the merge structure, and the merge structure
-- and merge data sources of a scenario, year and period.

-- A user's (or a user group's) right on a member of a dimension: permtype '1' no permission, '2' read only,
-- '3' write. A user holds the highest right given to the user or to a group of the user; a member with no row
-- gives no right. The administrators (user 1 and the model's administrators) hold every right.
CREATE TABLE t_bcm_memberperm (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fdimensionid BIGINT DEFAULT 0 COMMENT 'bcm_dimension',
    fmemberid BIGINT DEFAULT 0,
    fuserid BIGINT DEFAULT 0,
    fpermtype VARCHAR(10) DEFAULT '1'
);

-- The versions of an organisation's position (an entity member under its parent) in the merge structure: the
-- position takes part from the effective date on, until the expiry date (none: still in). A position without
-- versions always takes part. changetype (a member of the change-type dimension) orders the positions of one
-- organisation; scenario 0 holds for every scenario.
CREATE TABLE t_bcm_entityversion (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    forgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fchangetypeid BIGINT DEFAULT 0 COMMENT 'bcm_changetypemembertree',
    feffectivedate TIMESTAMP,
    fexpirydate TIMESTAMP
);

-- The merge structure of a scenario, year and period: whether a parent (orgpnumber) merges a child (orgnumber), and
-- how. A pair without a row is merged.
CREATE TABLE t_bcm_mergestructinfo (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgpnumber VARCHAR(100) DEFAULT '',
    forgnumber VARCHAR(100) DEFAULT '',
    fismerge FLAG DEFAULT '1',
    fmergemethod VARCHAR(10) DEFAULT '',
    fuserdefined1 VARCHAR(255) DEFAULT '',
    fuserdefined2 VARCHAR(255) DEFAULT '',
    fuserdefined3 VARCHAR(255) DEFAULT ''
);

-- The data source of a merge node in a scenario, year and period: '1' the sum of its children's reports (the
-- default when a node has no row), '2' consolidated data of its own (CSTE).
CREATE TABLE t_bcm_mergesetentity (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fsceneid BIGINT DEFAULT 0 COMMENT 'scenario:bcm_scenemembertree',
    fyearid BIGINT DEFAULT 0 COMMENT 'bcm_fymembertree',
    fperiodid BIGINT DEFAULT 0 COMMENT 'bcm_periodmembertree',
    forgid BIGINT DEFAULT 0 COMMENT 'bcm_entitymembertree',
    fmergedatasource VARCHAR(10) DEFAULT '1',
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);

-- The periods a scenario applies to (multi-select base data applyperiod of bcm_scenemembertree).
CREATE TABLE t_bcm_sceneperiod (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0 COMMENT 'fbasedataid:bcm_periodmembertree'
);
COMMENT ON TABLE t_bcm_sceneperiod IS 'bcm_scenemembertree.applyperiod';

-- The merge-flow tasks of the merge-control statuses: action is the flow operation that made the task ('C' commit,
-- 'B' approve, 'R' send back); bizid is the merge-control status (or stage status) row the task moved, flowstep the
-- step it reached, laststep/lasttask the step and task before it, actor and finishtime who did it and when;
-- datalockplan/lockstage the data-lock plan and stage of a per-stage flow task.
CREATE TABLE t_bcm_flowtask (
    fid BIGINT PRIMARY KEY,
    faction VARCHAR(10) DEFAULT '',
    fbizid BIGINT DEFAULT 0,
    fflowstepid BIGINT DEFAULT 0 COMMENT 'bcm_flowstep',
    flaststepid BIGINT DEFAULT 0 COMMENT 'laststep:bcm_flowstep',
    flasttaskid BIGINT DEFAULT 0 COMMENT 'lasttask:bcm_flowtask',
    factorid BIGINT DEFAULT 0 COMMENT 'actor:bos_user',
    ffinishtime TIMESTAMP,
    fopinion VARCHAR(2000) DEFAULT '',
    ftraceid VARCHAR(100) DEFAULT '',
    fdatalockplanid BIGINT DEFAULT 0 COMMENT 'datalockplan:bcm_datalockplanentity',
    flockstageid BIGINT DEFAULT 0 COMMENT 'lockstage:bcm_datalockscene'
);

-- The merge-control status of an organisation's currency row (mergecontrol) per data-lock stage: its check status,
-- flow status and flow task.
CREATE TABLE t_bcm_stagecontrolstatus (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 COMMENT 'bcm_model',
    fmergecontrolid BIGINT DEFAULT 0 COMMENT 'bcm_mergecontrolstatus',
    flockstageid BIGINT DEFAULT 0 COMMENT 'bcm_datalockscene',
    fchkstatus VARCHAR(10) DEFAULT '',
    fflowtaskid BIGINT DEFAULT 0 COMMENT 'bcm_flowtask',
    fflowstatus VARCHAR(10) DEFAULT '',
    fmodifierid BIGINT DEFAULT 0 COMMENT 'bos_user',
    fmodifytime TIMESTAMP
);
