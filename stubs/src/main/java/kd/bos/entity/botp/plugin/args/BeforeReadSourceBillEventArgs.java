// Stand-in for the platform's event before the source bills of a write-back are read: the fields read.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;

public class BeforeReadSourceBillEventArgs {
    private final MainEntityType srcMainType;
    private final Set<String> fieldKeys = new LinkedHashSet<>();

    public BeforeReadSourceBillEventArgs(MainEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
