// Stand-in for the platform's cache of convert rules: the rule metadata files from one entity to another.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Metadata;

public class ConvertRuleCache {
    public static Map<ConvertRuleKeyPair, List<ConvertRuleElement>> batchLoadRules(List<ConvertRuleKeyPair> keys) {
        Map<ConvertRuleKeyPair, List<ConvertRuleElement>> rules = new HashMap<>();
        for (String number : Metadata.rules()) {
            JSONObject rule = Metadata.read(number);
            ConvertRuleKeyPair key = new ConvertRuleKeyPair(rule.getString("source"), rule.getString("target"));
            if (keys.contains(key)) {
                // Each rule gets an empty list of field maps.
                ConvertRuleElement element = new ConvertRuleElement(number, new ArrayList<>(), rule.getString("groupBy"));
                element.setName(rule.getString("name"));
                rules.computeIfAbsent(key, k -> new ArrayList<>()).add(element);
            }
        }
        return rules;
    }
}
