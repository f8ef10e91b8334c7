/*
 * Gathers the formula calculation log of one run per thread and saves it in one call at the end. A
 * run calls createLogPoint, which puts a fresh log in a ThreadLocal; addErrorLog and addTipLog
 * then build a bcm_invformulalog row stamped with the run's model, scenario, year, period, org and
 * template plus a level, and buffer it in memory; removeLogPoint clears the thread's log and saves
 * the buffer. Adds made while no log is open are dropped silently. Nothing reaches the database
 * before removeLogPoint, so rows of a run that never calls it are lost.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The formula calculation log of one run (an equity paper or an elimination template): opened with createLogPoint
 * on the running thread, filled with errors and tips, and written to bcm_invformulalog by removeLogPoint.
 */
public class InvestFormulaLog {

    private static final String ENTITY = "bcm_invformulalog";

    /**
     * One log per thread, so runs on different threads keep separate logs; the log stays on the
     * thread until removeLogPoint or the next createLogPoint.
     */
    private static final ThreadLocal<InvestFormulaLog> CURRENT = new ThreadLocal<>();

    private final String logType;
    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long orgId;
    private final long templateId;
    /**
     * Rows wait here in memory; they are saved only by removeLogPoint.
     */
    private final List<DynamicObject> rows = new ArrayList<>(16);

    private InvestFormulaLog(String logType, long modelId, long scenarioId, long fyId, long periodId, long orgId, long templateId) {
        this.logType = logType;
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.templateId = templateId;
    }

    /** Opens the log of a run on this thread (replacing one left open). */
    public static void createLogPoint(String logType, long modelId, long scenarioId, long fyId, long periodId, long orgId, long templateId) {
        // A log still open on this thread is replaced without saving, so its buffered rows are
        // discarded.
        CURRENT.set(new InvestFormulaLog(logType, modelId, scenarioId, fyId, periodId, orgId, templateId));
    }

    /** Whether a log is open on this thread. */
    public static boolean exist() {
        return CURRENT.get() != null;
    }

    public static void addErrorLog(String catalog, String relaType, String holder, String invest, String account,
                                   String position, String formula, String message) {
        add("error", catalog, relaType, holder, invest, account, position, formula, message);
    }

    public static void addTipLog(String catalog, String relaType, String holder, String invest, String account,
                                 String position, String formula, String message) {
        add("tip", catalog, relaType, holder, invest, account, position, formula, message);
    }

    private static void add(String level, String catalog, String relaType, String holder, String invest, String account,
                            String position, String formula, String message) {
        InvestFormulaLog log = CURRENT.get();
        // Without an open log the entry is ignored, so callers need not check exist() first.
        if (log == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("logtype", log.logType);
        row.set("model", log.modelId);
        row.set("scenario", log.scenarioId);
        row.set("year", log.fyId);
        row.set("period", log.periodId);
        row.set("org", log.orgId);
        row.set("templateid", log.templateId);
        row.set("level", level);
        row.set("categorized", catalog);
        row.set("relationtype", relaType);
        row.set("holder", holder);
        row.set("invest", invest);
        row.set("account", account);
        row.set("position", position);
        row.set("formula", formula);
        row.set("message", message);
        // The time of the add, not of the later save.
        row.set("createtime", new Date());
        log.rows.add(row);
    }

    /** Closes the log of this thread and saves what it gathered. */
    public static void removeLogPoint() {
        InvestFormulaLog log = CURRENT.get();
        // The thread is cleared before saving, so it is left without a log even if the save
        // throws.
        CURRENT.remove();
        // A run that logged nothing makes no save call.
        if (log != null && !log.rows.isEmpty()) {
            SaveServiceHelper.save(log.rows.toArray(new DynamicObject[0]));
        }
    }
}
