/*
 * Loads a dimension's custom properties and their values through the platform's cached entity
 * loader, and reads members' property value rows directly from t_eb_memberpropertyvalue. Both
 * value lookups build their filters with QFBuilder and go through loadValues, which may append one
 * filter supplied by the caller.
 */
package kd.epm.eb.common.entity.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 维度的自定义属性、属性值及成员的属性值
 */
public class CustomPropertyUtils {
    /** 维度的自定义属性：id -> 属性 */
    public static Map<Object, DynamicObject> getCustomProperty(Long modelId, Long dimensionId) {
        // Narrows by model and dimension; the returned map is keyed by each property's id.
        return BusinessDataServiceHelper.loadFromCache("eb_customproperty", "id,number,name",
                new QFBuilder().add("model", "=", modelId).add("dimension", "=", dimensionId).toArray());
    }

    /** 属性下编码在 numbers 中的属性值：id -> 属性值（含 property.number） */
    public static Map<Object, DynamicObject> getCustomPropertyValue(Collection<Long> propertyIds, Collection<String> numbers, QFilter filter) {
        // Both conditions apply together, so a value must belong to one of the given properties
        // and carry one of the given numbers.
        return loadValues(new QFBuilder().add("property", "in", propertyIds).add("number", "in", numbers).toArray(), filter);
    }

    public static Map<Object, DynamicObject> getCustomPropertyValue(Collection<Long> valueIds, QFilter filter) {
        return loadValues(new QFBuilder().add("id", "in", valueIds).toArray(), filter);
    }

    private static Map<Object, DynamicObject> loadValues(QFilter[] filters, QFilter filter) {
        // A null filter leaves the array as it is; otherwise ArrayUtils.add returns a new array
        // with the filter placed last.
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", "id,number,name,property.number",
                filter == null ? filters : ArrayUtils.add(filters, filter));
    }

    /** 成员的属性值行：fid（成员id）、fentryid、fpropertyvalueid */
    public static List<Map<String, Object>> queryAllPropertyValue(List<Object> memberIds) {
        // One placeholder per member id, and the whole list is passed as the parameter array.
        try (DataSet ds = DB.queryDataSet("queryAllPropertyValue", BgBaseConstant.epm, "select fid,fentryid,fpropertyvalueid from t_eb_memberpropertyvalue where fid in ("
                + SqlBatchUtils.getBatchParamsSql(memberIds.size()) + ")", memberIds.toArray())) {
            List<Map<String, Object>> values = new ArrayList<>();
            // A member can own several rows, one per entry, which is why the result is a list and
            // not a map keyed by member.
            for (Row row : ds) {
                Map<String, Object> value = new HashMap<>();
                value.put("fid", row.getLong("fid"));
                value.put("fentryid", row.getLong("fentryid"));
                value.put("fpropertyvalueid", row.getLong("fpropertyvalueid"));
                values.add(value);
            }
            return values;
        }
    }
}
