// Stand-in for the base-data module's item of a row's lot number (a sibling module): its value and the
// sign before it.
package kd.bd.sbd.business.pojo;

import kd.bd.sbd.enums.LotCodeItemTypeEnum;

public class LotCodeRuleEntryInfo {
    private final String splitsign;
    private final LotCodeItemTypeEnum propType;
    private String propValue;
    private final boolean numAccord;

    public LotCodeRuleEntryInfo(int seq, String splitsign, LotCodeItemTypeEnum propType, String propValue, boolean numAccord) {
        this.splitsign = splitsign;
        this.propType = propType;
        this.propValue = propValue;
        this.numAccord = numAccord;
    }

    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }

    public String getSplitsign() {
        return splitsign;
    }

    public LotCodeItemTypeEnum getPropType() {
        return propType;
    }

    public boolean isNumAccord() {
        return numAccord;
    }
}
