package kd.scmc.im.business.workbench;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * 工作台服务帮助类：界面配置的字段映射（页面缓存 interfaceFieldCache），工作台列表与详情页之间的事件，目标单据的取值、赋值
 */
public class WorkbenchServiceHelper {
    private static final String INTERFACE_FIELD_CACHE = "interfaceFieldCache";
    private static final String EVENT_PARAMS = "cache_event_params";
    private static final String EVENT_OPERATION = "propertyChangedEvent";

    /**
     * 界面配置（im_wb_interfacecfg）分录的字段映射
     */
    public static List<InterfaceCfgField> getInterfaceFieldList(DynamicObject interfaceCfg) {
        List<InterfaceCfgField> fields = new ArrayList<>();
        for (DynamicObject row : interfaceCfg.getDynamicObjectCollection("entryentity")) {
            InterfaceCfgField field = new InterfaceCfgField();
            field.setInterfaceField(row.getString("interfacefield"));
            field.setTarBillField(row.getString("tarbillfield"));
            field.setTab(row.getString("wbtab"));
            field.setShow(row.getBoolean("isshow"));
            field.setLock(row.getBoolean("islock"));
            field.setMustInput(row.getBoolean("ismustinput"));
            fields.add(field);
        }
        return fields;
    }

    /**
     * 页面缓存的字段映射
     */
    public static List<InterfaceCfgField> getFieldsMappingList(IFormView view) {
        String cache = view.getPageCache().get(INTERFACE_FIELD_CACHE);
        return StringUtils.isBlank(cache) ? new ArrayList<InterfaceCfgField>() : SerializationUtils.fromJsonStringToList(cache, InterfaceCfgField.class);
    }

    /**
     * 目标单据分录标识：第一个 "分录.字段" 的目标字段的分录；没有时为空串
     */
    public static String getTarBillEntryKey(List<InterfaceCfgField> fields) {
        for (InterfaceCfgField field : fields) {
            String tarBillField = field.getTarBillField();
            if (tarBillField != null && tarBillField.contains(".")) {
                return tarBillField.substring(0, tarBillField.indexOf('.'));
            }
        }
        return "";
    }

    /**
     * 目标单据字段的值："分录.字段" 取分录行的字段，否则取单据头的字段
     */
    public static Object getValue(DynamicObject bill, DynamicObject entry, String tarField) {
        if (StringUtils.isBlank(tarField)) {
            return null;
        }
        return tarField.contains(".") ? entry.get(tarField.substring(tarField.lastIndexOf('.') + 1)) : bill.get(tarField);
    }

    /**
     * 给目标单据字段赋值："分录.字段" 赋给分录行，否则赋给单据头
     */
    public static void setValue(DynamicObject bill, DynamicObject entry, String tarField, Object value) {
        if (StringUtils.isBlank(tarField)) {
            return;
        }
        if (tarField.contains(".")) {
            entry.set(tarField.substring(tarField.lastIndexOf('.') + 1), value);
        } else {
            bill.set(tarField, value);
        }
    }

    /**
     * 详情页的字段修改发给工作台列表（父页面）
     */
    public static void detailSendPropertyChangeEvent(IFormView detailView, String key, Object value) {
        String parentPageId = detailView.getFormShowParameter().getParentPageId();
        if (StringUtils.isNotBlank(parentPageId)) {
            sendEvent(detailView.getViewNoPlugin(parentPageId), EVENT_OPERATION, propertyChange(key, value));
        }
    }

    /**
     * 工作台列表的字段修改发给详情页
     */
    public static void sendPropertyChangeEvent(IFormView listView, String key, Object value) {
        String detailPageId = listView.getPageCache().get("detailPageId");
        if (StringUtils.isNotBlank(detailPageId)) {
            sendEvent(listView.getViewNoPlugin(detailPageId), EVENT_OPERATION, propertyChange(key, value));
        }
    }

    /**
     * 工作台列表切换行后通知详情页
     */
    public static void sendRowChangeEvent(IFormView listView, Map<String, Object> params) {
        String detailPageId = listView.getPageCache().get("detailPageId");
        if (StringUtils.isNotBlank(detailPageId)) {
            sendEvent(listView.getViewNoPlugin(detailPageId), "rowChangedEvent", params);
        }
    }

    private static Map<String, Object> propertyChange(String key, Object value) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("key", key);
        params.put("val", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        return params;
    }

    private static void sendEvent(IFormView receiver, String eventId, Map<String, Object> params) {
        if (receiver == null) {
            return;
        }
        JSONObject events = new JSONObject();
        events.put(eventId, params);
        receiver.getPageCache().put(EVENT_PARAMS, events.toJSONString());
        OperateOption option = new OperateOption();
        option.setVariableValue("eventid", eventId);
        receiver.invokeOperation(EVENT_OPERATION, option);
    }

    /**
     * 解析日期文本（yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd，也可为毫秒数）；为空时为 null
     */
    public static Date parseDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        if (text.matches("\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * 赋值但不触发值改变事件（行号为 -1 时赋给单据头），并刷新界面
     */
    public static void setValueNoChange(String field, Object value, int row, IFormView view) {
        view.getModel().beginInit();
        if (row < 0) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
        view.getModel().endInit();
        if (row < 0) {
            view.updateView(field);
        } else {
            view.updateView(field, row);
        }
    }
}
