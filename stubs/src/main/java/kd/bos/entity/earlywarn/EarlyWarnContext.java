// Stand-in for the platform's context of an early-warning run: the warning's custom condition.
package kd.bos.entity.earlywarn;

import java.util.Map;

public class EarlyWarnContext {
    private final Map<String, Object> customConditionDataMap;

    public EarlyWarnContext(Map<String, Object> customConditionDataMap) {
        this.customConditionDataMap = customConditionDataMap;
    }

    public Map<String, Object> getCustomConditionDataMap() {
        return customConditionDataMap;
    }
}
