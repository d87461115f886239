/*
 * Member source codes; PRESET carries the stored code "1".
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员来源
 */
public enum MemberSourceEnum {
    PRESET("1");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
