/*
 * Holds the epm database route that each DB call in this code passes.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {
    /** 预算应用的数据库路由 */
    public static final DBRoute epm = new DBRoute("epm");
}
