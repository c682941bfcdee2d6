/*
 * Applies follow-up changes after a workbench field changes, either on a list row or, with row -1,
 * on the detail page header. A new material sets the unit. A new production date recomputes the
 * expiry date from the material's shelf life. The expiry date is written directly unless it would
 * move earlier than the current one, in which case the user must confirm through a
 * "MaterialLifeDate" callback on the given plugin. A new expiry date recomputes the production
 * date backwards. Derived dates are written with setValueNoChange, so they do not start another
 * round of change events.
 */
package kd.scmc.im.business.workbench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * 工作台字段修改后的联动（与库存单据一致）：物料带出库存单位；生产日期按保质期推算到期日期，到期日期因此提前时先确认
 * （MaterialLifeDate）；到期日期按保质期反推生产日期（到期日计算方式为 2 时不反推）。行号为 -1 时为详情页的字段。
 */
public class WorkbenchPropertyChangeHelper {
    /**
     * Pattern for the dates placed in the confirmation payload, which the message later cuts to
     * its first 10 characters.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void propertyChange(String key, Object newValue, Object oldValue, int row, boolean fromBotp, IFormView view, Object plugin) {
        switch (key) {
            case "materiel":
                DynamicObject material = (DynamicObject) newValue;
                // Skipped when the material is cleared or the form has no unit field.
                if (material != null && has(view, "unit")) {
                    DynamicObject unit = material.getDynamicObject("inventoryunit");
                    set(view, "unit", unit != null ? unit : material.get("masterid.baseunit"), row);
                }
                break;
            case "producedate":
                produceDateChange(view, (Date) newValue, (Date) oldValue, row, plugin);
                break;
            case "expiredate":
                DynamicObject info = has(view, "materiel") ? (DynamicObject) get(view, "materiel", row) : null;
                // Skipped when calculation method "2" is set, so in that case no production date
                // is derived from the expiry date.
                if (newValue != null && MaterialHelper.isCalShelflife(info, false) && !"2".equals(info.getString("calculationforenddate"))) {
                    // The shelf life is negated to count back from the new expiry date; for
                    // example, a shelf life of 30 is passed as -30 with the same unit and method.
                    WorkbenchServiceHelper.setValueNoChange("producedate", ShelfLifeDateUtil.shelflifeDateCal(info.getString("shelflifeunit"),
                            -info.getInt("shelflife"), (Date) newValue, info.getString("calculationforenddate")), row, view);
                }
                break;
            default:
                break;
        }
    }

    private static void produceDateChange(IFormView view, Date produceDate, Date oldProduceDate, int row, Object plugin) {
        DynamicObject info = has(view, "materiel") ? (DynamicObject) get(view, "materiel", row) : null;
        // No new date, no expiry field on the form, or no shelf-life calculation for the material
        // each leave the expiry date untouched.
        if (produceDate == null || !has(view, "expiredate") || !MaterialHelper.isCalShelflife(info, true)) {
            return;
        }
        Date expiryDate = ShelfLifeDateUtil.shelflifeDateCal(info.getString("shelflifeunit"), info.getInt("shelflife"), produceDate,
                info.getString("calculationforenddate"));
        Date oldExpiryDate = (Date) get(view, "expiredate", row);
        // With no current expiry date, or when the new one is equal or later, the date is written
        // at once; only an earlier date needs confirmation.
        if (oldExpiryDate == null || !expiryDate.before(oldExpiryDate)) {
            WorkbenchServiceHelper.setValueNoChange("expiredate", expiryDate, row, view);
            return;
        }
        // The payload records the row index (-1 for the detail page) and the old and new dates;
        // this method does not change the expiry date when confirmation is needed.
        Map<String, Object> alert = new HashMap<>();
        alert.put("index", row);
        alert.put("newProduceDate", format(produceDate));
        alert.put("newExpiryDate", format(expiryDate));
        alert.put("oldProduceDate", format(oldProduceDate));
        alert.put("oldExpiryDate", format(oldExpiryDate));
        List<Map<String, Object>> alerts = new ArrayList<>();
        alerts.add(alert);
        // Only the date part is shown: for the pattern "yyyy-MM-dd HH:mm:ss", substring(0, 10)
        // keeps "yyyy-MM-dd".
        String message = ResManager.loadKDString("修改生产日期后到期日期将提前为“{0}”，是否继续？", "WorkbenchPropertyChangeHelper_0",
                "scmc-im-business", format(expiryDate).substring(0, 10));
        view.showConfirm(message, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("MaterialLifeDate", plugin),
                null, SerializationUtils.toJsonString(alerts));
    }

    private static String format(Date date) {
        // A new formatter on each call; a null date stays null in the payload, for example when
        // there was no old production date.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static boolean has(IFormView view, String field) {
        return view.getModel().getDataEntityType().findProperty(field) != null;
    }

    private static Object get(IFormView view, String field, int row) {
        // Row -1 reads the header field; any other value reads that list row.
        return row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row);
    }

    private static void set(IFormView view, String field, Object value, int row) {
        if (row < 0) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
    }
}
