// Stand-in for the platform's mutex of data operations: a lock on (entity, operation, data id) is held
// in this process until released.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    /** Takes the lock; false (and the reason) when it is held already. */
    public static boolean require(MutexLockInfo lock, StringBuilder message) {
        if (!LOCKS.add(lock.getEntityKey() + "/" + lock.getOperationKey() + "/" + lock.getId())) {
            message.append("数据正在被其他操作锁定。");
            return false;
        }
        return true;
    }

    public static void release(String entityKey, String operationKey, String id) {
        LOCKS.remove(entityKey + "/" + operationKey + "/" + id);
    }
}
