// Stands in for the base layer: the common form that edits a parameter.
package kd.epm.epbs.business.paramsetting.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A common parameter form: its controls, in order.
 */
public class ParamSetFormModel {

    private List<ParamSetControl> controls = new ArrayList<>();

    public List<ParamSetControl> getControls() {
        return controls;
    }

    public void setControls(List<ParamSetControl> controls) {
        this.controls = controls == null ? new ArrayList<>() : new ArrayList<>(controls);
    }
}
