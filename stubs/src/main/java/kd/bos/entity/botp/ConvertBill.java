// Stand-in for the platform's target bill of a push, with the rules that reach it.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOpRule;

public class ConvertBill {
    private String entityNumber;
    private final List<ConvertOpRule> rules = new ArrayList<>();

    public ConvertBill() {
    }

    public ConvertBill(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<ConvertOpRule> getRules() {
        return rules;
    }
}
