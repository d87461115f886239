/*
 * Reads member permissions and member managers directly from the epm database, running one query
 * per call.
 */
package kd.epm.eb.common.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员权限
 */
public class DimMembPermHelper {
    /**
     * 用户在维度下有该权限的成员编码；用户在该维度没有任何成员权限记录时返回 null，表示不受限制。
     * 写权限包含读权限。
     */
    public static Set<String> getPermMembNumbers(Long userId, String dimNumber, Long modelId, Long busModelId, DimMembPermType permType, boolean useCache) {
        // numbers becomes a set on the first row of any type. A user who has rows but none high
        // enough therefore gets an empty set, not null: asking for WRITE with only READ rows gives
        // 1 >= 2, which is false, so the set stays empty.
        Set<String> numbers = null;
        try (DataSet ds = DB.queryDataSet("getPermMembNumbers", BgBaseConstant.epm,
                "select fmembnumber,fpermtype from t_eb_dimmembperm where fuserid = ? and fmodelid = ? and fdimnumber = ?", userId, modelId, dimNumber)) {
            for (Row row : ds) {
                if (numbers == null) {
                    numbers = new HashSet<>();
                }
                if (row.getLong("fpermtype") >= permType.getIndex()) {
                    numbers.add(row.getString("fmembnumber"));
                }
            }
        }
        return numbers;
    }

    /** 成员没有指定管理员时人人可管理，否则只有其管理员可以 */
    public static boolean hasManagerPerm(Long memberId, Long dimensionId, Long userId, Long modelId) {
        // Becomes true once any manager row is seen. With no rows the method returns true; with
        // rows but no matching user it returns false.
        boolean hasManager = false;
        try (DataSet ds = DB.queryDataSet("hasManagerPerm", BgBaseConstant.epm,
                "select fuserid from t_eb_membermanager where fmodelid = ? and fdimensionid = ? and fmemberid = ?", modelId, dimensionId, memberId)) {
            for (Row row : ds) {
                if (userId.equals(row.getLong("fuserid"))) {
                    return true;
                }
                hasManager = true;
            }
        }
        return !hasManager;
    }
}
