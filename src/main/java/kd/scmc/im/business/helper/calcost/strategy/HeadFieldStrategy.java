/*
 * Field-tree strategy that hides all entries and keeps undotted head fields whose class matches a
 * sample.
 */
package kd.scmc.im.business.helper.calcost.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;

/**
 * 单据头字段选择策略：只列出单据头上与样例字段类型相同的字段
 */
public class HeadFieldStrategy extends DefaultSelectStrategy {
    private final IDataEntityProperty[] typeSamples;

    public HeadFieldStrategy(IDataEntityProperty... typeSamples) {
        this.typeSamples = typeSamples;
    }

    @Override
    public boolean isShowEntry(String entryKey) {
        return false;
    }

    @Override
    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        // qty passes when its property class matches a sample; billentry.qty fails on the dot
        // check.
        return !fieldKey.contains(".") && EntryFieldStrategy.isSampleType(typeSamples, property);
    }
}
