/*
 * Marks selected inventory start records (im_invstart) as started. Ids are parsed out of free
 * text, and only records not yet in status B are loaded. Each loaded record gets status B and the
 * given date, and all are saved in one call. The returned JSON carries isSuccess plus either
 * errorMessage or successMessage with the count of records changed.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 库存启用帮助类：库存启用（im_invstart）记录启用后状态为 B，并记下启用日期。
 */
public class OrgWarehouseSetupHelper {
    /**
     * 按启用日期启用所选记录（ids 为记录id的文本，如 [1, 2]）；已启用的记录不再启用
     */
    public static JSONObject setOrgWarehouseSetup(Date setupDate, String ids) {
        // Every run of digits becomes one id, so brackets, commas and spaces are ignored: "[1, 2]"
        // gives 1 and 2, and "-3" gives 3; a digit run beyond the long range makes Long.valueOf
        // throw.
        List<Long> idList = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(ids);
        while (m.find()) {
            idList.add(Long.valueOf(m.group()));
        }
        JSONObject result = new JSONObject();
        DynamicObject[] rows = BusinessDataServiceHelper.load("im_invstart", "org,startstatus,startdate",
                new QFilter("id", "in", idList).and("startstatus", "!=", "B").toArray());
        if (setupDate == null || rows.length == 0) {
            result.put("isSuccess", false);
            result.put("errorMessage", ResManager.loadKDString("没有可启用的记录。", "OrgWarehouseSetupHelper_0", "scmc-im-business"));
            return result;
        }
        for (DynamicObject row : rows) {
            row.set("startstatus", "B");
            row.set("startdate", setupDate);
        }
        SaveServiceHelper.save(rows);
        result.put("isSuccess", true);
        // The count covers only records that were not yet in status B: asking for [1, 2] when 2 is
        // already started reports 1.
        result.put("successMessage", ResManager.loadKDString("启用成功{0}条。", "OrgWarehouseSetupHelper_1", "scmc-im-business", rows.length));
        return result;
    }
}
