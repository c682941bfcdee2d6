package kd.scmc.im.formplugin;

import java.io.IOException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;
import standin.View;

/** Opens a new bill on a shared fixture (src/test/resources), as user 7 of inventory org 100. */
public abstract class BillTestBase {
    protected final Host host = new Host();
    protected View view;

    /** The fixture file. */
    protected String dataFile() {
        return "transform-data.json";
    }

    protected View open(String formId) {
        // Reset first so that data saved by an earlier test does not leak into this one.
        Store.reset();
        try {
            Store.get().load("src/test/resources/" + dataFile());
        } catch (IOException e) {
            // Turns a missing or unreadable fixture into an unchecked failure of the test.
            throw new IllegalStateException(e);
        }
        RequestContext.get().signIn(7L, 100L);
        // Also kept as the current view for set, value and logged.
        return view = host.open(formId);
    }

    /** A person copies the first row of the entity's list: the copy's edit form becomes the view. */
    protected void copyFromList(String formId) {
        View list = host.list(formId);
        host.select(list, 0);
        host.click(list, "tblcopy");
        // The copy opens as a new page, so it is fetched from the host rather than from the list
        // view.
        view = host.lastPage(formId);
    }

    protected void set(String field, Object value) {
        // Always row 0.
        view.getModel().setValue(field, value, 0);
    }

    /** The value (a reference's pk) of a field in the row, or in that sub-row of row 0. */
    protected Object value(String field, int row) {
        Object value = view.getModel().getValue(field, row, 0);
        // References are compared by pk, so tests can assert on plain ids.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    protected Object value(String field) {
        return value(field, 0);
    }

    protected boolean logged(String what) {
        return view.log.contains(what);
    }
}
