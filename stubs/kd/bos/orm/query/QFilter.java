/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;

/**
 * A condition on a field path of the root object: "=", "!=" or "in" (a collection or an array),
 * with further conditions joined by and. Numbers compare by value, a reference by its id, and an
 * unset value compared with a number as 0.
 */
public class QFilter {

    private final String property;

    private final String compare;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean matches(DynamicObject object) {
        Object actual = Store.valueAt(object, property);
        boolean matches;
        switch (compare) {
            case "=":
                matches = same(actual, value);
                break;
            case "!=":
                matches = !same(actual, value);
                break;
            case "in":
                Collection<?> values =
                    value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                matches = values.stream().anyMatch(v -> same(actual, v));
                break;
            default:
                throw new IllegalArgumentException("compare not supported: " + compare);
        }
        return matches && ands.stream().allMatch(filter -> filter.matches(object));
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof Number) {
            return new BigDecimal(String.valueOf(actual == null ? 0 : actual))
                .compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return Objects.equals(actual, expected);
    }
}
