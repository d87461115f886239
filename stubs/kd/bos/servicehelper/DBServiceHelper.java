/*
 * Stand-in for the platform's id service (the platform is the host and can't be had):
 * ids taken from a counter that starts at the clock, so they stay unique across runs.
 */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genGlobalLongId() {
        return SEQ.incrementAndGet();
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genGlobalLongId());
        }
        return ids;
    }
}
