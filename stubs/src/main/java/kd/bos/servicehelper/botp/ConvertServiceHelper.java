// Stand-in for the platform's conversion service: pushes source bills by a rule (its number) in memory,
// giving the target bills unsaved, as the host's push engine builds them.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

public class ConvertServiceHelper {
    public static List<DynamicObject> push(String ruleNumber, List<Object> sourceBillIds) {
        return Host.convert(ruleNumber, sourceBillIds, new HashMap<String, String>());
    }
}
