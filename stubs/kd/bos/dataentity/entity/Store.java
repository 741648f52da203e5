/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself. This class is the stand-in's own: the one store of the JVM
 * behind the service helpers, in place of the platform's database.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Objects kept by entity name. Ids are unique across all entities, and entry rows are indexed by
 * id too, so a reference resolves to any stored object or entry row. Saved and loaded objects are
 * deep copies.
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private static final Map<Long, DynamicObject> INDEX = new HashMap<>();

    /** Per entity, the header properties its stored objects hold references in. */
    private static final Map<String, Set<String>> REFERENCES = new HashMap<>();

    private static long lastId;

    private Store() {
    }

    /** Upserts a copy; objects and entry rows with id 0 get new ids, written back into them. */
    public static synchronized void save(DynamicObject object) {
        walk(object, o -> {
            if (o.getLong("id") == 0) {
                do {
                    lastId++;
                } while (INDEX.containsKey(lastId));
                o.set("id", lastId);
            }
        });
        DynamicObject copy = object.copy();
        DynamicObject old = TABLES.computeIfAbsent(object.entityName, k -> new LinkedHashMap<>())
            .put(copy.getLong("id"), copy);
        if (old != null) {
            walk(old, o -> INDEX.remove(o.getLong("id")));
        }
        walk(copy, o -> INDEX.put(o.getLong("id"), o));
        copy.values.forEach((name, value) -> {
            if (value instanceof DynamicObject.Ref) {
                REFERENCES.computeIfAbsent(copy.entityName, k -> new HashSet<>()).add(name);
            }
        });
    }

    /** A copy of the stored object or entry row with this id, or null. */
    static synchronized DynamicObject find(long id) {
        DynamicObject found = INDEX.get(id);
        return found == null ? null : found.copy();
    }

    /** A copy of the stored object of this entity with this id, or null. */
    public static synchronized DynamicObject find(String entityName, long id) {
        DynamicObject found = TABLES.getOrDefault(entityName, Map.of()).get(id);
        return found == null ? null : found.copy();
    }

    /** Copies of the stored objects of the entity that pass every filter. */
    public static synchronized DynamicObject[] load(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : TABLES.getOrDefault(entityName, Map.of()).values()) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches &= filter.matches(object);
            }
            if (matches) {
                found.add(object.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /**
     * One flat row per object and per combination of entry rows along the selected paths, an entry
     * without rows giving one row of nulls. "a.b.c alias" is read under the alias, else under its
     * full text.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            fields.add(pathAndAlias);
            paths.add(pathAndAlias[0]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject object : load(entityName, filters)) {
            for (Map<String, Object> flat : rows(object, paths)) {
                DynamicObject row = new DynamicObject(entityName);
                for (String[] field : fields) {
                    row.values.put(field[field.length - 1], flat.get(field[0]));
                }
                result.add(row);
            }
        }
        return result;
    }

    /** The value at a field path of the object, following references; a reference gives its id. */
    public static Object valueAt(DynamicObject object, String path) {
        return rows(object, List.of(path)).get(0).get(path);
    }

    /** The entity's properties as the stored objects of that entity hold them. */
    public static synchronized MainEntityType type(String entityName) {
        Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
        for (DynamicObject object : TABLES.getOrDefault(entityName, Map.of()).values()) {
            object.values.forEach((name, value) -> properties.putIfAbsent(name,
                value instanceof DynamicObjectCollection ? new EntryProp(name) : () -> name));
        }
        return new MainEntityType(new ArrayList<>(properties.values()));
    }

    private static List<Map<String, Object>> rows(DynamicObject object, Collection<String> paths) {
        Map<String, List<String>> restsByStep = new LinkedHashMap<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            restsByStep.computeIfAbsent(dot < 0 ? path : path.substring(0, dot), k -> new ArrayList<>())
                .add(dot < 0 ? null : path.substring(dot + 1));
        }
        List<Map<String, Object>> rows = List.of(new HashMap<>());
        for (Map.Entry<String, List<String>> stepAndRests : restsByStep.entrySet()) {
            String step = stepAndRests.getKey();
            List<String> rests = new ArrayList<>(stepAndRests.getValue());
            Map<String, Object> leaf = new HashMap<>();
            if (rests.removeIf(Objects::isNull)) {
                Object raw = object == null ? null : object.values.get(step);
                // An unset reference, and the id of a missing object, read as 0.
                boolean reference = "id".equals(step)
                    || object != null && REFERENCES.getOrDefault(object.entityName, Set.of()).contains(step);
                leaf.put(step, raw instanceof DynamicObject.Ref ? ((DynamicObject.Ref) raw).id()
                    : raw == null && reference ? Long.valueOf(0L) : raw);
            }
            List<Map<String, Object>> part = new ArrayList<>();
            if (rests.isEmpty()) {
                part.add(leaf);
            } else {
                Object value = object == null ? null : object.get(step);
                List<DynamicObject> targets = new ArrayList<>();
                if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
                    targets.addAll((DynamicObjectCollection) value);
                } else {
                    targets.add(value instanceof DynamicObject ? (DynamicObject) value : null);
                }
                for (DynamicObject target : targets) {
                    for (Map<String, Object> sub : rows(target, rests)) {
                        Map<String, Object> row = new HashMap<>(leaf);
                        sub.forEach((path, v) -> row.put(step + "." + path, v));
                        part.add(row);
                    }
                }
            }
            List<Map<String, Object>> crossed = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                for (Map<String, Object> partRow : part) {
                    Map<String, Object> joined = new HashMap<>(row);
                    joined.putAll(partRow);
                    crossed.add(joined);
                }
            }
            rows = crossed;
        }
        return rows;
    }

    private static void walk(DynamicObject object, Consumer<DynamicObject> action) {
        action.accept(object);
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> walk(row, action));
            }
        }
    }
}
