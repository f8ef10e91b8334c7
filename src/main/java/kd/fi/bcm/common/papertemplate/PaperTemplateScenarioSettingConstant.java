package kd.fi.bcm.common.papertemplate;

/**
 * Constants of the scenario settings of paper templates (which scenarios a template applies to).
 */
public class PaperTemplateScenarioSettingConstant {

    private PaperTemplateScenarioSettingConstant() {
    }

    /**
     * The "isexcept" flag of a scenario setting row: whether the row's scenarios are applicable or excepted.
     */
    public enum ExceptEnum {
        /** The scenarios of the row apply. */
        APPLICABLE("0"),
        /** The scenarios of the row are excepted. */
        NOT_APPLICABLE("1");

        private final String code;

        ExceptEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
