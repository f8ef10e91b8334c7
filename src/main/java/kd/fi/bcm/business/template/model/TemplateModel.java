package kd.fi.bcm.business.template.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A report template ({@code bcm_templateentity}) as the business layer reads it: its id, its model
 * and its grid, the spread JSON that {@link kd.fi.bcm.spread.domain.view.JsonSerializerUtil} reads.
 */
public class TemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long modelId;
    private String data;

    /**
     * Takes id, model and data from a loaded template.
     */
    public void loadDynaObj2Model(DynamicObject template) {
        this.id = template.getLong("id");
        this.modelId = template.getLong("model");
        this.data = template.getString("data");
    }

    public long getId() {
        return id;
    }

    public long getModelId() {
        return modelId;
    }

    /** The template's spread JSON; null or empty when the template has no grid. */
    public String getData() {
        return data;
    }

    /** Status of a template (column "status"): '1' enabled, '0' disabled. */
    public enum TplStatus {
        ENABLE("1"), DISABLE("0");

        private final String statuValue;

        TplStatus(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }

    /** What a template is used for (column "usage"): '1' preparation (weaving) of reports. */
    public enum UsageEnum {
        WEAVE("1");

        private final String statuValue;

        UsageEnum(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }
}
