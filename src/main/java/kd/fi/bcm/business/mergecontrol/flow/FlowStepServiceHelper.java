/*
 * Reads flow steps and flow tasks of the merge control flow. getFlowStep looks up a model's step
 * of one type and, if none exists, seeds the default steps through FlowStepInitHelper and queries
 * again. The task helpers read a task's step fields through its "flowstep" reference.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StepModuleEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class FlowStepServiceHelper {

    public static DynamicObject getFlowStep(long modelId, FlowStepTypeEnum stepType) {
        QFilter filter = new QFilter("model","=", modelId);
        filter.and("module", "=", StepModuleEnum.MERGE.getCode()); // 按模块过滤
        filter.and("steptype", "=", stepType.getValue());

        DynamicObject flowStep = QueryServiceHelper.queryOne("bcm_flowstep", "id,number,name,sort", filter.toArray());
        // For the types FlowStepInitHelper creates, such as commit or reject, the second lookup
        // finds the row that was just saved.
        if(flowStep == null) {
            FlowStepInitHelper.initFlowStep(String.valueOf(modelId));
            flowStep = FlowStepServiceHelper.getFlowStep(modelId,stepType);
        }
        return flowStep;
    }

    public static DynamicObject getFlowStepById(long stepId) {
        QFilter filter = new QFilter("id","=", stepId);
        return QueryServiceHelper.queryOne("bcm_flowstep", "id,number,name,sort", filter.toArray());
    }

    public static DynamicObjectCollection getBeforeFlowSteps(long modelId) {
        QFilter filter = new QFilter("model","=", modelId);
        filter.and("module", "=", StepModuleEnum.MERGE.getCode()); // 按模块过滤
        // Only NOMAL and END steps are returned, ordered by sort, so the seeded start, commit,
        // not-started, archive and reject steps are excluded.
        filter.and("steptype","in", new String[]{FlowStepTypeEnum.NOMAL.getValue(),FlowStepTypeEnum.END.getValue()});
        return QueryServiceHelper.query("bcm_flowstep", "id,number,name,flowstatus", filter.toArray(),"sort");
    }

    public static DynamicObjectCollection getFlowSteps(Long modelId) {
        QFilter qf = new QFilter("model","=", modelId);
        // Unlike the other step queries here, this one filters only on model and four fixed step
        // type codes, with no module condition.
        qf.and(new QFilter("steptype","in",new String[]{"B","C","D","H"}));
        return QueryServiceHelper.query("bcm_flowstep", "id,name,number,sort", new QFilter[]{qf},"sort");
    }


    public static DynamicObject getFlowTask(Long taskId) {
        QFBuilder qf = new QFBuilder();
        qf.add("id","=",taskId);
        return QueryServiceHelper.queryOne("bcm_flowtask", "bizid,flowstep.id,flowstep.sort,flowstep.flowstatus,flowstep.steptype,laststep,action,actor", qf.toArray());
    }

    public static DynamicObjectCollection getFlowTasks(Collection<Long> taskIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("id","in",taskIds);
        return QueryServiceHelper.query("bcm_flowtask", "id,bizid,flowstep.id,flowstep.sort,flowstep.flowstatus,flowstep.steptype,laststep,action,actor", qf.toArray());
    }

    /**
     * 获取实体任务状态
     *
     * @param taskId  任务Id
     * @return 任务状态
     */
    public static String getFlowTaskStatus(Long taskId) {
        String flowStatus = "";
        // A task id of 0 returns an empty string without a query, and an id with no task row also
        // yields an empty string.
        if (taskId == 0) return flowStatus;
        DynamicObject curTask = getFlowTask(taskId);
        if (null != curTask) {
            flowStatus = curTask.getString("flowstep.flowstatus");
        }
        return flowStatus;
    }

    /**
     * 获取实体任务所在步骤的排序
     *
     * @param taskId  任务Id
     * @return 步骤排序
     */
    public static String getFlowTaskSort(Long taskId) {
        // The value returned is the step's sort as a string, e.g. "98" when the task sits on a
        // seeded commit step, or empty for id 0 or a missing task.
        String flowStatus = "";
        if (taskId == 0) return flowStatus;
        DynamicObject curTask = getFlowTask(taskId);
        if (null != curTask) {
            flowStatus = curTask.getString("flowstep.sort");
        }
        return flowStatus;
    }

}
