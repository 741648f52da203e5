/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties by name. A {@link DynamicObjectCollection} value is an entry of owned rows; any other
 * DynamicObject value, or a number set on a reference, is a reference held by id. {@code x_id}
 * reads and writes the id of reference {@code x}.
 */
public class DynamicObject {

    /** A reference to a stored object or entry row, by id; 0 is no reference. */
    record Ref(long id) {
    }

    final String entityName;

    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Object get(String name) {
        Object value = values.get(name);
        if (value == null && !values.containsKey(name) && name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof Ref ? ((Ref) ref).id() : 0L;
        }
        if (!(value instanceof Ref)) {
            return value;
        }
        long id = ((Ref) value).id();
        if (id == 0) {
            return null;
        }
        DynamicObject target = Store.find(id);
        if (target == null) {
            target = new DynamicObject(null);
            target.values.put("id", id);
        }
        return target;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id")) {
            values.put(name.substring(0, name.length() - 3), new Ref(((Number) value).longValue()));
            return;
        }
        if (value instanceof DynamicObject) {
            value = new Ref(((DynamicObject) value).getLong("id"));
        } else if (value instanceof Number && values.get(name) instanceof Ref) {
            value = new Ref(((Number) value).longValue());
        }
        values.put(name, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    /** A deep copy: entry rows are copied, references stay references. */
    DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(name, value);
        });
        return copy;
    }
}
