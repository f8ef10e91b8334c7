// Stands in for the host platform: an open transaction; closing it commits unless marked for rollback.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Store.Tx tx;

    TXHandle(Store.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        Store.markRollback(tx);
    }

    @Override
    public void close() {
        Store.end(tx);
    }
}
