/*
 * Feeds BalanceInvWbConfirm.genBalanceAdvise with the match rows of one match detail, read the way
 * the workbench reads them, and inspects the advices it stores. rows() also keeps the queried
 * collection in a field, so a test can afterwards read what the generator wrote back into those
 * rows. advices() lists every stored im_balanceinv_advice. The tests cover matched, unmatched and
 * safe-stock rows, unmatched rows split by advice type, a failed save, and the purchase org used
 * when there is no purchase relation.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class BalanceInvWbConfirmTest extends BillTestBase {
    /**
     * The collection last passed to the generator, read afterwards for the links written back.
     */
    private DynamicObjectCollection rows;

    @Override
    protected String dataFile() {
        return "genadvice-data.json";
    }

    /** The match rows of a calculation, as the balance workbench reads them. */
    private DynamicObjectCollection rows(long matchDetailId) {
        // Every entryentity field is selected under its own name, as in "entryentity.f f", and
        // calnumber as calculatenum, so each row has flat field names; the filter limits the rows
        // to one match detail.
        StringBuilder select = new StringBuilder("balanceorg, calnumber calculatenum, entryentity.id");
        EntityMetadataCache.getDataEntityType("im_balanceinv_matchdetail").getAllEntities().get("entryentity").getFields().keySet()
                .forEach(f -> select.append(", entryentity.").append(f).append(' ').append(f));
        return rows = QueryServiceHelper.query("im_balanceinv_matchdetail", select.toString(), new QFilter("id", "=", matchDetailId).toArray());
    }

    private List<DynamicObject> advices() {
        return Store.get().select("im_balanceinv_advice");
    }

    @Before
    public void setUp() {
        open("bos_org");
    }

    @Test
    public void matchedUnmatchedAndSafeStockRowsBecomeAdvices() {
        // The success check prints the error message if it fails; the calculation yields three
        // advices.
        BalanceInvGenResult result = new BalanceInvWbConfirm().genBalanceAdvise(rows(4000000002L), 7000000001L);
        assertTrue(result.getErrorMsg(), result.isSuccess());
        assertEquals(3, advices().size());
        DynamicObject transfer = advices().get(0);
        // The first advice is a transfer of type D and carries the calculation number.
        assertEquals("D", transfer.getString("advicetype"));
        assertEquals("CAL-2", transfer.getString("calculatenum"));
        DynamicObjectCollection entries = transfer.getDynamicObjectCollection("entryentity");
        // Its entries print as supply warehouse:base quantity, giving 101:6 and 102:2.
        assertEquals("[101:6, 102:2]", entries.stream().map(e -> e.get("supplywarehouse_id") + ":" + e.getBigDecimal("baseqty").intValue())
                .collect(Collectors.toList()).toString());
        DynamicObject purchase = advices().get(1);
        assertEquals(2, purchase.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("baseqty").intValue());
        DynamicObject safeStock = advices().get(2).getDynamicObjectCollection("entryentity").get(0);
        // The safe-stock entry gets purchase org 200 and receiving inventory org 100.
        assertEquals(200L, safeStock.get("purorg_id"));
        assertEquals(100L, safeStock.get("rcvinvorg_id"));
        // Row 1 is linked back to the transfer's bill number and entry sequence 2, while row 4
        // gets an empty invadvice.
        assertEquals(transfer.getString("billno"), rows.get(1).getString("invadvice"));
        assertEquals(2, rows.get(1).getInt("invadviceseq"));
        assertEquals("", rows.get(4).getString("invadvice"));
    }

    @Test
    public void unmatchedRowsOfOneDemandEntryGoToTheAdviceOfTheirOwnType() {
        new BalanceInvWbConfirm().genBalanceAdvise(rows(4000000005L), 7000000001L);
        // Each advice prints as its type followed by its base quantities, sorted so creation order
        // does not matter: A holds 2 and F holds 3.
        assertEquals("[A[2], F[3]]", advices().stream().map(a -> a.getString("advicetype") + a.getDynamicObjectCollection("entryentity")
                .stream().map(e -> e.getBigDecimal("baseqty").intValue()).collect(Collectors.toList())).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void aFailedSaveNamesTheDemandAndLeavesTheStore() {
        BalanceInvGenResult result = new BalanceInvWbConfirm().genBalanceAdvise(rows(4000000003L), 7000000001L);
        // The error names the demand bill and the row that lacks invorg, and no advice is stored.
        assertEquals("需求申请单生成利库建议失败：\n第1行：请填写“invorg”。\n", result.getErrorMsg());
        assertEquals(0, advices().size());
    }

    @Test
    public void withoutAPurchaseRelationNoEntryGetsOrgZero() {
        // Under scheme 7000000002, the first entry of both advices gets purchase org 300 instead
        // of 0.
        new BalanceInvWbConfirm().genBalanceAdvise(rows(4000000004L), 7000000002L);
        assertEquals("[300, 300]", advices().stream().map(a -> a.getDynamicObjectCollection("entryentity").get(0).get("purorg_id"))
                .collect(Collectors.toList()).toString());
    }
}
