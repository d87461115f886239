/*
 * Reads a business model's datasets and per-dimension edit views from the epm database;
 * queryDataSetIds is called on the shared instance, while getEditViewIds is static.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

public class BusinessModelServiceHelper {
    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 业务模型关联的数据集 */
    public List<Long> queryDataSetIds(Long busModelId) {
        List<Long> ids = new ArrayList<>();
        // Ids come back in query order, and an unknown business model gives an empty list.
        try (DataSet ds = DB.queryDataSet("queryDataSetIds", BgBaseConstant.epm, "select fid from t_eb_dataset where fbusmodelid = ?", busModelId)) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    /** 业务模型各维度的编辑视图：维度编码 -> 视图id */
    public static Map<String, Long> getEditViewIds(Long busModelId) {
        Map<String, Long> viewIds = new HashMap<>();
        // The join turns each view row's dimension id into its dimension number; if two rows name
        // the same dimension, the later row wins.
        try (DataSet ds = DB.queryDataSet("getEditViewIds", BgBaseConstant.epm, "select d.fnumber,v.fviewid from t_eb_busmodelview v "
                + "join t_eb_dimension d on d.fid = v.fdimensionid where v.fid = ?", busModelId)) {
            for (Row row : ds) {
                viewIds.put(row.getString("fnumber"), row.getLong("fviewid"));
            }
        }
        return viewIds;
    }
}
