/*
 * Reads and writes workbench submission log records that are keyed by operating user, balance
 * organization and scheme. getWorkbenchLogId looks up the record for that triple and stamps it
 * with the new calculation number and the inventory step, or falls back to createWorkbenchLog when
 * none exists. queryLogObj reads the same record with fields the caller chooses. updateLogStatus
 * later moves a record, found by its id, to another step. Every write goes through
 * SaveServiceHelper, and timestamps come from TimeServiceHelper.now().
 */
package kd.scmc.im.formplugin.balanceinv.workbenches;

import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.BALANCE_ORG;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.CAL_NUMBER;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.CREATE_DATE;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.ENTITY_NUMBER;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.ID;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.OP_USER;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.SCHEME;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.STEP;
import static kd.scmc.im.consts.BalanceInvWorkbenchLogConstant.STEP_INV;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.BalanceInvWorkbenchLogConstant;

public class BalanceInvWorkbenchLog {

    /**
     * 根据条件获取工作台平衡库存提报日志ID，不存在时新增
     *
     * @param userId 用户
     * @param orgId 组织
     * @param schemeId 提报方案
     * @param calNum 平衡计算编码
     */
    public static Long getWorkbenchLogId(Long userId, Long orgId, Long schemeId, String calNum){
        QFilter filter = new QFilter(OP_USER,"=", userId)
                .and(new QFilter(BALANCE_ORG,"=",orgId))
                .and(new QFilter(SCHEME,"=",schemeId));

        // Only id, calnumber and step are loaded, which is enough because only the calculation
        // number and the step are overwritten before the save.
        DynamicObject benchLog = BusinessDataServiceHelper.loadSingle(ENTITY_NUMBER,"id,calnumber" +
                ",step",filter.toArray());
        if (benchLog != null) {
            benchLog.set(CAL_NUMBER,calNum);
            benchLog.set(STEP,STEP_INV);
            SaveServiceHelper.save(new DynamicObject[]{benchLog});
            // An existing record keeps its create date; only a new record gets one, in
            // createWorkbenchLog.
            return (Long) benchLog.getPkValue();
        }
        else
            return  createWorkbenchLog(userId, orgId, schemeId, calNum);
    }

    /**
     * 根据条件获取工作台平衡库存提报日志
     *
     * @param userId 用户
     * @param orgId 组织
     * @param schemeId 提报方案
     * @param selectFields 查询字段
     */
    public static DynamicObject queryLogObj(Long userId, Long orgId, Long schemeId, String selectFields){
        QFilter filter = new QFilter(OP_USER,"=", userId)
                .and(new QFilter(BALANCE_ORG,"=",orgId))
                .and(new QFilter(SCHEME,"=",schemeId));

        // Returns null when no record matches the triple; any field the caller reads later must be
        // named in selectFields.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NUMBER,selectFields,filter.toArray());
    }

    /**
     * 更新平衡库存工作台提报日志步骤状态
     *
     * @param logId 平衡库存工作台提报日志ID
     * @param calNum 计算编码
     * @param stepStatus 步骤状态
     */
    public static void updateLogStatus(Long logId, String calNum, String stepStatus){
        // Precondition: logId must refer to an existing log record, because the loaded object is
        // written to directly.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId,ENTITY_NUMBER);
        log.set(STEP,stepStatus);
        // A null or empty calNum keeps the stored calculation number, so callers can change only
        // the step; the modify date is set on every call.
        if (StringUtils.isNotEmpty(calNum))
            log.set(CAL_NUMBER,calNum);
        log.set(BalanceInvWorkbenchLogConstant.MODIFY_DATE,TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 新增平衡库存工作台提报日志
     *
     * @param userId 用户
     * @param orgId 组织
     * @param schemeId 提报方案
     * @param calNum 平衡计算编码
     */
    public static Long createWorkbenchLog(Long userId, Long orgId, Long schemeId, String calNum){
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NUMBER);
        obj.set(OP_USER,userId);
        obj.set(BALANCE_ORG,orgId);
        obj.set(SCHEME,schemeId);
        obj.set(CAL_NUMBER,calNum);
        obj.set(STEP,STEP_INV);
        obj.set(CREATE_DATE,TimeServiceHelper.now());
        Object[] data = SaveServiceHelper.save(new DynamicObject[]{obj});
        // The id is read from the first element of the array returned by the save, which holds the
        // saved copy of obj.
        return ((DynamicObject) data[0]).getLong(ID);
    }

}
