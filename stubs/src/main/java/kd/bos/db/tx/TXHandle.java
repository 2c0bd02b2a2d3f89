// Stand-in for the platform's transaction handle: a rolled-back transaction restores the store.
package kd.bos.db.tx;

import kd.bos.runner.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.get().restore(snapshot);
        }
    }
}
