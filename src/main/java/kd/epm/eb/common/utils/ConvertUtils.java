/*
 * Converts a value to BigDecimal; null becomes the text "null", which fails parsing with
 * NumberFormatException.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

public class ConvertUtils {
    /** 数值或数值文本转为 BigDecimal，其他值抛出异常 */
    public static BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }
}
