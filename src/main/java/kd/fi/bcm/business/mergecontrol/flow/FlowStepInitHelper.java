/*
 * Seeds the fixed merge-module flow steps of a model. For each of five step types (start, commit,
 * not started, archive and reject after commit) it checks whether a row already exists for that
 * model and type, builds a new "bcm_flowstep" only for the missing ones, and saves them together
 * in one call. Names and statuses come from localized resources, and creator and modifier are the
 * current user. Calling it again on a model that already has all five creates nothing.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StepModuleEnum;
import kd.fi.bcm.common.util.LongUtil;

public class FlowStepInitHelper {

    /**
     * modelId arrives as a string and is set as is on the new rows, while the existence check
     * converts it with LongUtil.toLong.
     */
    public static void initFlowStep(String modelId) {
        long userId = RequestContext.get().getCurrUserId();

        // Capacity 5 matches the five step types checked below; the list ends up empty when all of
        // them already exist.
        List<DynamicObject> initFlowSteps = new ArrayList<>(5);
        //开始步骤
        if (checkNotExitsStepNew(modelId, FlowStepTypeEnum.START)) {
            DynamicObject startStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            startStep.set("name", ResManager.getLocaleString("开始步骤", "FlowStepInitHelper_0", "fi-bcm-business"));
            startStep.set("flowstatus", ResManager.getLocaleString("处理中", "FlowStepInitHelper_1", "fi-bcm-business"));
            // Sort values order the seeded steps: not started -2, start -1, commit 98, archive 99,
            // reject 100. Queries sorted by "sort" list them in that order, with any steps of
            // values in between placed between them.
            startStep.set("sort", -1);
            startStep.set("model", modelId);
            startStep.set("creator", userId);
            // createtime and modifytime come from separate now() calls, so they can differ
            // slightly.
            startStep.set("createtime", TimeServiceHelper.now());
            startStep.set("modifier", userId);
            startStep.set("modifytime", TimeServiceHelper.now());
            startStep.set("steptype", FlowStepTypeEnum.START.getValue());
            startStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(startStep);
        }

        //提交环节
        if (checkNotExitsStepNew(modelId, FlowStepTypeEnum.COMMIT)) {
            DynamicObject commitStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            commitStep.set("name", ResManager.getLocaleString("提交环节", "FlowStepInitHelper_2", "fi-bcm-business"));
            commitStep.set("flowstatus", ResManager.getLocaleString("已提交", "FlowStepInitHelper_3", "fi-bcm-business"));
            commitStep.set("sort", 98);
            commitStep.set("model", modelId);
            commitStep.set("creator", userId);
            commitStep.set("createtime", TimeServiceHelper.now());
            commitStep.set("modifier", userId);
            commitStep.set("modifytime", TimeServiceHelper.now());
            commitStep.set("steptype", FlowStepTypeEnum.COMMIT.getValue());
            commitStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(commitStep);
        }

        //未启动环节
        if (checkNotExitsStepNew(modelId, FlowStepTypeEnum.NOSTART)) {
            DynamicObject notStartStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            notStartStep.set("name", ResManager.getLocaleString("启动环节", "FlowStepInitHelper_4", "fi-bcm-business"));
            notStartStep.set("flowstatus", ResManager.getLocaleString("未启动", "FlowStepInitHelper_5", "fi-bcm-business"));
            // -2 places this step before the start step at -1.
            notStartStep.set("sort", -2);
            notStartStep.set("model", modelId);
            notStartStep.set("creator", userId);
            notStartStep.set("createtime", TimeServiceHelper.now());
            notStartStep.set("modifier", userId);
            notStartStep.set("modifytime", TimeServiceHelper.now());
            notStartStep.set("steptype", FlowStepTypeEnum.NOSTART.getValue());
            notStartStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(notStartStep);
        }

        //归档环节
        if (checkNotExitsStepNew(modelId, FlowStepTypeEnum.ARCHIVE)) {
            DynamicObject archiveStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            archiveStep.set("name", ResManager.getLocaleString("归档环节", "FlowStepInitHelper_6", "fi-bcm-business"));
            archiveStep.set("flowstatus", ResManager.getLocaleString("已归档", "FlowStepInitHelper_7", "fi-bcm-business"));
            archiveStep.set("sort", 99);
            archiveStep.set("model", modelId);
            archiveStep.set("creator", userId);
            archiveStep.set("createtime", TimeServiceHelper.now());
            archiveStep.set("modifier", userId);
            archiveStep.set("modifytime", TimeServiceHelper.now());
            archiveStep.set("steptype", FlowStepTypeEnum.ARCHIVE.getValue());
            archiveStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(archiveStep);
        }
        // The reject step reuses the archiveStep variable name but is a separate object with type
        // REJECT and sort 100, after archive.
        if (checkNotExitsStepNew(modelId, FlowStepTypeEnum.REJECT)) {
            DynamicObject archiveStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            archiveStep.set("name", ResManager.getLocaleString("提交后打回", "FlowStepInitHelper_8", "fi-bcm-business"));
            archiveStep.set("flowstatus", ResManager.getLocaleString("已打回", "FlowStepInitHelper_9", "fi-bcm-business"));
            archiveStep.set("sort", 100);
            archiveStep.set("model", modelId);
            archiveStep.set("creator", userId);
            archiveStep.set("createtime", TimeServiceHelper.now());
            archiveStep.set("modifier", userId);
            archiveStep.set("modifytime", TimeServiceHelper.now());
            archiveStep.set("steptype", FlowStepTypeEnum.REJECT.getValue());
            archiveStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(archiveStep);
        }
        // Only the steps found missing are saved; rows that already exist are not touched.
        SaveServiceHelper.save(initFlowSteps.toArray(new DynamicObject[0]));

    }

    /**
     * Returns true when no "bcm_flowstep" row has this step type, this model id (converted to
     * long) and the merge module code, that is, when the step still has to be created.
     */
    public static boolean checkNotExitsStepNew(String modelId, FlowStepTypeEnum stepType) {
        QFilter filter = new QFilter("steptype", "=", stepType.getValue());
        filter.and("model", "=", LongUtil.toLong(modelId));
        filter.and("module", "=", StepModuleEnum.MERGE.getCode()); // 按模块过滤
        return !QueryServiceHelper.exists("bcm_flowstep", filter.toArray());
    }

}
