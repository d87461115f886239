/*
 * SQL helpers for checking that a table exists, building IN placeholders and running fixed-size
 * batches.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

public class SqlBatchUtils {
    public static boolean hasTable(String tableName) {
        try (DataSet ds = DB.queryDataSet("hasTable", BgBaseConstant.epm,
                "select table_name from information_schema.tables where lower(table_name) = ?", tableName.toLowerCase())) {
            return ds.hasNext();
        }
    }

    /** size 个以逗号分隔的参数占位符 */
    public static String getBatchParamsSql(int size) {
        // For example, getBatchParamsSql(3) gives "?,?,?".
        return String.join(",", Collections.nCopies(size, "?"));
    }

    /** sql 含 batchSize 个占位符，参数按 batchSize 分批执行，最后一批不足的以 null 补齐 */
    public static void executeBatch(String sql, List<Object> params, int batchSize) {
        DB.executeBatch(BgBaseConstant.epm, sql, Lists.partition(params, batchSize).stream()
                .map(part -> part.toArray(new Object[batchSize])).collect(Collectors.toList()));
    }
}
