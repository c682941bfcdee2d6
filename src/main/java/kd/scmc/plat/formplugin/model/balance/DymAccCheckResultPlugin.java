/*
 * Form plugin whose two check methods only log the same warning and return a placeholder buffer.
 */
package kd.scmc.plat.formplugin.model.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 动态库存账户动态余额核对结果展示表单插件
 */
public class DymAccCheckResultPlugin extends AbstractFormPlugin {

	private final static Log LOG = LogFactory.getLog(DymAccCheckResultPlugin.class);

    @Deprecated
    public StringBuffer dsAccCheck(final Long dymAccId) {
    	LOG.warn("此方法已过时，请另行处理");
        // Returns an empty buffer.
        return new StringBuffer();
    }

    /**
     * Not annotated deprecated, unlike dsAccCheck, yet it returns the text "method deprecated".
     */
    public StringBuffer dynAccCheck(final DynamicObject dynAcc) {
    	LOG.warn("此方法已过时，请另行处理");
    	return new StringBuffer("method deprecated");
    }

}
