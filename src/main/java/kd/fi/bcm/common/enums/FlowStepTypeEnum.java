package kd.fi.bcm.common.enums;

/**
 * Type of a merge flow step ("steptype" of bcm_flowstep). B, C, D and H are the steps an approval
 * right can name: custom approval steps, the end step, commit and send-back.
 */
public enum FlowStepTypeEnum {

    /** 开始步骤 */
    START("A"),
    /** 自定义审批步骤 */
    NOMAL("B"),
    /** 提交环节 */
    COMMIT("C"),
    /** 结束步骤 */
    END("D"),
    /** 归档环节 */
    ARCHIVE("E"),
    /** 未启动环节 */
    NOSTART("F"),
    /** 提交后打回 */
    REJECT("H");

    private final String value;

    FlowStepTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
