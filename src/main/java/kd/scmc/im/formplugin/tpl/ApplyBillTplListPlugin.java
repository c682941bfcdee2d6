/*
 * Bill list plugin that fills material names into each page of rows before display, blocks the
 * new-bill button when the one selected main organization is disabled, and refreshes the list
 * after close or unclose operations. Each handler answers its own platform event, and they share
 * no state beyond the billlistap control and the view.
 */
package kd.scmc.im.formplugin.tpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.MaterialNameProvider;

public class ApplyBillTplListPlugin extends AbstractListPlugin {
  public void beforePackageData(BeforePackageDataEvent e) {
    super.beforePackageData(e);
    BillList billList = (BillList)getControl("billlistap");
    // In select-all state the page data is left as is and no material names are filled.
    if (billList.getEntryState().isSelectAllRows())
      return; 
    MaterialNameProvider.setMaterialName(e.getPageData());
  }
  
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    String itemKey = evt.getItemKey();
    // Only the tblnew item is checked; any other item key passes through with no change.
    switch (itemKey) {
      case "tblnew":
        checkMainOrgEnable(evt);
        return;
    } 
  }
  
  private void checkMainOrgEnable(BeforeItemClickEvent evt) {
    List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
    // The check runs only when exactly one main organization is selected; with none or several
    // selected, the click goes ahead.
    if (selectedMainOrgIds == null || selectedMainOrgIds.size() != 1)
      return; 
    Long mainOrgId = selectedMainOrgIds.get(0);
    // Only the enable flag of that organization is read, through the cached loader.
    DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable", new QFilter[] { new QFilter("id", "=", mainOrgId) });
    if (!mainOrg.getBoolean("enable")) {
      getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。", "ImBillListPlugin_1", "scmc-im-formplugin", new Object[0]));
      // Cancelling the event stops the new-bill action once the tip has been shown.
      evt.setCancel(true);
    } 
  }
  
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    // Both spellings of the close and unclose operation keys lead to a list refresh, so the
    // changed status appears in the rows.
    if ("bar_closestatus".equals(e.getOperateKey()) || 
      "bar_unclosestatus".equals(e.getOperateKey()))
      getView().invokeOperation("refresh"); 
    String operateKey = e.getOperateKey();
    if ("closed".equals(operateKey) || "unclosed"
      .equals(operateKey))
      getView().invokeOperation("refresh"); 
  }
}
