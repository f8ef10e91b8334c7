// Stands in for the host platform: opens transactions on the one database.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {

    private TX() {
    }

    /** Joins the current transaction, or opens one. */
    public static TXHandle required() {
        return new TXHandle(Store.begin(false));
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Opens a transaction of its own, committed or rolled back apart from any open one. */
    public static TXHandle requiresNew() {
        return new TXHandle(Store.begin(true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
