/*
 * Preset dimensions whose numbers are the constant names. Lookup can be exact or case-insensitive,
 * and a custom dimension's number gives null.
 */
package kd.epm.eb.common.enums;

/**
 * 预置维度，编码即 t_eb_dimmemberrelation 中的列名去掉前缀 f
 */
public enum SysDimensionEnum {
    Entity, Account, Year, Period, BudgetPeriod, Version, Currency, DataType, ChangeType, AuditTrail, Metric, InternalCompany, Scenario, Process;

    public String getNumber() {
        return name();
    }

    /** 维度成员表，自定义维度共用 t_eb_structofdefined */
    public String getMemberTreetable() {
        // BudgetPeriod gives "t_eb_structofbudgetperiod".
        return "t_eb_structof" + name().toLowerCase();
    }

    /** 自定义维度的编码返回 null */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dim : values()) {
            // Exact match: "entity" returns null here, while getEnumByNumberIgnoreCase returns
            // Entity for it.
            if (dim.getNumber().equals(number)) {
                return dim;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        for (SysDimensionEnum dim : values()) {
            if (dim.getNumber().equalsIgnoreCase(number)) {
                return dim;
            }
        }
        return null;
    }
}
