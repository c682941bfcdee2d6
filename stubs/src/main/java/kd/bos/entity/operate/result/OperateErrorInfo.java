// Stand-in for the platform's error of an operation on one data entity.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
