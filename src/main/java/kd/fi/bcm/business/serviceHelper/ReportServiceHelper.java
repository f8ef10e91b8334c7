package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reports and the tasks run on them (bcm_reporttask).
 */
public class ReportServiceHelper {

    /** Status of a task that is executing. */
    public static final String TASK_EXECUTING = "1";

    /**
     * Whether a task on the report of this template, organization, scene, year and period is executing.
     */
    public static boolean checkIsExcute(long templateId, long modelId, long entityId, long sceneId, long yearId, long periodId) {
        return QueryServiceHelper.exists("bcm_reporttask", new QFBuilder("model", "=", modelId).and("template", "=", templateId)
                .and("entity", "=", entityId).and("scene", "=", sceneId).and("fyear", "=", yearId).and("period", "=", periodId)
                .and("status", "=", TASK_EXECUTING).toArray());
    }

    /**
     * The template numbers of the organization's reports in this scene, year and period that are not submitted.
     */
    public static List<String> checkOrgReportCommitStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        return notCommitted(reports(modelId, orgId, scenarioId, yearId, periodId));
    }

    /**
     * As {@link #checkOrgReportCommitStatus}, only the reports in this currency.
     */
    public static List<String> checkOrgReportCommitStatusWithCurrency(long modelId, long orgId, long scenarioId, long yearId, long periodId,
                                                                      long currencyId) {
        return notCommitted(reports(modelId, orgId, scenarioId, yearId, periodId).and("currency", "=", currencyId));
    }

    /**
     * As {@link #checkOrgReportCommitStatusWithCurrency}, only the reports of templates of this data-lock stage.
     */
    public static List<String> checkOrgReportCommitStatusWithCurrencyAndStage(long modelId, long orgId, long scenarioId, long yearId,
                                                                              long periodId, long currencyId, long stageId) {
        return notCommitted(reports(modelId, orgId, scenarioId, yearId, periodId).and("currency", "=", currencyId)
                .and("template.stage", "=", stageId));
    }

    private static QFBuilder reports(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        return new QFBuilder("model", "=", modelId).and("entity", "=", orgId).and("scene", "=", scenarioId)
                .and("fyear", "=", yearId).and("period", "=", periodId);
    }

    private static List<String> notCommitted(QFBuilder filter) {
        return QueryServiceHelper.query("bcm_reportentity", "template.number", filter.and("reportstatus", "!=", ReportStatusEnum.COMMIT.status())
                .toArray()).stream().map(r -> r.getString("template.number")).distinct().collect(Collectors.toList());
    }
}
