/*
 * Turns an exception's stack trace into one string through Apache Commons Lang.
 */
package kd.epm.eb.common.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CommonServiceHelper {
    public static String getStackTraceStr(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
