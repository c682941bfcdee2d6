/*
 * Builds the inventory-bill error codes, each pairing a fixed code string with a localized message
 * that ResManager loads on every call. The getters are instance methods and return a new ErrorCode
 * each time, so a caller needs an instance of this class.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {
    public ErrorCode getIDEDESIGNER_OPEN_INVACCQUERY() {
        return new ErrorCode("IDEDESIGNER_OPEN_INVACCQUERY",
                ResManager.loadKDString("库存查询不能在设计器中打开。", "InvBillErrorCode_8", "scmc-im-business"));
    }

    /**
     * Means the user has no usable inventory organization at all; NO_ENABLED_INV below covers
     * organizations that are permitted but none of them has inventory enabled.
     */
    public ErrorCode getNO_USE_INVORG() {
        return new ErrorCode("NO_USE_INVORG",
                ResManager.loadKDString("当前用户没有可用的库存组织。", "InvBillErrorCode_0", "scmc-im-business"));
    }

    public ErrorCode getNO_ENABLED_INV() {
        return new ErrorCode("NO_ENABLED_INV",
                ResManager.loadKDString("有权限的库存组织都未启用库存。", "InvBillErrorCode_1", "scmc-im-business"));
    }

    public ErrorCode getNO_ORG() {
        return new ErrorCode("NO_ORG",
                ResManager.loadKDString("请先录入库存组织。", "InvBillErrorCode_2", "scmc-im-business"));
    }

    public ErrorCode getSELECT_WAREHOUSE() {
        return new ErrorCode("SELECT_WAREHOUSE",
                ResManager.loadKDString("请先录入仓库。", "InvBillErrorCode_3", "scmc-im-business"));
    }

    public ErrorCode getSELECT_BIZTYPE() {
        return new ErrorCode("SELECT_BIZTYPE",
                ResManager.loadKDString("请先录入业务类型。", "InvBillErrorCode_4", "scmc-im-business"));
    }

    /**
     * The message has placeholders: {0} is the material and {1} is the receiving organization, and
     * the caller fills both.
     */
    public ErrorCode getERROR_INORG_NOT_MATERIALINFO() {
        return new ErrorCode("ERROR_INORG_NOT_MATERIALINFO",
                ResManager.loadKDString("物料“{0}”在调入组织“{1}”下没有可用的库存信息。", "InvBillErrorCode_6", "scmc-im-business"));
    }

    /**
     * The message is a yes/no question, so it is meant for a confirmation rather than a plain
     * error.
     */
    public ErrorCode getCONFIRM_HEADWAREHOUSE() {
        return new ErrorCode("CONFIRM_HEADWAREHOUSE",
                ResManager.loadKDString("修改仓库将清空操作员和物料分录，是否继续？", "InvBillErrorCode_7", "scmc-im-business"));
    }

    public ErrorCode getERROR_INVVENTORY_NOT_NULL() {
        return new ErrorCode("ERROR_INVVENTORY_NOT_NULL",
                ResManager.loadKDString("请先录入库存事务。", "InvBillErrorCode_5", "scmc-im-business"));
    }
}
