/*
 * Lists inventory-start records and drives the warehouse start (setup) flow, showing only
 * organizations the user may access under the im_invstart permission. After a successful "setup"
 * operation, afterDoOperation checks the selected rows. If any selected row is already started, it
 * writes a failure log entry and shows a tip; otherwise it opens the im_setuptime modal with the
 * selected ids. When that modal closes, closedCallBack reads the chosen date and ids, applies them
 * through OrgWarehouseSetupHelper, reports the outcome and refreshes the list; "unsetup" only
 * refreshes.
 */
package kd.scmc.im.formplugin.setup;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OrgWarehouseSetupHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.WarehouseSetupConst;

/**
 * <p>库存启用列表插件</p>
 */
public class OrgWarehouseSetupListPlugin extends AbstractListPlugin {

	
	/**
	 * Operation key invoked after a start attempt so the list reloads and shows the new start
	 * states.
	 */
	private static final String REFRESH = "refresh";

	/**
	 * <p>组装启用过滤条件</p>
	 * @param e
	 * @see kd.bos.list.plugin.AbstractListPlugin#setFilter(kd.bos.form.events.SetFilterEvent)
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// The org filter is added to the filters the base class has already set up, not put in
		// their place.
		super.setFilter(e);
		// Org ids come from the im_invstart permission for the app that opened this list, so rows
		// of other organizations drop out of the list.
		Object[] orgIds = NewInvOrgHelper.getHasPermission("im_invstart", getView().getFormShowParameter().getAppId());
		QFilter orgf = new QFilter("org","in",orgIds);
		e.getQFilters().add(orgf);
	}

    /**
     * <p>显示启用日期弹窗</p>
	 * @param ids
	 */
	protected void showSetupTimeForm(Object[] ids) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("im_setuptime");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The selected primary keys go to the modal; closedCallBack expects them back under the
		// "ids" key of the returned map.
		parameter.setCustomParam("ids", ids);
		// Callback action id "setup"; closedCallBack runs when the modal closes.
		parameter.setCloseCallBack(new CloseCallBack(this, "setup"));
		this.getView().showForm(parameter);
	}

	/**
	 * <p>启用</p>
	 * @param closedCallBackEvent
	 * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnDataObj = closedCallBackEvent.getReturnData();
		// A modal closed without returning a map ends here, and nothing is applied.
		if (!(returnDataObj instanceof Map<?, ?>)) {
			return;
		}

        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        // "content" is expected to hold a Date, and "operatetype" names the button pressed.
        Date setupDate = (Date)returnData.get("content");
        String operateType = String.valueOf(returnData.get("operatetype"));
        Object idsObject = returnData.get("ids");
		if(idsObject == null) {
			return;
		}
        // Only the confirm button applies the start. The list is refreshed afterwards whether the
        // helper reports success or error, but not when it returns null.
        if ("btnok".equals(operateType)) {
            //设置启用信息
			JSONObject result = OrgWarehouseSetupHelper.setOrgWarehouseSetup(setupDate, idsObject.toString());
			if(result == null) {
				return;
			}

			// isSuccess chooses between the success message field and the error message field of
			// the helper's result.
			if(result.getBoolean("isSuccess")) {
				getView().showSuccessNotification(result.getString("successMessage"));
			}else {
				getView().showErrorNotification(result.getString("errorMessage"));
			}
			// 刷新启用列表
            this.getView().invokeOperation(REFRESH);
        }
	}
	
	 /**
     * 记录操作日志信息
     *
     * @return
     */
    private OpLogAppInfo getAppLogInfo() {
        // Builds the operation-log entry written when a start is refused because a selected row is
        // already started: status "0", operation "setup" with its multilingual name, and the
        // refusal text as the description.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizObjID("im_invstart");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        // The user id string from the request context is parsed to a long; a non-numeric id would
        // throw NumberFormatException.
        appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        appLogInfo.setOpTime(new Date());
        appLogInfo.setStatus("0");
        MultiLangEnumBridge opLangEnumBridge= new MultiLangEnumBridge("启用","OrgWarehouseSetupListPlugin_2",
                "scmc-im-formplugin");
        appLogInfo.setOpName("setup",opLangEnumBridge);

        MultiLangEnumBridge descLangEnumBridge = new MultiLangEnumBridge("启用失败,请选择未启用的仓库。",
                "OrgWarehouseSetupListPlugin_3","scmc-im-formplugin");
        appLogInfo.setOpDesc(descLangEnumBridge);

        return appLogInfo;
    }

	/**
	 * <p>启用后刷新列表</p>
	 * @param afterDoOperationEventArgs
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs)
	 */
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey){
		case "setup":/*启用*/
			// A failed setup operation stops here, so no check, log or date dialog follows.
			if(!afterDoOperationEventArgs.getOperationResult().isSuccess()){
				return;
			}
			Object[] ids = ((ListView)this.getView()).getSelectedRows().getPrimaryKeyValues();
			// With no rows selected, neither the log nor the dialog appears.
			if (ids.length > 0) {
				// Asks WarehouseHelper for records among the selected ids, passing the literal
				// "B". Any hit refuses the whole request, so a mixed selection is never partly
				// started.
				DynamicObject[] setupOrgWarehouse = WarehouseHelper.getSetupOrgWarehouse("B",new QFilter("id", "in", ids));
				if (setupOrgWarehouse.length > 0) {
					OpLogAppInfo appLogInfo = this.getAppLogInfo();
					ILogService service = ServiceFactory.getService(ILogService.class);
					service.addLog(appLogInfo);
					this.getView().showTipNotification(WarehouseSetupConst.getSETUPSTATUSYESMSG());
				} else {
					//启用
					this.showSetupTimeForm(ids);
				}
			}
			break;
		// Stopping only refreshes the list; the operation itself has already done the work.
		case"unsetup":/*停用*/
            ((ListView)this.getView()).refresh();
            break;
		default:
			break;
		}
	}
	

}
