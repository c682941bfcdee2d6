/*
 * Reads a boolean switch from a parameter form.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数帮助类：参数表单（如 sbs_intersystemcallconf）保存的开关参数。
 */
public class SystemCallParamHelper {
    /**
     * 参数表单中该参数是否启用
     */
    public static boolean isEnable(String paramFormId, String paramKey) {
        // With no filter, one row of the form is read with only that key selected; when no row is
        // saved the result is false.
        DynamicObject param = QueryServiceHelper.queryOne(paramFormId, paramKey, new QFilter[0]);
        return param != null && param.getBoolean(paramKey);
    }
}
