/*
 * Opens forms related to a balance-inventory run: the log of one run as a modal view, or the
 * match-detail list in a new main tab, filtered to a run's calculation number.
 */
package kd.scmc.im.business.balanceinv.workbench.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.consts.BalanceInvWorkbenchLogConstant;

/**
 * 平衡利库运算进度：查看运算日志、运算结果
 */
public class BalanceInvProgressHelper {
    /**
     * 打开运算日志
     */
    public static void showBalanceLogForm(long logId, IFormView view) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("im_balanceinv_log");
        parameter.setPkId(logId);
        parameter.setStatus(OperationStatus.VIEW);
        // The log is opened by pk in view status, so it cannot be edited.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 在页面中显示运算结果：工作台日志当前运算编码的平衡利库匹配明细
     */
    public static void showMatchDetail(String taskId, String pageId, IFormView view, String workbenchLogId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("im_balanceinv_matchdetail");
        parameter.setParentPageId(pageId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With a blank workbench log id no filter is set, so the list shows every match detail.
        if (StringUtils.isNotBlank(workbenchLogId)) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(workbenchLogId), BalanceInvWorkbenchLogConstant.ENTITY_NUMBER);
            // The log is loaded by id and its calculation number becomes an equality filter on
            // calnumber.
            parameter.getListFilterParameter().setFilter(new QFilter("calnumber", "=", log.getString(BalanceInvWorkbenchLogConstant.CAL_NUMBER)));
        }
        view.showForm(parameter);
    }
}
