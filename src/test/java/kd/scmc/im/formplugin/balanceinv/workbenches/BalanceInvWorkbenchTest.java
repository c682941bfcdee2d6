/*
 * Opens the workbench to check its licence gate, then calls the static helpers
 * BalanceInvWorkbenchLog and MutexLockHelper directly. The org page opened first sets the context
 * for the log helpers; the lock test needs none.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.formplugin.BillTestBase;
import kd.scmc.im.formplugin.balanceinv.workbenches.helper.MutexLockHelper;

/** The balance workbench: its licence gate, and behind it its log and its lock. */
public class BalanceInvWorkbenchTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "balanceinv-data.json";
    }

    @Test
    public void theWorkbenchNeedsItsLicence() {
        open("bos_org");
        assertNull(host.open("im_balance_workbenches"));
        assertEquals("show lic_notice {\"message\":\"没有性能分组PRO_BAL的许可。\"}", host.lastCancelMessage);
    }

    @Test
    public void theLogIsKeptOncePerUserOrgAndScheme() {
        open("bos_org");
        // getWorkbenchLogId keeps one log per user, org and scheme. Asking again with another
        // calculation number reuses the same id and stores the new number, CAL-3. User 7 gets the
        // stored log 9000000001.
        Long first = BalanceInvWorkbenchLog.getWorkbenchLogId(8L, 100L, 7000000001L, "CAL-2");
        assertEquals(first, BalanceInvWorkbenchLog.getWorkbenchLogId(8L, 100L, 7000000001L, "CAL-3"));
        assertEquals(9000000001L, (long) BalanceInvWorkbenchLog.getWorkbenchLogId(7L, 100L, 7000000001L, "CAL-4"));
        // The third argument ends up in the step field, which reads back as "B".
        BalanceInvWorkbenchLog.updateLogStatus(first, "", "B");
        DynamicObject log = BalanceInvWorkbenchLog.queryLogObj(8L, 100L, 7000000001L, "calnumber,step");
        assertEquals("CAL-3", log.getString("calnumber"));
        assertEquals("B", log.getString("step"));
    }

    @Test
    public void aSecondLockIsRefusedUntilReleased() {
        // getLock returns false while the key is held and true again after releaseLock. The final
        // release leaves no lock behind for other tests.
        assertTrue(MutexLockHelper.getLock("wb1", "im_balance_workbenches"));
        assertFalse(MutexLockHelper.getLock("wb1", "im_balance_workbenches"));
        MutexLockHelper.releaseLock("wb1");
        assertTrue(MutexLockHelper.getLock("wb1", "im_balance_workbenches"));
        MutexLockHelper.releaseLock("wb1");
    }
}
