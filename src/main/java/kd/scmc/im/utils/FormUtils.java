package kd.scmc.im.utils;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 表单工具类
 */
public class FormUtils {
    /**
     * 操作前事件的操作编码
     */
    public static String getOpKey(BeforeDoOperationEventArgs args) {
        return ((FormOperate) args.getSource()).getOperateKey();
    }
}
