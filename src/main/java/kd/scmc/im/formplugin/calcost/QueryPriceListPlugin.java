/*
 * Lists the unit-cost query configurations, supplying rows through OperationListDataProvider and
 * opening the apply-org form for a single selected row. Both bill filters are limited by
 * getBillFilter to bill-form entities of the "im" app; the bill-name filter is turned into a
 * dropdown filled from that query.
 */
package kd.scmc.im.formplugin.calcost;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.calcost.FormShowHelper;

public class QueryPriceListPlugin extends AbstractTreeListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义的列表数据提供者
        args.setListDataProvider(new OperationListDataProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("applyorg".equals(key)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Apply-org works on one configuration, so zero or several selected rows only get a
            // tip.
            if (primaryKeyValues.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行操作。", "QueryCalCostListPlugin_0", "scmc-im-formplugin", new Object[0]));
                return;
            }
            Object priceConfId = primaryKeyValues[0];
            FormShowHelper.showApplyOrgForm(this.getView(), priceConfId);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Both the name and id bill filters get the same restriction as the dropdown built in
        // filterContainerInit.
        if ("imbill.name".equals(args.getFieldName()) || "imbill.id".equals(args.getFieldName())) {
            args.addCustomQFilter(getBillFilter());
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 获取业务单据数据
        DynamicObjectCollection imBills = QueryServiceHelper.query("bos_entityobject", "id,name", getBillFilter().toArray());
        for (FilterColumn filterColumn : columns) {
            if ("imbill.name".equals(filterColumn.getFieldName())) {
                // 构造业务单据下拉选项
                List<ComboItem> combos = new ArrayList<>(imBills.size());
                for (DynamicObject imBill : imBills) {
                    ComboItem customFilter = new ComboItem();
                    customFilter.setCaption(new LocaleString(imBill.getString("name")));
                    // The option value is the entity id as a string and the caption is its name.
                    customFilter.setValue(String.valueOf(imBill.get("id")));
                    combos.add(customFilter);
                }
                CommonFilterColumn billColumn = (CommonFilterColumn) filterColumn;
                billColumn.setComboItems(combos);
                // Type "enum" makes the column show these options as a dropdown.
                billColumn.setType("enum");
            }
        }
    }

    /**
     * 构造选择业务单据过滤条件
     * 
     * @return 业务单据过滤条件
     */
    private QFilter getBillFilter() {
        // 构造单据类型和应用过滤条件
        QFilter billFilter = new QFilter("modeltype", "=", "BillFormModel");
        // Besides the model-type check used by the edit form's F7, this also requires the entity
        // to belong to the "im" app.
        billFilter.and("bizappid.number", "=", "im");
        return billFilter;
    }
}
