// Stand-in for the platform's filter a list's control holds: the values chosen.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}
