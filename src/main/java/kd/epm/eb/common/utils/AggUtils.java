/*
 * Decides whether a dimension's members roll up: true for custom dimensions and for Entity and
 * Account, false for the other preset dimensions and for null.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class AggUtils {
    /** 组织、科目和自定义维度的成员向上汇总 */
    public static boolean hasUpAgg(Dimension dimension) {
        return dimension != null && (!dimension.isPreset()
                || SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()));
    }
}
