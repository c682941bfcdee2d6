// Stand-in for the platform's amount field: a decimal whose currency is the field named by its control
// property (metadata "amount:CURRENCYFIELD").
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
