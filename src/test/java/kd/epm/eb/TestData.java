/*
 * Static helpers for the service tests: inserts with generated ids, row reads, and service calls
 * by name. The database URL is set in a static block. Because the in-memory H2 database is kept
 * open, rows written by one test stay visible to later tests in the same JVM.
 */
package kd.epm.eb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.Launcher;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Rows for the tests, written into an in-memory database, and calls as the host makes them.
 */
public abstract class TestData {
    static {
        System.setProperty("db.url", "jdbc:h2:mem:epm;DB_CLOSE_DELAY=-1");
    }

    protected static long id() {
        return DBServiceHelper.genGlobalLongId();
    }

    /**
     * Returns the number of rows affected.
     */
    protected static int sql(String sql, Object... params) {
        return DB.update(BgBaseConstant.epm, sql, params);
    }

    protected static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        // Try-with-resources closes the DataSet after every row has been copied into the list,
        // even when reading fails.
        try (DataSet ds = DB.queryDataSet("test", BgBaseConstant.epm, sql, params)) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    protected static Object call(String service, String method, Object... args) throws Exception {
        // Arguments go through a fastjson round trip with WriteMapNullValue, so null map values
        // survive, and the service receives the parsed JSON array.
        return Launcher.call(service, method, JSON.parseArray(JSON.toJSONString(args, SerializerFeature.WriteMapNullValue)));
    }

    protected static long model(String number, String reportType) {
        long id = id();
        // The number doubles as the display number and as the name.
        sql("insert into t_eb_model(fid,fnumber,fshownumber,fname,freporttype) values (?,?,?,?,?)", id, number, number, number, reportType);
        return id;
    }

    protected static long dimension(long modelId, String number, String memberModel, int seq) {
        long id = id();
        sql("insert into t_eb_dimension(fid,fmodelid,fnumber,fname,fdseq,fmembermodel) values (?,?,?,?,?,?)", id, modelId, number, number, seq, memberModel);
        return id;
    }

    protected static long member(String table, long modelId, long dimensionId, String number, boolean leaf, String source) {
        long id = id();
        // The name equals the number, and the aggregation operator is '+'.
        sql("insert into " + table + "(fid,fmodelid,fdimensionid,fnumber,fname,fisleaf,fmembersource,faggoprt) values (?,?,?,?,?,?,?,'+')",
                id, modelId, dimensionId, number, number, leaf, source);
        return id;
    }
}
