// Stand-in for the platform's options of an operation as the engine holds them: all its variables.
package kd.bos.dataentity;

import java.util.Map;

public class OperateOptionPrivate extends OperateOption {
    public Map<String, String> getVariables() {
        return variables;
    }
}
