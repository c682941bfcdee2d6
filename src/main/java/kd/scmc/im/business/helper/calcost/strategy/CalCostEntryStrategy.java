/*
 * Field-tree strategy that rejects every field, so the tree lists only what the inherited entry
 * rule shows.
 */
package kd.scmc.im.business.helper.calcost.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;

/**
 * 单据分录选择策略：只列出单据的分录
 */
public class CalCostEntryStrategy extends DefaultSelectStrategy {
    @Override
    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        return false;
    }
}
