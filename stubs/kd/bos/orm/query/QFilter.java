/*
 * Stand-in for the platform's query filter (the platform is the host and can't be had):
 * one condition on a property, its value a SQL parameter.
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The condition on alias t0 of the type's table, its values added to params. */
    public String toSql(DynamicObjectType type, List<Object> params) {
        String column = "t0." + type.getColumn(property);
        if (!"in".equalsIgnoreCase(cp)) {
            params.add(value);
            return column + " " + cp + " ?";
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
        if (values.isEmpty()) {
            return "1 = 0";
        }
        params.addAll(values);
        return column + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
}
