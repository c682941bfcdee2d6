package kd.scmc.im.formplugin.acc.balance;

import java.io.IOException;

import kd.bos.form.container.Tab;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;
import standin.View;

/** The workbench of wb-data.json (with wb-op-data.json and invacc-data.json) and the stock query opened from a row. */
public abstract class StockQueryTestBase extends BillTestBase {
    protected View workbench;

    @Override
    protected String dataFile() {
        return "wb-data.json";
    }

    /** Opens the stock query from the workbench row of category 801. */
    protected View query(int row) throws IOException {
        open("im_wb_interfacecfg");
        // The extra data is loaded after the interface config form opens and before the workbench
        // opens.
        Store.get().load("src/test/resources/wb-op-data.json");
        Store.get().load("src/test/resources/invacc-data.json");
        workbench = host.open("im_workbench_editlist");
        ((Tab) workbench.getControl("tabap")).select("801");
        host.clickRow(workbench, "entryentity", row);
        host.click(workbench, "inventoryquery");
        // The query page becomes the view the tests act on.
        return view = host.lastPage("im_materialinvacc");
    }

    /**
     * Matches a substring of any log line of the given view, not just the current view.
     */
    protected boolean seen(View v, String part) {
        return v.log.stream().anyMatch(l -> l.contains(part));
    }
}
