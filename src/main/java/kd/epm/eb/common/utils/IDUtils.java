/*
 * Treats both null and 0 as an unset id; isNotNull is its exact negation.
 */
package kd.epm.eb.common.utils;

public class IDUtils {
    /** null 或 0 都不是有效的 id */
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }
}
