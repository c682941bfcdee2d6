// Stand-in for the platform's arguments of an entry-row operation: the view, the entry, the source
// row and the rows made from it.
package kd.bos.ext.scmc.operation.entryrowop.model;

import java.util.List;

import kd.bos.form.IFormView;

public class EntryRowOpArgs {
    private final IFormView view;
    private final String entryKey;
    private final Integer srcRowIndex;
    private final List<Integer> newRowIndex;

    public EntryRowOpArgs(IFormView view, String entryKey, Integer srcRowIndex, List<Integer> newRowIndex) {
        this.view = view;
        this.entryKey = entryKey;
        this.srcRowIndex = srcRowIndex;
        this.newRowIndex = newRowIndex;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Integer getSrcRowIndex() {
        return srcRowIndex;
    }

    public List<Integer> getNewRowIndex() {
        return newRowIndex;
    }
}
