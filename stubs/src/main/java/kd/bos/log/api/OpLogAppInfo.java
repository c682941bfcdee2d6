// Stand-in for the platform's operation log entry: what was done to which object, by whom, when.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * The setters only store their values and there are no getters; toString calls loadKDString on
 * opName and opDesc, so both must be set first or it throws a NullPointerException.
 */
public class OpLogAppInfo {
    private String bizObjID;
    private String bizAppID;
    private long userID;
    private Date opTime;
    private String status;
    private String opKey;
    private MultiLangEnumBridge opName;
    private MultiLangEnumBridge opDesc;

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public void setOpDesc(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    @Override
    public String toString() {
        return bizObjID + "/" + bizAppID + " user " + userID + " op " + opKey + " " + opName.loadKDString() + " status " + status
                + ": " + opDesc.loadKDString();
    }
}
