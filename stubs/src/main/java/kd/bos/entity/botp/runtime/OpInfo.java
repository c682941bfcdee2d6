// Stand-in for the platform's description of a convert operation.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.LocaleString;

public class OpInfo {
    private String opKey;
    private String opName;
    private String opType;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(LocaleString opName) {
        this.opName = opName.getLocaleValue();
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
