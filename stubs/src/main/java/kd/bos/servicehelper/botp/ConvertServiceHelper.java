// Stand-in for the platform's conversion service: pushes source bills by a rule (its number) in memory,
// giving the target bills unsaved, as the host's push engine builds them.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import standin.Host;
import standin.Store;

public class ConvertServiceHelper {
    public static List<DynamicObject> push(String ruleNumber, List<Object> sourceBillIds) {
        return Host.convert(ruleNumber, sourceBillIds, new HashMap<String, String>());
    }

    /** A push of the selected source rows by the rule (its id names its metadata); a failure is the result's message. */
    public static ConvertOperationResult push(PushArgs args) {
        Set<Object> bills = new LinkedHashSet<>();
        Set<Object> entries = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            bills.add(row.getPrimaryKeyValue());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(row.getEntryPrimaryKeyValue());
            }
        }
        try {
            List<DynamicObject> targets = Host.convert(args.getRuleId(), new ArrayList<>(bills), new ArrayList<>(entries), new HashMap<String, String>());
            // The targets get their ids before they are saved, as the push engine gives them.
            targets.forEach(Store.get()::assignIds);
            return new ConvertOperationResult(true, "", targets);
        } catch (RuntimeException e) {
            return new ConvertOperationResult(false, e.getMessage(), new ArrayList<DynamicObject>());
        }
    }
}
