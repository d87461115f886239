/*
 * Adds to Commons Lang StringUtils a toString-and-trim that keeps null as null.
 */
package kd.epm.eb.common.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    public static String toTrimString(Object value) {
        return value == null ? null : value.toString().trim();
    }
}
