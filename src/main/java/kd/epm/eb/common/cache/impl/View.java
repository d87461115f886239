/*
 * Tells whether a view is a system view from its source value "1"; a null view gives false.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

public class View {
    /** 来源为 1 的是维度的基础视图（系统视图） */
    public static boolean checkHasSysView(DynamicObject view) {
        return view != null && "1".equals(view.getString("source"));
    }
}
