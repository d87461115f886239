/*
 * Checks a text against the length declared for that field on the entity type; a length of 0 or
 * less means no limit.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetaUtils {
    /** 文本不超过实体字段定义的长度，非文本字段不限 */
    public static boolean verifyMetaLength(DynamicObjectType dt, String metaName, String metaValue) {
        int length = dt.getTextLength(metaName);
        return length <= 0 || metaValue.length() <= length;
    }
}
