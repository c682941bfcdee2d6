// Stand-in for the platform's arguments of a batch fill of an entry: the test a row must pass to be
// filled, which the plug-ins may narrow.
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;

public class BeforeBatchFillEntryArgs {
    /** A row the batch fill would fill. */
    public static class RowItem {
        private final int row;

        public RowItem(int row) {
            this.row = row;
        }

        public int getRow() {
            return row;
        }
    }

    private Predicate<RowItem> predicate = row -> true;

    public Predicate<RowItem> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<RowItem> predicate) {
        this.predicate = predicate;
    }
}
