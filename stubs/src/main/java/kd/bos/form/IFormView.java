// Stand-in for the platform's form view: what the plug-ins show and do on a form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    <T extends FormShowParameter> T getFormShowParameter();

    String getEntityId();

    String getPageId();

    IFormView getViewNoPlugin(String pageId);

    /** The view of the page that opened this one. */
    IFormView getParentView();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void createControlIndex(List<Control> items);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showLoading(kd.bos.dataentity.entity.LocaleString message);

    void hideLoading();

    void showMessage(String message, String detail, MessageTypes type);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames, String customValue);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames);

    void sendFormAction(IFormView view);

    void invokeOperation(String operateKey);

    void invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);
}
