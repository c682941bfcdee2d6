/*
 * After transfer applications are converted into transfer bills, rejects the conversion if any
 * target's outgoing org has no enabled inventory start record. When the INV0003 application
 * parameter is on and the lot uniqueness range is 3 or 4, it also clears the inbound lot fields on
 * every row of bills whose transtype is B. Every org is checked before any lot field is changed.
 */
package kd.scmc.im.formplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 调拨申请单 下推 调拨单，根据控制策略控制批号下推
 *
 */
public class TransapplyToTransdirBotpPlugin extends AbstractConvertPlugIn {

    /**
     * 批号唯一性控制范围取值 3
     */
    private static final int UNIQUERANGE_THREE = 3;
    /**
     * 批号唯一性控制范围取值 4
     */
    private static final int UNIQUERANGE_FOUR = 4;

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        DynamicObject org = null;
        for (ExtendedDataEntity entity : entitys) {
            // 获取调出组织
            org = entity.getDataEntity().getDynamicObject("outorg");
            if (org != null) {
                // checkOrg throws at the first org without an enabled start record, stopping the
                // conversion; targets without an outorg are not checked.
                checkOrg(org);
            }
        }

        // 控制策略
        if (SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0003")) {
            int lotCodeuniRangeVal = LotMainFileHelper.getUnqctrl();
            // Any other range value leaves the lot fields as mapped.
            if (lotCodeuniRangeVal == UNIQUERANGE_THREE || lotCodeuniRangeVal == UNIQUERANGE_FOUR) {
                // 调拨类型为 B 时清空调入批号
                for (int i = 0; i < entitys.length; i++) {
                    DynamicObject bill = entitys[i].getDataEntity();
                    String transtype = bill.getString("transtype");
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    if ("B".equals(transtype)) {
                        for (DynamicObject row : billentry) {
                            // Both the lot number text and the lot reference are cleared, so the
                            // row carries no inbound lot at all.
                            row.set("inlotnumber", null);
                            row.set("inlot", null);
                        }
                    }
                }
            }
        }
    }

    private void checkOrg(DynamicObject org) {
        Object pkValue = org.getPkValue();
        // Only start records with status B count as enabled for this org.
        QFilter qFilter = new QFilter("startstatus", "=", "B");// 启用
        qFilter.and("org", "=", pkValue);
        boolean exists = QueryServiceHelper.exists("im_invstart", qFilter.toArray());
        if (!exists) {
            // The message is formatted with the org's name in place of %s.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("组织‘%s’未启用库存。", "InvAfterBotpPlugin",
                        "scmc-im-formplugin"), org.getString("name")));
        }
    }

}
