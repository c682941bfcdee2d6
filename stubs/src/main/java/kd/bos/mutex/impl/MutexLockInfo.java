// Stand-in for the platform's request of a mutex: the data, entity and operation it locks.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String id;
    private final String entityKey;
    private final String operationKey;

    public MutexLockInfo(String id, String billNum, String groupId, String entityKey, String operationKey, boolean isStrict, String caller) {
        this.id = id;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getId() {
        return id;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
