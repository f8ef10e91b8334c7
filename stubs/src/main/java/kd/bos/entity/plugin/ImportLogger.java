// Stands in for the host platform: the log of an import, one message per imported row.
package kd.bos.entity.plugin;

import java.io.Serializable;

public class ImportLogger {

    private ImportLogger() {
    }

    /** One message of the import log. */
    public static class ImportLog implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
