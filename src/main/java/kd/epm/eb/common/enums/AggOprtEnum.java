/*
 * Maps each aggregation operator to its sign. Lookup goes by constant name, so "ADD" finds ADD
 * while "+" returns null.
 */
package kd.epm.eb.common.enums;

/**
 * 成员向上汇总的运算符
 */
public enum AggOprtEnum {
    ADD("+"), SUBSTRACT("-"), SKIP("~");

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public static AggOprtEnum getAggOprtEnumByName(String name) {
        for (AggOprtEnum oprt : values()) {
            if (oprt.name().equals(name)) {
                return oprt;
            }
        }
        return null;
    }
}
