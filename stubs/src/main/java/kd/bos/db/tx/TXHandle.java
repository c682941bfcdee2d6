// Stand-in for the platform's transaction: marked for rollback, it puts the store back as it was when
// the transaction began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> before = Store.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(before);
        }
    }
}
