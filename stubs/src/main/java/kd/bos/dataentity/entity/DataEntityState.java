// Stand-in for the platform's state of a data entity: whether it was read from (or written to) the database.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** The stand-in loads whole entries: an entry is never split into pages. */
    public boolean isSplitPage() {
        return false;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
