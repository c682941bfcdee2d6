// Stand-in for the platform's key of the convert rules from one entity to another.
package kd.bos.entity.botp;

import java.util.Objects;

public class ConvertRuleKeyPair {
    private final String source;
    private final String target;

    public ConvertRuleKeyPair(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConvertRuleKeyPair && source.equals(((ConvertRuleKeyPair) o).source) && target.equals(((ConvertRuleKeyPair) o).target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target);
    }
}
