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

    /** Marks the entity as changed by a push; the stand-in keeps no use of the mark. */
    public void setPushChanged(boolean pushChanged) {
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
