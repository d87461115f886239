/*
 * Stand-in for the platform's data loading (the platform is the host and can't be had):
 * a small ORM that reads only the properties asked for; the *FromCache loads keep their results
 * per entity until removeCache clears them, and hand out a new map of the cached objects.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, Map<Object, DynamicObject>>> CACHE = new ConcurrentHashMap<>();

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        String[] props = selectProperties.split(",");
        StringBuilder from = new StringBuilder(type.getTableName()).append(" t0");
        Map<String, String> joins = new HashMap<>();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < props.length; i++) {
            props[i] = props[i].trim();
            int dot = props[i].indexOf('.');
            String column;
            if (dot < 0 || "id".equals(props[i].substring(dot + 1))) {
                column = "t0." + type.getColumn(dot < 0 ? props[i] : props[i].substring(0, dot));
            } else {
                String ref = props[i].substring(0, dot);
                DynamicObjectType refType = EntityMetadataCache.getDataEntityType(type.getRefEntity(ref));
                String alias = joins.computeIfAbsent(ref, r -> {
                    String a = "t" + (joins.size() + 1);
                    from.append(" left join ").append(refType.getTableName()).append(' ').append(a)
                            .append(" on ").append(a).append(".fid = t0.").append(type.getColumn(r));
                    return a;
                });
                column = alias + "." + refType.getColumn(props[i].substring(dot + 1));
            }
            columns.add(column + " c" + i);
        }
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            where.add(filter.toSql(type, params));
        }
        String sql = "select " + String.join(",", columns) + " from " + from
                + (where.isEmpty() ? "" : " where " + String.join(" and ", where));
        List<DynamicObject> result = new ArrayList<>();
        for (Row row : DB.queryDataSet(entityName, null, sql, params.toArray())) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < props.length; i++) {
                obj.set(props[i], row.get("c" + i));
            }
            result.add(obj);
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return new LinkedHashMap<>(CACHE.computeIfAbsent(entityName, e -> new ConcurrentHashMap<>())
                .computeIfAbsent(selectProperties + Arrays.toString(filters), k -> {
                    Map<Object, DynamicObject> objs = new LinkedHashMap<>();
                    for (DynamicObject obj : load(entityName, selectProperties, filters)) {
                        objs.put(obj.get("id"), obj);
                    }
                    return objs;
                }));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters).values().stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(entityName, selectProperties, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static void removeCache(String entityName) {
        CACHE.remove(entityName);
    }
}
