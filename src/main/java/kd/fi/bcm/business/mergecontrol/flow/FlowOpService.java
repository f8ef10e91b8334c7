/*
 * Turns an operation code (commit, approve or back) and a stage flag into a merge executor and a
 * flow step type, both fixed at construction. On doSubmit it loads the target flow step, and the
 * stage when staged, into the McContext before passing the context to that executor.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;

/**
 * <p>合并控制Op</p>
 *
 */
public class FlowOpService {
    String opType;
    McContext mcContext;
    IMergeExecutor stageOp;
    FlowStepTypeEnum stepType;
    /**
     * Must be set before getStageOp runs, since the choice between stage and non-stage executors
     * reads it; the three-argument constructor assigns it first for that reason.
     */
    Boolean isStage = Boolean.FALSE;

    public FlowOpService(McContext mcContext, String opType){
        this.opType = opType;
        this.mcContext = mcContext;
        this.stageOp = getStageOp(opType);
    }

    public FlowOpService(McContext mcContext, String opType, Boolean isStage){
        this.opType = opType;
        this.mcContext = mcContext;
        this.isStage = isStage;
        this.stageOp = getStageOp(opType);
    }

    /**
     * Besides returning the executor, this sets stepType as a side effect. Commit and approve
     * share one executor class and differ only in step type, and any other code throws
     * KDBizException.
     */
    private IMergeExecutor getStageOp(String opType) {
        if(isStage){
            if(Objects.equals(opType, StageOpTypeEnum.COMMIT.getCode())) {
                stepType = FlowStepTypeEnum.COMMIT;
                return new MergeStageApproveExecutor();
            } else if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
                stepType = FlowStepTypeEnum.NOMAL;
                return new MergeStageApproveExecutor();
            } else if (Objects.equals(opType, StageOpTypeEnum.BACK.getCode())) {
                stepType = FlowStepTypeEnum.REJECT;
                return new MergeStageBackExecutor();
            }
        }else{
            if(Objects.equals(opType, StageOpTypeEnum.COMMIT.getCode())) {
                stepType = FlowStepTypeEnum.COMMIT;
                return new MergeApproveExecutor();
            } else if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
                stepType = FlowStepTypeEnum.NOMAL;
                return new MergeApproveExecutor();
            } else if (Objects.equals(opType, StageOpTypeEnum.BACK.getCode())) {
                stepType = FlowStepTypeEnum.REJECT;
                return new MergeBackExecutor();
            }
        }
        throw new KDBizException("Error StageOpType");
    }

    public ResultBox doSubmit() {
        DynamicObject step;
        // Approve takes the exact step given by "stepid" in the data map, so the NOMAL step type
        // set for it is not used here. Commit and back look up the model's step of their type.
        if(Objects.equals(opType, StageOpTypeEnum.APPR.getCode())){
            Object stepId = mcContext.getDataMap().get("stepid");
            step = FlowStepServiceHelper.getFlowStepById(LongUtil.toLong(stepId));
        }else{
            step = FlowStepServiceHelper.getFlowStep(mcContext.getModelId(), stepType);
        }
        mcContext.setFlowStep(step);

        if(isStage){
            // Staged operations also need the stage row, read by the "stageId" entry of the data
            // map.
            Object stageId = mcContext.getDataMap().get("stageId");
            DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
            mcContext.setStage(stage);
        }
        return stageOp.doSubmit(mcContext);
    }
}
