/*
 * Reads one parameter of the app that owns a form, for an org, from the stored params JSON.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数帮助类：单据所属应用在组织下的参数（bos_appparam 中按应用、组织保存的参数 JSON）。
 */
public class AppParameterHelper {
    /**
     * 参数值，未设置时为 null。
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        // The form's config gives its app id, which together with the org id selects the parameter
        // row.
        String appId = FormMetadataCache.getFormConfig(formId).getAppId();
        QFilter filter = new QFilter("app", "=", appId).and("org", "=", orgId);
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparam", "params", filter.toArray());
        // A missing row gives null, and a key absent from the JSON also gives null through
        // Map.get.
        return param == null ? null : JSON.parseObject(param.getString("params")).get(key);
    }
}
