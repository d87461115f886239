/*
 * Clears the platform's cached business data for a single entity name.
 */
package kd.epm.eb.common.utils;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CacheServiceHelper {
    public static void clearEntityCache(String entityName) {
        BusinessDataServiceHelper.removeCache(entityName);
    }
}
