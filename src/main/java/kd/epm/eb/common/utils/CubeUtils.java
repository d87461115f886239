/*
 * Raises a dimension's version counter by one; the model id must also match, or no row changes.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

public class CubeUtils {
    /** 维度成员变化后升级维度版本 */
    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        DB.update(BgBaseConstant.epm, "update t_eb_dimension set fversion = fversion + 1 where fid = ? and fmodelid = ?", dimensionId, modelId);
    }
}
