/*
 * Form-side support for filtering by auxiliary properties. The UI methods limit the F7 lookups,
 * clear and enable value fields by value type, fill rows from a saved combination and write back
 * multi-select results as comma-joined ids and names. getConditions reads every row that has a
 * property and a non-blank value. getAuxptyIds loads all combinations and keeps those that satisfy
 * every condition, and getAuxptyFilter turns that into an auxpty "in" filter.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 辅助属性查询条件：分录 auxentry 每行一个辅助属性（bd_auxpropertydef，值类型 1 基础资料、2 辅助资料、3 手工录入）
 * 及其取值（基础资料 auxdetailbasebd/auxdetailbasebdid，辅助资料 auxdetailbd，手工录入 auxdetailtxt，多个值以逗号分隔）。
 * 辅助属性组合（bd_auxproperty，分录 entryentity 为各辅助属性 property 的取值 value）满足所有行的条件时被查出。
 */
public class AuxptyFilterHelper {
    private static final String ENTRY = "auxentry";
    private static final String BY_BASEDATA = "1";
    private static final String BY_ASSISTANTDATA = "2";
    private static final String BY_HANDINPUT = "3";

    /**
     * 辅助属性F7只列出已启用的辅助属性
     */
    public static void beforeAuxProperty(ListShowParameter showParameter) {
        // Only enabled properties can be picked.
        showParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", Boolean.TRUE));
    }

    /**
     * 辅助资料取值F7只列出当前行辅助属性的辅助资料分组
     */
    public static void beforeAuxpropertydetail(ListShowParameter showParameter, IFormView view) {
        int row = view.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject property = (DynamicObject) view.getModel().getValue("auxproperty", row);
        // With no property on the row, the filter uses an empty group value.
        showParameter.getListFilterParameter().setFilter(new QFilter("group", "=", property == null ? "" : property.getString("valuesource")));
    }

    /**
     * 修改辅助属性后清空该行的取值，并按值类型设置取值字段是否可录
     */
    public static void handleAuxpropertyChangeEvent(Object newValue, int row, IFormView view) {
        IDataModel model = view.getModel();
        // The four value fields are cleared inside init so the clearing is applied as
        // initialization; row enabling is set afterwards.
        model.beginInit();
        for (String field : new String[] {"auxdetailbasebd", "auxdetailbasebdid", "auxdetailbd", "auxdetailtxt"}) {
            model.setValue(field, null, row);
        }
        model.endInit();
        setRowEnable(view, (DynamicObject) newValue, row);
    }

    /**
     * 按各行辅助属性的值类型设置取值字段是否可录
     */
    public static void setAuxEntryEnable(IDataModel model, IFormView view) {
        // Each row's enabling follows its own property's value type; a row without a property has
        // all three value fields disabled.
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            setRowEnable(view, (DynamicObject) model.getValue("auxproperty", row), row);
        }
    }

    /**
     * 按辅助属性组合的取值填写条件分录
     */
    public static void bindAuxptyEntryById(Object auxptyId, IDataModel model, IFormView view) {
        DynamicObject auxpty = BusinessDataServiceHelper.loadSingle(auxptyId, "bd_auxproperty");
        // Existing condition rows are deleted first, so the form ends up with exactly one row per
        // value of the combination.
        model.deleteEntryData(ENTRY);
        for (DynamicObject value : auxpty.getDynamicObjectCollection("entryentity")) {
            DynamicObject property = value.getDynamicObject("property");
            int row = model.createNewEntryRow(ENTRY);
            model.beginInit();
            model.setValue("auxproperty", property, row);
            String valueType = property.getString("valuetype");
            if (BY_BASEDATA.equals(valueType)) {
                // For base data the stored value is the record id as a string; the record is
                // loaded from the property's value source to show its name.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.valueOf(value.getString("value")), property.getString("valuesource"));
                model.setValue("auxdetailbasebdid", value.getString("value"), row);
                model.setValue("auxdetailbasebd", data.getString("name"), row);
            } else if (BY_ASSISTANTDATA.equals(valueType)) {
                // Assistant-data values are stored as strings and converted to a Long id.
                model.setValue("auxdetailbd", Long.valueOf(value.getString("value")), row);
            } else {
                // Value type 3, and any other value type, is written as plain text.
                model.setValue("auxdetailtxt", value.getString("value"), row);
            }
            model.endInit();
            setRowEnable(view, property, row);
        }
    }

    /**
     * 满足条件分录的辅助属性组合id；没有条件时为空
     */
    public static List<Object> getAuxptyIds(IDataModel model) {
        // A combination matches when, for each condition, it has a value of that property that
        // appears in the condition's list. Example: conditions colour in {red, blue} and size in
        // {L} match a combination colour=red, size=L but not colour=red, size=M.
        List<Object[]> conditions = getConditions(model);
        List<Object> ids = new ArrayList<>();
        if (conditions.isEmpty()) {
            return ids;
        }
        // Every combination is loaded with no filter and checked in memory.
        for (DynamicObject auxpty : BusinessDataServiceHelper.load("bd_auxproperty", "id,entryentity.property,entryentity.value", new QFilter[0])) {
            boolean match = true;
            for (Object[] condition : conditions) {
                // Once match is false, && skips the remaining stream checks.
                match = match && auxpty.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(v -> condition[0].equals(v.get("property_id")) && ((List<?>) condition[1]).contains(v.getString("value")));
            }
            if (match) {
                ids.add(auxpty.getPkValue());
            }
        }
        return ids;
    }

    /**
     * 打开辅助属性的基础资料多选列表
     */
    public static void showAuxBaseForm(String key, int row, IFormView view, IDataModel model, AbstractFormPlugin plugin) {
        // The list opens only for base-data properties; for other types the call does nothing.
        DynamicObject property = (DynamicObject) model.getValue("auxproperty", row);
        if (property == null || !BY_BASEDATA.equals(property.getString("valuetype"))) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(property.getString("valuesource"));
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The key is passed to the close callback so the plugin can identify which lookup
        // returned.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, key));
        view.showForm(showParameter);
    }

    /**
     * 选中的基础资料写回行：名称显示在 auxdetailbasebd，id 记在 auxdetailbasebdid
     */
    public static void handleClosedCallBack(Object returnData, IDataModel model, String rowIndex) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        // rowIndex must be a decimal integer string, or parseInt throws.
        int row = Integer.parseInt(rowIndex);
        DynamicObject property = (DynamicObject) model.getValue("auxproperty", row);
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Object pk : ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()) {
            ids.add(String.valueOf(pk));
            // Each selected pk is loaded again from the property's value source to read its name.
            names.add(BusinessDataServiceHelper.loadSingle(pk, property.getString("valuesource")).getString("name"));
        }
        // Ids and names are joined with commas in the same order, matching the comma split in
        // getConditions.
        model.setValue("auxdetailbasebdid", String.join(",", ids), row);
        model.setValue("auxdetailbasebd", String.join(",", names), row);
    }

    /**
     * 辅助属性条件：没有条件时为空列表，有条件但没有满足的组合时为 null
     */
    public static List<QFilter> getAuxptyFilter(Object filterContext, IDataModel model) {
        // Three outcomes: an empty list means no conditions and no filter, null means conditions
        // that no combination meets, and otherwise one auxpty "in" filter.
        List<QFilter> filters = new ArrayList<>();
        if (getConditions(model).isEmpty()) {
            return filters;
        }
        List<Object> ids = getAuxptyIds(model);
        // Callers must handle null separately from an empty list.
        if (ids.isEmpty()) {
            return null;
        }
        filters.add(new QFilter("auxpty", "in", ids));
        return filters;
    }

    /** 有辅助属性和取值的行：辅助属性id及取值列表 */
    private static List<Object[]> getConditions(IDataModel model) {
        List<Object[]> conditions = new ArrayList<>();
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            DynamicObject property = (DynamicObject) model.getValue("auxproperty", row);
            if (property == null) {
                continue;
            }
            String valueType = property.getString("valuetype");
            String value;
            if (BY_BASEDATA.equals(valueType)) {
                // For base data the condition value is the comma-joined id string written by
                // handleClosedCallBack or bindAuxptyEntryById.
                value = (String) model.getValue("auxdetailbasebdid", row);
            } else if (BY_ASSISTANTDATA.equals(valueType)) {
                DynamicObject data = (DynamicObject) model.getValue("auxdetailbd", row);
                // For assistant data the single selected record's pk is used as a string.
                value = data == null ? null : String.valueOf(data.getPkValue());
            } else {
                value = (String) model.getValue("auxdetailtxt", row);
            }
            if (StringUtils.isNotBlank(value)) {
                // The value is split on commas without trimming, and each piece is compared as a
                // string with the combination's stored value.
                conditions.add(new Object[] {property.getPkValue(), Arrays.asList(value.split(","))});
            }
        }
        return conditions;
    }

    private static void setRowEnable(IFormView view, DynamicObject property, int row) {
        // A null property leaves the value type null, which disables all three value fields.
        String valueType = property == null ? null : property.getString("valuetype");
        view.setEnable(BY_BASEDATA.equals(valueType), row, "auxdetailbasebd");
        view.setEnable(BY_ASSISTANTDATA.equals(valueType), row, "auxdetailbd");
        view.setEnable(BY_HANDINPUT.equals(valueType), row, "auxdetailtxt");
    }
}
