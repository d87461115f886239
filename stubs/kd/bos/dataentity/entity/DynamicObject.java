/*
 * Stand-in for the platform's data object (the platform is the host and can't be had):
 * the loaded properties of one entity row; a reference holds the id, "ref.prop" the referenced value.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public long getLong(String property) {
        Object v = get(property);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public String getString(String property) {
        Object v = get(property);
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(String property) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(type.getRefEntity(property)));
        ref.set("id", get(property));
        values.forEach((k, v) -> {
            if (k.startsWith(property + ".")) {
                ref.set(k.substring(property.length() + 1), v);
            }
        });
        return ref;
    }
}
