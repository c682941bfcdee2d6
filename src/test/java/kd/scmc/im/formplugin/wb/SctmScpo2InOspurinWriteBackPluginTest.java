/*
 * Checks that auditing or unauditing an im_ospurinbill writes back to the sctm_scpo bill its row
 * links to. setUp resets Store and loads user 1, scpo 801 with closestatus 'B' and no closer, scpo
 * 802 with closestatus 'A' and a closer, and bills 811 and 812 linking to them. The test then runs
 * each operation on a freshly opened bill and reads the source back from Store.
 */
package kd.scmc.im.formplugin.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

public class SctmScpo2InOspurinWriteBackPluginTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Store.reset();
        Store.get().loadJson("{bos_user: [{id: 1}], sctm_scpo: [{id: 801, closestatus: 'B'},"
                + " {id: 802, closestatus: 'A', closer: 1, closedate: '2026-11-01'}],"
                + " im_ospurinbill: [{id: 811, billentry: [{billentry_lk: [{sentity: 'sctm_scpo', sbillid: 801}]}]},"
                + " {id: 812, billentry: [{billentry_lk: [{sentity: 'sctm_scpo', sbillid: 802}]}]}]}");
    }

    @Test
    public void auditStampsAClosedSourceAndUnauditClearsAReopenedOne() {
        // Auditing 811 sets closer 1 and a close date on source 801.
        host.operate(host.open("im_ospurinbill", 811L), "audit");
        DynamicObject closed = Store.get().find("sctm_scpo", 801L);
        assertEquals(1L, closed.get("closer_id"));
        assertEquals(true, closed.getDate("closedate") != null);
        host.operate(host.open("im_ospurinbill", 812L), "unaudit");
        // Unauditing 812 clears the closer of source 802.
        assertNull(Store.get().find("sctm_scpo", 802L).get("closer"));
    }
}
