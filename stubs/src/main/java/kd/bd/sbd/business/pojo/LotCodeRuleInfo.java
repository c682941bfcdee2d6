// Stand-in for the base-data module's lot-number rule of one row (a sibling module): its items, its
// serial settings and whether it could be built.
package kd.bd.sbd.business.pojo;

import java.util.ArrayList;
import java.util.List;

public class LotCodeRuleInfo {
    private boolean right = true;
    private final StringBuilder msg = new StringBuilder();
    private boolean haveSerial;
    private String settingValue;
    private int lenth;
    private int step;
    private int seq;
    private String propCol;
    private Object ruleId;
    private boolean matNumOnly;
    private Object materialId;
    private final List<LotCodeRuleEntryInfo> entry = new ArrayList<>();

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }

    public String getMsg() {
        return msg.toString();
    }

    public void appendMsg(String message) {
        msg.append(message);
    }

    public boolean isHaveSerial() {
        return haveSerial;
    }

    public void setHaveSerial(boolean haveSerial) {
        this.haveSerial = haveSerial;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    public int getLenth() {
        return lenth;
    }

    public void setLenth(int lenth) {
        this.lenth = lenth;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getPropCol() {
        return propCol;
    }

    public void setPropCol(String propCol) {
        this.propCol = propCol;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isMatNumOnly() {
        return matNumOnly;
    }

    public void setMatNumOnly(boolean matNumOnly) {
        this.matNumOnly = matNumOnly;
    }

    public Object getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Object materialId) {
        this.materialId = materialId;
    }

    public List<LotCodeRuleEntryInfo> getEntry() {
        return entry;
    }
}
