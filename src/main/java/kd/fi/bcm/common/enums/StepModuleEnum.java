package kd.fi.bcm.common.enums;

/**
 * Module a flow step belongs to ("module" of bcm_flowstep).
 */
public enum StepModuleEnum {

    /** 合并 */
    MERGE("1");

    private final String code;

    StepModuleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
