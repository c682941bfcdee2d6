/*
 * Loads the bill-type parameter record of a bill and bill type through the cached loader.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数帮助类：单据类型参数（bos_billtypeparameter）按单据（formid）及单据类型保存。
 */
public class BillTypeParameterHelper {
    /**
     * 单据类型参数；没有时为 null
     */
    public static DynamicObject getBillTypeParameter(String entityNumber, Long billTypeId) {
        QFilter filter = new QFilter("formid", "=", entityNumber).and("billtype", "=", billTypeId);
        // The filter matches on both the form id and the bill type id.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtypeparameter", filter.toArray());
    }
}
