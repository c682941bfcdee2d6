// Stand-in for the platform's query filter: property path, operator and value, chained with
// and/or in place (a.or(b).and(c) means (a or b) and c). The store evaluates it on its rows through
// test(); a raw SQL filter (sqlExpress) is kept and shown, and passes every row. An expression filter
// compares a difference or sum of fields ("qty-lockqty"); a number or quoted text as the property is
// that value. Its serialized form is JSON.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean sql;
    private final boolean expression;
    private final List<String> ops = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false, false);
    }

    /** A filter whose property is an expression of fields when isExpression is set. */
    public QFilter(String property, String cp, Object value, boolean isExpression) {
        this(property, cp, value, false, isExpression);
    }

    private QFilter(String property, String cp, Object value, boolean sql, boolean expression) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ENGLISH);
        this.value = value;
        this.sql = sql;
        this.expression = expression;
    }

    public static QFilter sqlExpress(String property, String cp, Object sqlValue) {
        return new QFilter(property, cp, sqlValue, true, false);
    }

    /** A filter with the filter it is chained to by an operator (and, or). */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The filters chained to this one; with deep, also those chained to them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>();
        for (int i = 0; i < nests.size(); i++) {
            all.add(new QFilterNest(ops.get(i), nests.get(i)));
            if (deep) {
                all.addAll(nests.get(i).getNests(true));
            }
        }
        return all;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ops.add("and");
            nests.add(other);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            ops.add("or");
            nests.add(other);
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a row passes; resolver gives the values that the row holds under a property path. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean literal = property.matches("-?\\d+(\\.\\d+)?|'.*'");
        boolean result = sql || (literal ? new QFilter(property, cp, value instanceof String ? ((String) value).replace("'", "") : value)
                .matches(values(resolver)) : matches(values(resolver)));
        for (int i = 0; i < nests.size(); i++) {
            boolean next = nests.get(i).test(resolver);
            result = "and".equals(ops.get(i)) ? result && next : result || next;
        }
        return result;
    }

    private List<Object> values(Function<String, List<Object>> resolver) {
        if (property.matches("-?\\d+(\\.\\d+)?|'.*'")) {
            return java.util.Collections.singletonList(property.replace("'", ""));
        }
        if (!expression) {
            return resolver.apply(property);
        }
        BigDecimal sum = BigDecimal.ZERO;
        java.util.regex.Matcher term = java.util.regex.Pattern.compile("([+-]?)\\s*([\\w.]+)").matcher(property.replace(" ", ""));
        while (term.find()) {
            List<Object> found = resolver.apply(term.group(2));
            BigDecimal v = found.isEmpty() || number(found.get(0)) == null ? BigDecimal.ZERO : number(found.get(0));
            sum = "-".equals(term.group(1)) ? sum.subtract(v) : sum.add(v);
        }
        return java.util.Collections.singletonList(sum);
    }

    private boolean matches(List<Object> values) {
        if (cp.equals("is null")) {
            return values.isEmpty() || values.stream().anyMatch(v -> v == null || "".equals(v.toString()));
        }
        if (cp.equals("is not null")) {
            return values.stream().anyMatch(v -> v != null && !"".equals(v.toString()));
        }
        if (cp.equals("not in") || cp.equals("!=") || cp.equals("<>") || cp.startsWith("not ")) {
            String positive = cp.equals("not in") ? "in" : cp.equals("not like") ? "like" : "=";
            return values.stream().noneMatch(v -> compare(v, positive));
        }
        return values.stream().anyMatch(v -> compare(v, cp));
    }

    private boolean compare(Object actual, String op) {
        Object a = plain(actual);
        switch (op) {
            case "in":
                for (Object item : items(value)) {
                    if (same(a, plain(item))) {
                        return true;
                    }
                }
                return false;
            case "like":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return a != null && a.toString().matches("(?s)" + pattern);
            case "=":
                return same(a, plain(value));
            default:
                Integer c = order(a, plain(value));
                if (c == null) {
                    return false;
                }
                return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
        }
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Integer c = order(a, b);
        return c != null ? c == 0 : String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer order(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date || a instanceof String && b instanceof String) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    /** The filter as JSON, which fromSerializedString reads back (a date as {"date": millis}). */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value instanceof Date ? Collections.singletonMap("date", ((Date) value).getTime())
                : value != null && value.getClass().isArray() ? items(value) : value);
        json.put("sql", sql);
        json.put("expression", expression);
        json.put("ops", ops);
        JSONArray chained = new JSONArray();
        nests.forEach(n -> chained.add(n.toJson()));
        json.put("nests", chained);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.get("value");
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("date")) {
            value = new Date(((JSONObject) value).getLongValue("date"));
        }
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), value, json.getBooleanValue("sql"),
                json.getBooleanValue("expression"));
        JSONArray chained = json.getJSONArray("nests");
        for (int i = 0; i < chained.size(); i++) {
            filter.ops.add(json.getJSONArray("ops").getString(i));
            filter.nests.add(fromJson(chained.getJSONObject(i)));
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (sql ? value : show(value)));
        for (int i = 0; i < nests.size(); i++) {
            if (i > 0 && !ops.get(i).equals(ops.get(i - 1))) {
                sb.insert(0, "(").append(")");
            }
            String nest = nests.get(i).toString();
            sb.append(" ").append(ops.get(i)).append(" ").append(nests.get(i).nests.isEmpty() ? nest : "(" + nest + ")");
        }
        return sb.toString();
    }

    private static String show(Object value) {
        if (value instanceof String) {
            return "'" + value + "'";
        }
        return value != null && value.getClass().isArray() ? items(value).toString() : String.valueOf(value);
    }
}
