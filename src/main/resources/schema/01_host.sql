-- Tables of the host platform that the jobs read or write.

-- The host's user operation log (ILogService).
CREATE TABLE t_log_applog (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    forgid BIGINT,
    foptime TIMESTAMP,
    fclienttype VARCHAR(50),
    fclientip VARCHAR(50),
    fclientname VARCHAR(100),
    fbizappid VARCHAR(50),
    fbizobjid VARCHAR(100),
    fopname VARCHAR(255),
    fopdescription VARCHAR(2000)
);
