/*
 * Supports F7 lookups and field enabling on inventory bill edit forms. The static org check
 * compares the bill's main org with the orgs the user may query for this form. The instance
 * methods use the wrapped view to show a tip and cancel an F7 when a required field is empty;
 * otherwise they narrow the lookup list through the warehouse helpers.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 库存单据编辑帮助类
 */
public class ImBillEditHelper {
    private final IFormView view;

    public ImBillEditHelper(IFormView view) {
        this.view = view;
    }

    /**
     * 单据的主组织是当前用户有权限的组织时，才可以通过F7录入；主组织字段本身总可以录入
     */
    public static boolean isMainOrgByF7(IFormView view, IDataModel model, String fieldKey) {
        String mainOrgKey = model.getDataEntityType().getMainOrg();
        DynamicObject org = (DynamicObject) model.getValue(mainOrgKey);
        // An empty main org, or a check on the main-org field itself, is allowed, so the user can
        // still pick the org first.
        if (org == null || mainOrgKey.equals(fieldKey)) {
            return true;
        }
        String formId = model.getDataEntityType().getName();
        for (Map<String, String> permissionOrg : NewInvOrgHelper.getPermissionOrgsByAppId(formId, view.getFormShowParameter().getAppId())) {
            // Permission maps hold ids as strings, so the primary key is converted with
            // String.valueOf before comparing.
            if (permissionOrg.get("id").equals(String.valueOf(org.getPkValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 仓库F7：需先录入库存组织，按组织的仓库设置及仓库隔离过滤
     */
    public void warehouseSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
            // Cancelling stops the F7 list from opening, so a warehouse cannot be picked before an
            // org.
            e.setCancel(true);
            return;
        }
        // The current billentry row and the name of the field that opened the F7 are passed on, so
        // the isolation filter can depend on them.
        DynamicObject entry = model.getEntryRowEntity("billentry", model.getEntryCurrentRowIndex("billentry"));
        WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter,
                model.getDataEntityType().getName(), entry, e.getProperty().getName());
    }

    /**
     * 仓位F7：需先录入该行的仓库，只列出仓库的仓位
     */
    public void locationSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model, int row, String warehouseKey) {
        DynamicObject warehouse = (DynamicObject) model.getValue(warehouseKey, row);
        if (warehouse == null) {
            view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
            e.setCancel(true);
            return;
        }
        // The location list is filtered to the row's warehouse, which is read with the row index
        // given by the caller.
        showParameter.getListFilterParameter().setFilter(WarehouseHelper.buildLocationQFilter(warehouse));
    }

    /**
     * 仓库启用仓位管理时仓位可录入
     */
    public void updateEnableLocation(String locationKey, DynamicObject warehouse, int row) {
        // Location is disabled when no warehouse is set, so clearing the warehouse also locks its
        // location.
        view.setEnable(warehouse != null && warehouse.getBoolean("isopenlocation"), row, locationKey);
    }
}
