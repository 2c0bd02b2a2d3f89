// Stand-in internals: reads the form and entity metadata JSON files (classpath metadata/<id>.json).
package kd.bos.runner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * One file a form or entity: {"entity": bound entity of a form, "fields": {key: type},
 * "entries": {key: {"name": display name, "fields": {...}}}, "combos": {combo field: {value: name}}, "gridcolumns": {entry key: [{"key", "caption",
 * "mustInput", "columns": [...]}]} (an entry grid's columns in import templates), "controls": {key: control class}, "items": {toolbar item: operation},
 * "operations": {key: {"type": save|delete|donothing|..., "plugin": class}}}. Field types: text, long, int,
 * decimal, amount, date, boolean, combo, multilang, billstatus, currency, creator, modifier, createdate, modifydate,
 * ref:entityId, mulref:entityId. "mustinput": [field or entry keys that must be filled in]. "defaults": {field: value}
 * (a new data object's value; "today" the current date).
 */
public final class Metadata {
    private static final Map<String, JSONObject> RAW = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Metadata() {
    }

    /** The file of that form or entity, or an empty object when there is none. */
    public static JSONObject raw(String id) {
        return RAW.computeIfAbsent(id == null ? "" : id, Metadata::read);
    }

    public static boolean exists(String id) {
        return raw(id) != NONE;
    }

    private static JSONObject read(String id) {
        try {
            if (java.util.Collections.list(Metadata.class.getClassLoader().getResources("metadata/" + id + ".json")).size() > 1) {
                throw new IllegalStateException("more than one metadata file for " + id);
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }

    /** The entity a form binds: its "entity", else the form id itself. */
    public static String entityOf(String formId) {
        String entity = raw(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    public static MainEntityType freshEntityType(String entityId) {
        MainEntityType type = new MainEntityType(entityId);
        fill(type, raw(entityId));
        return type;
    }

    public static MainEntityType entityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, id -> {
            MainEntityType type = "query".equals(raw(id).getString("type")) ? new kd.bos.entity.QueryEntityType(id)
                : new MainEntityType(id);
            fill(type, raw(id));
            return type;
        });
    }

    private static void fill(EntityType type, JSONObject meta) {
        type.addProperty(new LongProp("id"));
        if (meta.getString("name") != null) {
            type.setDisplayName(new kd.bos.dataentity.entity.LocaleString(meta.getString("name")));
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.addProperty(property(f.getKey(), String.valueOf(f.getValue())));
            }
        }
        JSONObject combos = meta.getJSONObject("combos");
        if (combos != null) {
            for (String key : combos.keySet()) {
                for (Map.Entry<String, Object> item : combos.getJSONObject(key).entrySet()) {
                    ((ComboProp) type.getProperty(key)).getComboItems().add(new kd.bos.entity.ValueMapItem(null, item.getKey(),
                        new kd.bos.dataentity.entity.LocaleString(String.valueOf(item.getValue()))));
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType rowType = new EntryType(key);
                rowType.addProperty(new IntegerProp("seq"));
                fill(rowType, entries.getJSONObject(key));
                type.addProperty(new EntryProp(key, rowType));
            }
        }
        JSONArray mustInput = meta.getJSONArray("mustinput");
        if (mustInput != null) {
            for (Object key : mustInput) {
                IDataEntityProperty p = type.getProperty(String.valueOf(key));
                if (p instanceof FieldProp) {
                    ((FieldProp) p).setMustInput(true);
                } else if (p instanceof EntryProp) {
                    ((EntryProp) p).setEntryMustInput(true);
                }
            }
        }
        JSONObject defaults = meta.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((key, v) -> ((FieldProp) type.getProperty(key)).setDefaultValue(
                "today".equals(v) ? Values.toDate(java.time.LocalDate.now().toString()) : v));
        }
    }

    private static IDataEntityProperty property(String key, String spec) {
        if (spec.startsWith("ref:")) {
            return new BasedataProp(key, spec.substring(4));
        }
        if (spec.startsWith("mulref:")) {
            EntryType rowType = new EntryType(key);
            rowType.addProperty(new LongProp("id"));
            rowType.addProperty(new BasedataProp("fbasedataid", spec.substring(7)));
            return new MulBasedataProp(key, rowType, spec.substring(7));
        }
        switch (spec) {
            case "text":
                return new TextProp(key);
            case "multilang":
                return new kd.bos.entity.property.MuliLangTextProp(key);
            case "long":
                return new LongProp(key);
            case "int":
                return new IntegerProp(key);
            case "decimal":
                return new DecimalProp(key);
            case "amount":
                return new AmountProp(key);
            case "date":
                return new DateProp(key);
            case "createdate":
                return new CreateDateProp(key);
            case "modifydate":
                return new ModifyDateProp(key);
            case "boolean":
                return new BooleanProp(key);
            case "combo":
                return new ComboProp(key);
            case "billstatus":
                return new BillStatusProp(key);
            case "currency":
                return new CurrencyProp(key, "bd_currency");
            case "creator":
                return new CreaterProp(key, "bos_user");
            case "modifier":
                return new ModifierProp(key, "bos_user");
            default:
                throw new IllegalArgumentException("unknown field type " + spec + " of " + key);
        }
    }
}
