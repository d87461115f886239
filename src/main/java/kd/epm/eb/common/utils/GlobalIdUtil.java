/*
 * Asks the platform for a new globally unique long id.
 */
package kd.epm.eb.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

public class GlobalIdUtil {
    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}
