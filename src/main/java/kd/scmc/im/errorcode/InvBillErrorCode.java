package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {
    public ErrorCode getNO_USE_INVORG() {
        return new ErrorCode("NO_USE_INVORG",
                ResManager.loadKDString("当前用户没有可用的库存组织。", "InvBillErrorCode_0", "scmc-im-business"));
    }

    public ErrorCode getNO_ENABLED_INV() {
        return new ErrorCode("NO_ENABLED_INV",
                ResManager.loadKDString("有权限的库存组织都未启用库存。", "InvBillErrorCode_1", "scmc-im-business"));
    }
}
