/*
 * Test helpers that create, fill, save and read host entities through the same service helpers the
 * product uses. object and row build unsaved objects from alternating name and value arguments,
 * while save and saved store them. load and column read the stored state back. bd and days build
 * BigDecimal values and Date values relative to now.
 */
package kd.scm.pmm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data written and read through the host API, as the host's own pages would.
 */
public final class HostData {

    private HostData() {
    }

    /**
     * namesAndValues alternates field name and value, e.g. "number", "G-P", "name", "pen".
     */
    public static DynamicObject object(String entityName, Object... namesAndValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entityName), namesAndValues);
    }

    /**
     * Adds the new row to the parent's entry collection, so it is stored when the parent is saved.
     */
    public static DynamicObject row(DynamicObject parent, String entryName, Object... namesAndValues) {
        return fill(parent.getDynamicObjectCollection(entryName).addNew(), namesAndValues);
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        // Returns the same object, so a caller can save it and keep using it in one expression.
        return object;
    }

    public static DynamicObject saved(String entityName, Object... namesAndValues) {
        return save(object(entityName, namesAndValues));
    }

    /** The stored state of a saved object. */
    public static DynamicObject load(String entityName, DynamicObject object) {
        // Selects only the id field and takes the first match.
        return BusinessDataServiceHelper.load(entityName, "id", new QFilter("id", "=", object.get("id")).toArray())[0];
    }

    /** One field of the query rows of the objects whose filter field has the value. */
    public static List<String> column(String entityName, String field, String filterField, Object value) {
        return QueryServiceHelper.query(entityName, field, new QFilter(filterField, "=", value).toArray()).stream()
            .map(row -> row.getString(field)).collect(Collectors.toList());
    }

    public static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    public static Date days(int fromToday) {
        // Offsets the current instant by whole days of 86,400,000 ms; the long literal keeps the
        // product in long, so days(-3) is now minus 259,200,000 ms.
        return new Date(System.currentTimeMillis() + fromToday * 86_400_000L);
    }

    private static DynamicObject fill(DynamicObject object, Object... namesAndValues) {
        // Reads pairs. An odd-length array throws ArrayIndexOutOfBoundsException on the last name,
        // and a non-String name throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }
}
