/*
 * Tests the interface config edit form opened on record 801. The choice lists for interface
 * fields, target bill fields, tabs and buttons mark the entries already in use as disabled. The
 * conversion-rule F7 depends on the source and target bills, and the task type resets the source
 * and the rule.
 */
package kd.scmc.im.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;

public class ImWorkbenchInterfaceCfgEditPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "wb-data.json";
    }

    @Before
    public void setUp() {
        open("im_wb_interfacecfg");
        view = host.open("im_wb_interfacecfg", 801L);
    }

    private String logLine(String start) {
        // Keeps the last matching line, or "" when none matches, so the contains checks fail
        // instead of throwing.
        return view.log.stream().filter(l -> l.startsWith(start)).reduce((a, b) -> b).orElse("");
    }

    @Test
    public void choicesOfFieldsTabsAndButtonsDisableTheUsedOnes() {
        // materiel is marked disabled, while "unit unit," has no mark and is followed by more
        // items.
        assertTrue(logLine("interfacefield: combo items").contains("materiel materiel (disabled)")
                && logLine("interfacefield: combo items").contains("unit unit,"));
        assertTrue(logLine("tarbillfield: combo items").contains("billentry.qty billentry.qty (disabled)")
                && logLine("tarbillfield: combo items").contains("billentry.billentry_lk.billentry_lk_sid"));
        assertEquals("wbtab: combo items [baseinfotab 基本信息, stocktab 库存信息, lottab 批次信息]", logLine("wbtab:"));
        // post is offered but disabled, and batchfill and designbtap are not offered at all.
        assertTrue(logLine("btn:").contains("post 提交 (disabled)") && !logLine("btn:").contains("batchfill")
                && !logLine("btn:").contains("designbtap"));
        assertTrue(logged("enable [conentpanel] true"));
    }

    @Test
    public void conversionRulesAreThoseOfTheSourceAndTarget() {
        // With source and target set, one rule is offered; with both cleared, two.
        assertEquals(1, host.f7(view, "botp", 0).rows.size());
        set("tarbill", null);
        set("srcbill", null);
        assertEquals(2, host.f7(view, "botp", 0).rows.size());
    }

    @Test
    public void taskTypeSetsTheSourceMustInputAndClearsTheRule() {
        set("tasktype", 2L);
        // Task type 2 makes the source bill optional and clears both the source bill and the rule.
        assertTrue(logged("srcbill: must input false"));
        assertNull(value("botp"));
        assertNull(value("srcbill"));
        set("botp", 1L);
        set("tarbill", "pm_purorderbill");
        // Changing the target afterwards clears the rule that was just chosen.
        assertNull(value("botp"));
    }
}
