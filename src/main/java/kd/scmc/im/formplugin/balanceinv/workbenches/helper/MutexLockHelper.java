/*
 * Takes and releases a workbench lock on a balance-inventory record through the platform
 * MutexHelper. getLock returns only whether the lock was obtained, and any message written to the
 * StringBuilder is dropped. releaseLock passes the same "im_balance_workbenches" and "balanceinv"
 * values as getLock, so a change to one must be mirrored in the other.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.helper;

import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * 平衡库存-互斥辅助类
 */
public class MutexLockHelper {

    /**
     * 获取锁
     */
    public static boolean getLock(String id, String billNum) {
        MutexLockInfo lockInfo = new MutexLockInfo(id, billNum, 
        		"groupBalanceInv",
        		"im_balance_workbenches",
                "balanceinv", 
                true,
                "BalanceInvWorkbenchEditPlugin");
        return MutexHelper.require(lockInfo, new StringBuilder());
    }

    /**
     * 释放锁
     */
    public static void releaseLock(String id) {
        MutexHelper.release("im_balance_workbenches",
                "balanceinv", id);
    }

}
