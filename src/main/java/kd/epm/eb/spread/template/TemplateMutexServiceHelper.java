/*
 * Keeps one database row per locked report template, and the row's key lets only one user hold it.
 * lock resolves the template number within the model to an id before it inserts a row for the
 * current user. unlock deletes only the caller's row, and getLockInfo reads the holder back
 * through a join on the template table. No lock state is held in memory.
 */
package kd.epm.eb.spread.template;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.UserUtils;

/**
 * description: 报表模板独占锁，每个被锁定的模板在 t_eb_templatelock 中有一行，主键保证同一时刻只有一个用户持有
 */
public class TemplateMutexServiceHelper {

    /**
     * 当前用户持有锁（包括此前已持有）时返回 true；其他用户持有或体系下没有该模板时返回 false
     */
    public static boolean lock(String templatenumber, Long modelId) {
        Long templateId = null;
        try (DataSet ds = DB.queryDataSet("queryTemplate", BgBaseConstant.epm,
                "select fid from t_eb_template where fmodelid = ? and fnumber = ?", modelId, templatenumber)) {
            if (ds.hasNext()) {
                templateId = ds.next().getLong("fid");
            }
        }
        if (templateId == null) {
            return false;
        }
        // Any RuntimeException from the insert counts as a held lock. The holder id is then
        // compared as text, so a repeat lock by the holder returns true and any other holder gives
        // false.
        try {
            DB.update(BgBaseConstant.epm, "insert into t_eb_templatelock(ftemplateid,fuserid,fusername,flocktime) values (?,?,?,?)",
                    templateId, UserUtils.getUserId(), UserUtils.getUserName(), new Date());
            return true;
        } catch (RuntimeException ex) {
            // 主键冲突：模板已被锁定
            return String.valueOf(UserUtils.getUserId()).equals(getLockInfo(templatenumber, modelId).get("userId"));
        }
    }

    /**
     * 释放当前用户持有的锁，返回是否释放
     */
    public static boolean unlock(String templatenumber, Long modelId) {
        // Filtering by the current user means a call by anyone but the holder deletes nothing and
        // returns false, and an unknown template number does the same.
        return DB.update(BgBaseConstant.epm, "delete from t_eb_templatelock where fuserid = ? and ftemplateid in "
                + "(select fid from t_eb_template where fmodelid = ? and fnumber = ?)", UserUtils.getUserId(), modelId, templatenumber) > 0;
    }

    /**
     * 持有人的 userId、userName 及 lockTime，模板未锁定时为空
     */
    public static Map<String, String> getLockInfo(String templatenumber, Long modelId) {
        Map<String, String> info = new HashMap<>(4);
        try (DataSet ds = DB.queryDataSet("queryTemplateLock", BgBaseConstant.epm, "select l.fuserid,l.fusername,l.flocktime from t_eb_templatelock l "
                + "join t_eb_template t on t.fid = l.ftemplateid where t.fmodelid = ? and t.fnumber = ?", modelId, templatenumber)) {
            // If several rows joined, each later row would overwrite the earlier values.
            for (Row row : ds) {
                info.put("userId", row.getString("fuserid"));
                info.put("userName", row.getString("fusername"));
                info.put("lockTime", row.getString("flocktime"));
            }
        }
        return info;
    }
}
