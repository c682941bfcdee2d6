// The stand-in's schema: reads src/main/resources/metadata/<number>.json (see DESIGN.md) into the
// entity type, the plug-ins, the controls and the defaults of a form or entity.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;

public class Metadata {
    private static final Map<String, Supplier<FieldProp>> TYPES = new HashMap<>();
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    static {
        TYPES.put("text", TextProp::new);
        TYPES.put("mulilang", MuliLangTextProp::new);
        TYPES.put("integer", IntegerProp::new);
        TYPES.put("long", LongProp::new);
        TYPES.put("decimal", DecimalProp::new);
        TYPES.put("qty", QtyProp::new);
        TYPES.put("boolean", BooleanProp::new);
        TYPES.put("combo", ComboProp::new);
        TYPES.put("basedata", BasedataProp::new);
        TYPES.put("org", OrgProp::new);
        TYPES.put("material", MaterielProp::new);
        TYPES.put("itemclass", ItemClassProp::new);
        TYPES.put("flex", FlexProp::new);
        TYPES.put("date", DateTimeProp::new);
        TYPES.put("createdate", CreateDateProp::new);
        TYPES.put("bigint", BigIntProp::new);
        TYPES.put("amount", AmountProp::new);
        TYPES.put("unit", UnitProp::new);
        TYPES.put("itemclasstype", ItemClassTypeProp::new);
        TYPES.put("price", PriceProp::new);
    }

    public final String number;
    /** bill, base or form. */
    public final String type;
    public final List<String> plugins;
    public final List<String> listPlugins;
    /** The app the form belongs to. */
    public final String app;
    /** A list's common filter columns and its columns. */
    public final List<String> listFilters;
    public final List<String> listColumns;
    /** Control key to control class (simple name). */
    public final Map<String, String> controls;
    /** Field key to the default value of a new data entity; entry key to its number of new rows. */
    public final Map<String, Object> defaults;
    /** Operation key to the entry that the operation adds a row to. */
    public final Map<String, String> newRowOps;
    /** Operation key to the entry whose focused row the operation deletes. */
    public final Map<String, String> deleteRowOps;
    /** The write-back plug-ins that audit and unaudit run on the bill's source bills. */
    public final List<String> writeBackPlugins;
    /** The plug-ins of the entry-row operations (split row). */
    public final List<String> entryRowOpPlugins;
    /** Operation key to the bill status (billstatus) that the operation leaves. */
    public final Map<String, String> statusOps;
    /** Operation key to the operation's definition: its type, its parameter (an object) and its permission item. */
    public final Map<String, JSONObject> operations;
    /** The fields a bill must have filled to be submitted (entry fields as "entry.field"). */
    public final List<String> mustInput;
    /** A form's layout: its controls (type, key, name, parent, visible, invisible). */
    public final List<JSONObject> layout;
    public final MainEntityType entityType;

    private Metadata(String number, JSONObject json) {
        this.number = number;
        this.type = json.getString("type");
        this.plugins = list(json, "plugins");
        this.listPlugins = list(json, "listPlugins");
        this.app = json.getString("app");
        this.listFilters = list(json, "listFilters");
        this.listColumns = list(json, "listColumns");
        this.controls = map(json, "controls");
        this.defaults = map(json, "defaults");
        this.newRowOps = map(json, "newRowOps");
        this.statusOps = map(json, "statusOps");
        this.deleteRowOps = map(json, "deleteRowOps");
        this.entryRowOpPlugins = list(json, "entryRowOpPlugins");
        this.writeBackPlugins = list(json, "writeBackPlugins");
        this.operations = map(json, "operations");
        this.mustInput = list(json, "mustInput");
        this.layout = json.containsKey("layout") ? json.getJSONArray("layout").toJavaList(JSONObject.class) : new ArrayList<JSONObject>();
        this.entityType = "bill".equals(type) ? new BillEntityType(number) : new MainEntityType(number);
        entityType.setAppId(app);
        if (json.containsKey("mainOrg")) {
            entityType.setMainOrg(json.getString("mainOrg"));
        }
        fill(entityType, json.getJSONObject("fields"), false);
        for (Map.Entry<String, Object> f : map(json, "orgFuncs").entrySet()) {
            ((OrgProp) entityType.getProperty(f.getKey())).setOrgFunc((String) f.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> map(JSONObject json, String key) {
        JSONObject m = json.getJSONObject(key);
        return m == null ? Collections.<String, T>emptyMap() : (Map<String, T>) (Map<String, ?>) new LinkedHashMap<>(m);
    }

    private static List<String> list(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : new ArrayList<String>();
    }

    private static void fill(DynamicObjectType type, JSONObject fields, boolean entry) {
        LongProp id = new LongProp();
        id.setName("id");
        type.addProperty(id);
        if (entry) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            type.addProperty(seq);
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                EntryType rowType = f.getKey().endsWith("_lk") ? new LinkEntryType(f.getKey()) : new EntryType(f.getKey());
                rowType.setParent(type);
                fill(rowType, (JSONObject) f.getValue(), true);
                EntryProp p = new EntryProp();
                p.setName(f.getKey());
                p.setDynamicCollectionItemPropertyType(rowType);
                type.addProperty(p);
                continue;
            }
            String[] spec = f.getValue().toString().split(":", 2);
            if ("mulbasedata".equals(spec[0])) {
                MulBasedataProp p = new MulBasedataProp();
                p.setName(f.getKey());
                p.setBaseEntityId(spec[1]);
                type.addProperty(p);
                continue;
            }
            Supplier<FieldProp> maker = TYPES.get(spec[0]);
            if (maker == null) {
                throw new IllegalArgumentException("unknown field type " + spec[0] + " of " + f.getKey());
            }
            FieldProp p = maker.get();
            p.setName(f.getKey());
            if (p instanceof AmountProp) {
                ((AmountProp) p).setControlPropName(spec.length > 1 ? spec[1] : null);
            }
            if (p instanceof BasedataProp) {
                ((BasedataProp) p).setBaseEntityId(spec.length > 1 ? spec[1] : null);
            }
            type.addProperty(p);
        }
    }

    public static synchronized Metadata of(String number) {
        Metadata m = CACHE.get(number);
        if (m == null) {
            m = new Metadata(number, read(number));
            CACHE.put(number, m);
        }
        return m;
    }

    /** The metadata file of a number as it is written (a form, an entity or a convert rule). */
    public static JSONObject read(String number) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + number);
            }
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The numbers of the convert rules among the metadata files. */
    public static List<String> rules() {
        List<String> rules = new ArrayList<>();
        try {
            java.io.File dir = new java.io.File(Metadata.class.getResource("/metadata/").toURI());
            for (String file : dir.list()) {
                String number = file.replaceAll("\\.json$", "");
                if ("rule".equals(read(number).getString("type"))) {
                    rules.add(number);
                }
            }
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        java.util.Collections.sort(rules);
        return rules;
    }

    public static boolean exists(String number) {
        return number != null && Metadata.class.getResource("/metadata/" + number + ".json") != null;
    }

    public static MainEntityType entityType(String number) {
        return of(number).entityType;
    }
}
