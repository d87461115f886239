/*
 * Stand-in for the platform's save service (the platform is the host and can't be had):
 * writes back the loaded properties of each object to its row.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class SaveServiceHelper {
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DynamicObjectType type = obj.getDataEntityType();
            List<String> sets = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            obj.getValues().forEach((property, value) -> {
                if (!"id".equals(property) && property.indexOf('.') < 0) {
                    sets.add(type.getColumn(property) + " = ?");
                    params.add(value);
                }
            });
            params.add(obj.get("id"));
            DB.update(null, "update " + type.getTableName() + " set " + String.join(",", sets) + " where fid = ?", params.toArray());
        }
    }
}
