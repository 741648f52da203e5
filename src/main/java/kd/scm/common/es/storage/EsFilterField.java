package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition of the goods search: a field compared with values. It reads as this condition and
 * every and-filter together, the whole ORed with each or-filter, so (a AND b) OR c is a with and b
 * and or c.
 */
public class EsFilterField {

    private final String field;

    private final String compare;

    private final Object[] values;

    private final List<EsFilterField> andFilters = new ArrayList<>();

    private final List<EsFilterField> orFilters = new ArrayList<>();

    public EsFilterField(String field, String compare, Object[] values) {
        this.field = field;
        this.compare = compare;
        this.values = values;
    }

    public EsFilterField and(EsFilterField filter) {
        andFilters.add(filter);
        return this;
    }

    public EsFilterField or(EsFilterField filter) {
        orFilters.add(filter);
        return this;
    }

    public String getField() {
        return field;
    }

    public String getCompare() {
        return compare;
    }

    public Object[] getValues() {
        return values;
    }

    public List<EsFilterField> getAndFilters() {
        return andFilters;
    }

    public List<EsFilterField> getOrFilters() {
        return orFilters;
    }
}
