// Stand-in for the platform's extension point of the entry-row operations (split row): the plug-ins a
// bill names get the rows the operation made.
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

public interface IEntryRowOpFormPlugin {
    void calQtyTypeFields(EntryRowOpArgs args);
}
