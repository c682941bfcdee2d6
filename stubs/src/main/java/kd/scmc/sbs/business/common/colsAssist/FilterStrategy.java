// Stand-in for a sibling module's strategy of a column tree that hides the given fields (by key, or by
// the last segment of the key).
package kd.scmc.sbs.business.common.colsAssist;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterStrategy extends DefaultSelectStrategy {
    private final List<String> excludedKeys;

    public FilterStrategy(List<String> excludedKeys) {
        this.excludedKeys = excludedKeys;
    }

    @Override
    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        return !excludedKeys.contains(fieldKey) && !excludedKeys.contains(property.getName());
    }
}
