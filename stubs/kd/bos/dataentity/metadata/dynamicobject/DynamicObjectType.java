/*
 * Stand-in for the platform's entity type (the platform is the host and can't be had):
 * property p is column f<p>, a reference p is column f<p>id, id is fid.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

public class DynamicObjectType {
    private final String tableName;
    private final Map<String, Integer> columns;
    private final Map<String, String> refs;

    public DynamicObjectType(String tableName, Map<String, Integer> columns, Map<String, String> refs) {
        this.tableName = tableName;
        this.columns = columns;
        this.refs = refs;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumn(String property) {
        String column = "id".equals(property) ? "fid" : "f" + property.toLowerCase();
        return columns.containsKey(column) ? column : column + "id";
    }

    /** The entity that a reference property points at, as entities.properties names it. */
    public String getRefEntity(String property) {
        return refs.get(property);
    }

    /** The maximum length of a text property, 0 for other properties. */
    public int getTextLength(String property) {
        return columns.getOrDefault(getColumn(property), 0);
    }
}
