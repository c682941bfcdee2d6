/*
 * Field-tree strategy limited to one entry and to entry fields whose property class matches a
 * sample. isSampleType is shared with HeadFieldStrategy.
 */
package kd.scmc.im.business.helper.calcost.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;

/**
 * 分录字段选择策略：只列出指定分录（未指定时为所有分录）上与样例字段类型相同的字段
 */
public class EntryFieldStrategy extends DefaultSelectStrategy {
    private final String entryKey;
    private final IDataEntityProperty[] typeSamples;

    public EntryFieldStrategy(String entryKey, IDataEntityProperty... typeSamples) {
        this.entryKey = entryKey;
        this.typeSamples = typeSamples;
    }

    @Override
    public boolean isShowEntry(String entryKey) {
        return this.entryKey == null || this.entryKey.equals(entryKey);
    }

    @Override
    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        // Dotted keys such as billentry.qty are entry fields, while head keys such as qty are
        // rejected.
        return fieldKey.contains(".") && isSampleType(typeSamples, property);
    }

    /**
     * 字段类型与某个样例字段相同
     */
    static boolean isSampleType(IDataEntityProperty[] typeSamples, IDataEntityProperty property) {
        for (IDataEntityProperty sample : typeSamples) {
            // The class must match exactly, so a subclass of a sample does not pass; null samples
            // are skipped, and with no samples every field is rejected.
            if (sample != null && sample.getClass() == property.getClass()) {
                return true;
            }
        }
        return false;
    }
}
