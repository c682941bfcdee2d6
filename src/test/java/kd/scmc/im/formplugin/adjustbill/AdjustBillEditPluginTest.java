/*
 * Exercises the adjustment bill form, in which each line of billentry has its own after rows in
 * afterentity. setUp opens a new im_adjustbill. statusAdjustmentWithAfterRow builds the fixture
 * most tests share: business type 701, material 81, units 91, quantity 24, warehouse 101, and then
 * one after row added through newaferentry. The tests check that a before material must exist
 * before any after row, what a new after row copies and locks, lot generation, and how changes on
 * the line clear its after rows or are copied into them.
 */
package kd.scmc.im.formplugin.adjustbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class AdjustBillEditPluginTest extends BillTestBase {
    @Before
    public void setUp() {
        open("im_adjustbill");
    }

    /** A status adjustment line of 24 pieces of material 81 in warehouse 101, with one after row. */
    private void statusAdjustmentWithAfterRow() {
        // The business type is set first because changing it later clears the lines, as
        // changingTheMaterialOrTheBizTypeClearsTheLines shows.
        view.getModel().setValue("biztype", 701L);
        set("material", 81L);
        set("unit", 91L);
        set("baseunit", 91L);
        set("qty", 24);
        set("warehouse", 101L);
        // The after row is added only after material, units, quantity and warehouse are set, so it
        // can copy them.
        host.operate(view, "newaferentry");
    }

    @Test
    public void afterRowNeedsABeforeMaterialAndIsSingleForAStatusAdjustment() {
        // Without a before material the operation only shows a tip. Under type 701 a second after
        // row is refused, so the count stays at 1.
        host.operate(view, "newaferentry");
        assertTrue(logged("tip: 请先选择转换前物料。"));
        statusAdjustmentWithAfterRow();
        host.operate(view, "newaferentry");
        assertTrue(logged("tip: 当前业务类型，转换后分录不允许有多条。"));
        assertEquals(1, view.getModel().getEntryRowCount("afterentity"));
    }

    @Test
    public void lotNumbersOfAfterRowsComeFromTheRuleAndGetTheirLotMaster() {
        // With no after rows, lot generation throws KDBizException instead of showing a tip;
        // fail() makes the test fail if nothing is thrown.
        try {
            host.click(view, "scmcgenlotnum");
            fail();
        } catch (KDBizException e) {
            assertEquals("请添加转换后物料明细数据。", e.getMessage());
        }
        set("material", 81L);
        host.operate(view, "newaferentry");
        host.operate(view, "newaferentry");
        // Of the two after rows, material 81 has a lot rule and gets L008 along with a bd_lot
        // record of that number. Material 82 has no rule, so the message reports row 2.
        view.getModel().setValue("material1", 81L, 0);
        view.getModel().setValue("material1", 82L, 1);
        host.click(view, "scmcgenlotnum");
        assertEquals("L008", value("lotnumber1"));
        assertEquals("L008", Store.get().find("bd_lot", value("lot1")).getString("number"));
        assertTrue(view.log.toString(), logged("message: 生成批号异常 | 第2行：物料M2没有批号规则。\n"));
    }

    @Test
    public void openingLocksOrgKeepers() {
        // Opening the form locks the keeper of row 0.
        assertTrue(logged("enable [keeper] row 0 false"));
    }

    @Test
    public void newBeforeRowsTakeTheOrgKeeperAndTheFirstRowsWarehouse() {
        // The keeper of the first line defaults to the org, 100.
        assertEquals(100L, value("keeper"));
        set("warehouse", 101L);
        // A second line copies warehouse 101 from row 0 and unlocks its own location.
        view.getModel().createNewEntryRow("billentry");
        assertEquals(101L, value("warehouse", 1));
        assertTrue(logged("enable [location] row 1 true"));
    }

    @Test
    public void newAfterRowCopiesTheLineAndLocksWhatTheBizTypeKeeps() {
        statusAdjustmentWithAfterRow();
        // The after row copies material 81 and warehouse 101. Its quantity 24 is compared with
        // compareTo, so the decimal scale does not matter.
        assertEquals(81L, value("material1"));
        assertEquals(101L, value("warehouse1"));
        assertEquals(0, new BigDecimal(24).compareTo((BigDecimal) value("qty1")));
        // Under type 701 every copied field of the after row is locked in a single log line.
        assertTrue(view.log.toString(), logged("enable [material1, unit1, qty1, baseunit1, baseqty1, warehouse1, location1, invtype1, ownertype1,"
                + " owner1, keepertype1, keeper1, lot1, lotnumber1, producedate1, expirydate1] row 0 false"));
    }

    @Test
    public void storedAfterRowsAreLockedWhenTheGridBinds() {
        // A bill stored with one after row, loaded from inline JSON and then opened, shows that
        // the lock is also applied when the grid binds, not only when a row is added.
        Store.get().loadJson("{im_adjustbill: [{id: 900, org: 100, biztype: 701, billentry: [{afterentity: [{}]}]}]}");
        view = host.open("im_adjustbill", 900L);
        // startsWith accepts any lock line whose field list begins with these three fields.
        assertTrue(view.log.stream().anyMatch(s -> s.startsWith("enable [material1, unit1, qty1")));
    }

    @Test
    public void clickingALineAppliesItsAfterRowsMaterial() {
        statusAdjustmentWithAfterRow();
        // Clearing the log makes sure the unlock checked next was logged by the click.
        view.log.clear();
        host.clickRow(view, "billentry", 0);
        assertTrue(logged("enable [lot1, lotnumber1] row 0 true"));
    }

    @Test
    public void changingTheMaterialOrTheBizTypeClearsTheLines() {
        statusAdjustmentWithAfterRow();
        set("material", 82L);
        // A new before material drops all after rows.
        assertEquals(0, view.getModel().getEntryRowCount("afterentity"));
        view.getModel().createNewEntryRow("billentry");
        // With two lines, switching to type 706 leaves a single line.
        view.getModel().setValue("biztype", 706L);
        assertEquals(1, view.getModel().getEntryRowCount("billentry"));
    }

    @Test
    public void afterWarehouseChangeClearsTheAfterLocation() {
        statusAdjustmentWithAfterRow();
        set("location1", 111L);
        set("warehouse1", 102L);
        // A new after warehouse clears the after location and locks it.
        assertNull(value("location1"));
        assertTrue(logged("enable [location1] row 0 false"));
    }

    @Test
    public void syncFieldsOfTheLineAreCopiedToItsAfterRows() {
        statusAdjustmentWithAfterRow();
        set("invtype", 191L);
        // invtype is copied from the line to its after row, while invstatus is not.
        assertEquals(191L, value("invtype1"));
        set("invstatus", 181L);
        assertNull(value("invstatus1"));
    }

    @Test
    public void unitAdjustmentDerivesTheAfterQuantityFromTheBaseQuantity() {
        view.getModel().setValue("biztype", 703L);
        set("material", 81L);
        set("unit", 91L);
        set("baseunit", 91L);
        set("qty", 24);
        host.operate(view, "newaferentry");
        set("unit1", 92L);
        // Under type 703, changing the after unit to 92 recomputes qty1 from the base quantity of
        // 24, which gives 2.00 at two decimal places.
        assertEquals(new BigDecimal("2.00"), value("qty1"));
    }

    @Test
    public void materialF7sOfSerialAndLotAdjustments() {
        view.getModel().setValue("biztype", 702L);
        // The material picker's filter follows the business type: 702 allows only serial-enabled
        // materials and 706 only lot-enabled ones.
        assertEquals("[enableserial = true]", host.f7(view, "material", 0).filters.toString());
        view.getModel().setValue("biztype", 706L);
        assertEquals("[enablelot = true]", host.f7(view, "material", 0).filters.toString());
    }
}
