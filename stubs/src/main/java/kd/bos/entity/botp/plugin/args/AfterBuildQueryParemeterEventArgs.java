// Stand-in for the platform's arguments of the convert event after the source query is built: the
// plug-in adds the source fields it reads (a field key, or "entry.id" for an entry's id).
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String fieldKey) {
        if (!srcFields.contains(fieldKey)) {
            srcFields.add(fieldKey);
        }
    }
}
