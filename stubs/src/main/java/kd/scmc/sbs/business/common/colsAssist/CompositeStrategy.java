// Stand-in for a sibling module's strategy of a column tree that offers what all its parts offer.
package kd.scmc.sbs.business.common.colsAssist;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class CompositeStrategy implements IColsSelectStrategy {
    private final List<DefaultSelectStrategy> strategies;

    public CompositeStrategy(List<DefaultSelectStrategy> strategies) {
        this.strategies = strategies;
    }

    public boolean isShowEntry(String entryKey) {
        return strategies.stream().allMatch(s -> s.isShowEntry(entryKey));
    }

    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        return strategies.stream().allMatch(s -> s.isShowField(fieldKey, property));
    }
}
