/*
 * Opens the cost query configuration dialogs and writes their results back to the model. The show
 * methods open modal forms whose CloseCallBack carries actionId. They also stash context in the
 * page cache: rowindex for entry-row edits and filterbill for the filter's entity. The matching
 * closeCall methods read those keys, so a show call must come before its callback on the same
 * page. Field trees are built by MetaHelper from an IColsSelectStrategy, and that strategy decides
 * which entries and fields appear.
 */
package kd.scmc.im.business.helper.calcost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.im.business.helper.calcost.strategy.CalCostEntryStrategy;
import kd.scmc.sbs.business.common.colsAssist.CompositeStrategy;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.FilterStrategy;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.MetaHelper;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;
import kd.scmc.sbs.business.common.colsAssist.SimpleStrategy;
import kd.scmc.sbs.common.util.FormUtil;

/**
 * 成本查询配置的弹窗帮助类：字段树、过滤条件（im_calcostfilter，返回过滤条件 json）、金额公式（im_calcostformula，返回
 * {expression, description}）、适用组织（im_querypriceapplyorg）。字段树返回 [{id: 字段标识, text: 名称}]，分录行号记在页面缓存 rowindex。
 */
public class FormShowHelper {
    /**
     * Page cache key written by showColsTreeForm and showEntryFormulaForm and parsed back as an
     * int by the entry callbacks.
     */
    private static final String ROW_INDEX = "rowindex";
    /**
     * Page cache key for the entity number whose metadata closeCallSetFilter needs to build the
     * filter script.
     */
    private static final String FILTER_BILL = "filterbill";

    /**
     * 操作下拉列表：单据字段所选单据的操作
     */
    public static void setOperationItems(IDataModel model, IFormView view, String billField, String comboKey) {
        DynamicObject bill = (DynamicObject) model.getValue(billField);
        List<ComboItem> items = new ArrayList<>();
        if (bill != null) {
            // Each operation map supplies its name as the item caption and its key as the item
            // value; with no bill selected the combo is set to an empty list.
            for (Map<String, Object> operation : EntityMetadataCache.getDataEntityOperate(bill.getString("number"))) {
                items.add(new ComboItem(new LocaleString((String) operation.get("name")), (String) operation.get("key")));
            }
        }
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }

    /**
     * 选择单据的分录
     */
    public static void showEntrySelectForm(AbstractFormPlugin plugin, String billNo, CalCostEntryStrategy strategy, String actionId) {
        // The strategy is passed unchanged: no row index is cached and no exclusion is applied,
        // unlike showColsTreeForm.
        showColsTree(plugin, billNo, strategy, actionId);
    }

    /**
     * 选择字段：按策略（为空时不限）、可选字段（为空时不限）列出，排除已选字段；rowIndex 为分录行（-1：单据头）
     */
    public static void showColsTreeForm(AbstractFormPlugin plugin, String entityNo, int rowIndex, IColsSelectStrategy strategy,
            List<String> fields, List<String> excludedKeys, String actionId) {
        plugin.getPageCache().put(ROW_INDEX, String.valueOf(rowIndex));
        // A null strategy is replaced by SimpleStrategy before wrapping.
        IColsSelectStrategy choice = strategy == null ? new SimpleStrategy() : strategy;
        // The anonymous strategy delegates to the chosen one and adds the fields whitelist. With
        // fields [qty, price], a field passes only if the choice accepts it and its key is in that
        // list.
        DefaultSelectStrategy offered = new DefaultSelectStrategy() {
            @Override
            public boolean isShowEntry(String entryKey) {
                return choice.isShowEntry(entryKey);
            }

            @Override
            public boolean isShowField(String fieldKey, IDataEntityProperty property) {
                return choice.isShowField(fieldKey, property) && (fields == null || fields.contains(fieldKey));
            }
        };
        // The whitelist strategy is combined with a FilterStrategy built from excludedKeys so that
        // already chosen fields are dropped.
        showColsTree(plugin, entityNo, new CompositeStrategy(Arrays.asList(offered, new FilterStrategy(excludedKeys))), actionId);
    }

    private static void showColsTree(AbstractFormPlugin plugin, String entityNo, IColsSelectStrategy strategy, String actionId) {
        SelectParams params = new SelectParams();
        params.setJsonTree(new MetaHelper(strategy, entityNo).buildTree2JSON());
        // The tree page receives the JSON tree, and its CloseCallBack routes the result back to
        // the plugin under actionId.
        plugin.getView().showForm(FormUtil.readyColsTreePage(params, new CloseCallBack(plugin, actionId)));
    }

    /**
     * 编辑单据的过滤条件，以字段中保存的条件打开
     */
    public static void showFilterForm(AbstractFormPlugin plugin, IDataModel model, String billNo, String jsonField, String actionId) {
        // The entity number is cached here because closeCallSetFilter needs its metadata to turn
        // the returned condition into a script.
        plugin.getPageCache().put(FILTER_BILL, billNo);
        FormShowParameter parameter = modal("im_calcostfilter", plugin, actionId);
        parameter.setCustomParam("entitynumber", billNo);
        parameter.setCustomParam("filterjson", model.getValue(jsonField));
        plugin.getView().showForm(parameter);
    }

    /**
     * 编辑分录行的金额公式
     */
    public static void showEntryFormulaForm(AbstractFormPlugin plugin, int rowIndex, String billNo, String formulaJson, String actionId) {
        plugin.getPageCache().put(ROW_INDEX, String.valueOf(rowIndex));
        FormShowParameter parameter = modal("im_calcostformula", plugin, actionId);
        parameter.setCustomParam("entitynumber", billNo);
        parameter.setCustomParam("formulajson", formulaJson);
        plugin.getView().showForm(parameter);
    }

    /**
     * 单位成本配置的适用组织
     */
    public static void showApplyOrgForm(IFormView view, Object configId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("im_querypriceapplyorg");
        parameter.setCustomParam("priceconfid", configId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * Shared setup for the filter and formula dialogs: modal style and a callback under actionId.
     */
    private static FormShowParameter modal(String formId, AbstractFormPlugin plugin, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return parameter;
    }

    /**
     * 字段树返回后设置单据头的名称、标识
     */
    public static void closeCallSetField(IDataModel model, String ret, String textField, String keyField) {
        // Only the first selected node is used; a null or empty array leaves the model unchanged.
        JSONObject node = firstNode(ret);
        if (node != null) {
            model.setValue(textField, node.get("text"));
            model.setValue(keyField, node.get("id"));
        }
    }

    /**
     * 字段树返回后设置分录行（页面缓存 rowindex）的名称、标识
     */
    public static void closeCallSetEntryField(IDataModel model, IPageCache pageCache, String ret, String textField, String keyField) {
        JSONObject node = firstNode(ret);
        if (node != null) {
            // Needs rowindex from an earlier showColsTreeForm or showEntryFormulaForm call; if the
            // key is missing, parseInt throws.
            int row = Integer.parseInt(pageCache.get(ROW_INDEX));
            model.setValue(textField, node.get("text"), row);
            model.setValue(keyField, node.get("id"), row);
        }
    }

    /**
     * 过滤条件返回后设置条件描述、条件 json 及过滤公式
     */
    public static void closeCallSetFilter(IDataModel model, IPageCache pageCache, String ret, String textField, String jsonField,
            String scriptField) {
        FilterCondition condition = SerializationUtils.fromJsonString(ret, FilterCondition.class);
        // Element 0 of the built script array goes to scriptField and element 1 to textField. The
        // raw JSON is kept as well, the same value showFilterForm later passes as filterjson.
        String[] script = new FilterBuilder(EntityMetadataCache.getDataEntityType(pageCache.get(FILTER_BILL)), condition).buildFilterScript();
        model.setValue(textField, script[1]);
        model.setValue(jsonField, ret);
        model.setValue(scriptField, script[0]);
    }

    /**
     * 公式返回后设置分录行（页面缓存 rowindex）的公式描述、公式 json 及公式
     */
    public static void closeCallSetEntryFormula(IDataModel model, IPageCache pageCache, String ret, String textField, String jsonField,
            String scriptField) {
        // The whole returned JSON is stored on the cached row alongside its parsed expression and
        // description.
        JSONObject formula = SerializationUtils.fromJsonString(ret, JSONObject.class);
        int row = Integer.parseInt(pageCache.get(ROW_INDEX));
        model.setValue(textField, formula.getString("description"), row);
        model.setValue(jsonField, ret, row);
        model.setValue(scriptField, formula.getString("expression"), row);
    }

    private static JSONObject firstNode(String ret) {
        // A null or empty tree result yields null.
        JSONArray nodes = SerializationUtils.fromJsonString(ret, JSONArray.class);
        return nodes == null || nodes.isEmpty() ? null : nodes.getJSONObject(0);
    }
}
