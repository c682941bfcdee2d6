/*
 * List plugin for inventory count bills that limits the org filter, adjusts list filters and
 * handles two toolbar actions. filterContainerInit replaces the org column's choices with
 * inventory orgs the user may use that have been started, and preselects the orgs passed in the
 * "org" custom parameter. setFilter removes some filters when an org is passed and always adds
 * operator-group and warehouse isolation filters. The page-cache key "isinitopen" is shared:
 * filterContainerInit sets defaults only while it is absent, and setFilter sets it on its first
 * pass with an org. beforeItemClick blocks new bills for a disabled org, and itemClick opens the
 * count schemes of the selected bills.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * Description: 库存盘点主业务组织维度列表插件
 */
public class InvCountBillListPlugin extends AbstractListPlugin {

    /**
     * 组织组织key
     */
    private final static String Cust_ORG = "org";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When present, the "org" custom parameter must be a List, because it is cast to one
        // further down.
        Object org = this.getView().getFormShowParameter().getCustomParam(Cust_ORG);
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 获取下单据的标识
        BillList billList = this.getControl("billlistap");
        // The list's entity name and the app id together select the permitted inventory orgs.
        String formId = billList.getEntityType().getName();
        // 获取有使用权限的库存组织
        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formId
                , this.getView().getFormShowParameter().getAppId());

        // When no org is permitted, an error is shown and the filter columns are left unchanged.
        if (permissionOrgs == null || permissionOrgs.isEmpty()) {
            this.getView()
                    .showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
            return;
        }
        // 过滤出有使用权限的，并且启用的库存组织
        List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);

        if (orgItem == null || orgItem.size() == 0) {
            this.getView()
                    .showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
            return;
        }
        // Every common filter column is cast to CommonFilterColumn, but only the "org.name" column
        // is changed.
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // 组织默认值
            if ("org.name".equals(commonFilterColumn.getFieldName())) {
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                // 先清空，根据给自定义项赋值
                listcomitem.clear();
                commonFilterColumn.setComboItems(orgItem);
                // Defaults are applied only while isinitopen is unset. The org ids become strings,
                // so [100, 200] becomes "100" and "200".
                if (org != null && getPageCache().get("isinitopen") == null) {
                    List<Object> orgIdList = (List<Object>) org;
                    commonFilterColumn.setDefaultValues(orgIdList.stream().map(Object::toString).toArray());
                }
            }
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {

        Object org = this.getView().getFormShowParameter().getCustomParam(Cust_ORG);

        String isinitopen = (String) getPageCache().get("isinitopen");
        // The rest of this block applies only when opened with an org parameter. The first pass
        // drops every biztime filter and sets isinitopen; later passes drop schemeid filters
        // instead. The operator-group and warehouse filters below apply on every pass.
        if (org != null) {
            // Removing through the iterator edits the event's own filter list in place.
            List<QFilter> listQFilters = e.getQFilters();
            Iterator<QFilter> iterator = listQFilters.iterator();
            if (isinitopen == null) {
                while (iterator.hasNext()) {
                    if ("biztime".equals(iterator.next().getProperty())) {
                        iterator.remove();
                    }
                }
                // Setting the marker sends every later pass with an org into the schemeid branch.
                getPageCache().put("isinitopen", "1");
            } else {
                while (iterator.hasNext()) {
                    if ("schemeid".equals(iterator.next().getProperty())) {
                        iterator.remove();
                    }
                }
            }
        }

        BillList billList = this.getControl("billlistap");
        String entityName = billList.getEntityType().getName();
        String appId = this.getView().getFormShowParameter().getAppId();
        // 操作员组过滤
        OperatorGroupHelper.setOperatorGroupFilter(appId, e, getSelectedMainOrgIds(), entityName);
        // 仓库过滤
        WareHouseIsolateHelper.setWareHoseFilterByDataCtrl(appId, e, getSelectedMainOrgIds(), entityName);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String ITEMKEY = "tblnew";
        //判断用户组织启用
        if (ITEMKEY.equals(evt.getItemKey())) {
            List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
            // The check runs only when exactly one main org is selected; with zero or several
            // selected, the new button proceeds.
            if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
                Long mainOrgId = selectedMainOrgIds.get(0);
                // Only the "enable" field is loaded, and a bos_org record must exist for the id.
                DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable",
                        new QFilter[]{new QFilter("id", QCP.equals, mainOrgId)});
                if (!mainOrg.getBoolean("enable")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。", "ImBillListPlugin_1", "scmc-im-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        // The base handling runs first, before the scheme query below.
        super.itemClick(e);
        String itemKey = e.getItemKey();
        // 查询方案
        if ("queryinvcountscheme".equalsIgnoreCase(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selection, a tip is shown and nothing is queried.
            if (selectedRows == null || selectedRows.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvCountBillListPlugin_0", "scmc-im-formplugin", new Object[0]));
                return;
            }

            List<Object> billIds = new ArrayList(selectedRows.size());
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                billIds.add(primaryKeyValue);
            }

            Set<Long> schemeIds = new HashSet<>(16);
            Set<Long> orgIds = new HashSet<>(16);

            // The schemeid values go into a set, so three bills that share two schemes yield two
            // ids.
            DataSet invCountBills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invcountbill", "schemeid", new QFilter("id", QCP.in, billIds).toArray(), null);
            for (Row row : invCountBills) {
                long schemeId = row.getLong("schemeid");
                schemeIds.add(schemeId);
            }

            // Collects the org of each scheme, again without duplicates.
            DataSet invCountSchemes = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invcountscheme", "org", new QFilter("id", QCP.in, schemeIds).toArray(), null);
            for (Row row : invCountSchemes) {
                Long orgId = row.getLong("org");
                orgIds.add(orgId);
            }

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("im_invcountscheme");
            // The scheme list opens in a new main tab.
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The org ids are passed as a Set under the "org" custom parameter.
            listShowParameter.setCustomParam("org", orgIds);

            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // Limits the opened list to the schemes of the selected bills.
            QFilter qFilter = new QFilter("id", QCP.in, schemeIds);
            listFilterParameter.setFilter(qFilter);
            listShowParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(listShowParameter);
        }
    }

}
