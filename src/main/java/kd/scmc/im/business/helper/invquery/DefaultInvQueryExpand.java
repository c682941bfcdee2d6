/*
 * Extension point implementation for when no inventory query expansion should add a filter.
 */
package kd.scmc.im.business.helper.invquery;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.scmc.im.extpoint.IInvQueryExpand;

/**
 * 库存查询扩展的默认实现：不追加过滤条件
 */
public class DefaultInvQueryExpand implements IInvQueryExpand {
    @Override
    public QFilter getExpandFilterFromQueryView(IFormView view) {
        return null;
    }
}
