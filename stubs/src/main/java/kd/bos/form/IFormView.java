// Stands in for the host platform: an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    String getPageId();

    /** The control with this key, or null when the form has none. */
    default Control getControl(String key) {
        return null;
    }

    /** The cache of this page. */
    default IPageCache getPageCache() {
        throw new UnsupportedOperationException("no page cache");
    }

    /** Shows a tip to the user. */
    default void showTipNotification(String message) {
        System.err.println("tip: " + message);
    }

    /** Tells the user an operation succeeded. */
    default void showSuccessNotification(String message) {
        System.err.println("success: " + message);
    }

    /** Opens a form; this stand-in has no client to show it on. */
    default void showForm(FormShowParameter parameter) {
        System.err.println("show form: " + parameter.getFormId());
    }
}
