/*
 * Permission levels ordered by index, so a check of index >= 1 accepts both READ and WRITE.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 维度成员权限类型，写权限包含读权限
 */
public enum DimMembPermType {
    READ(1), WRITE(2);

    private final int index;

    DimMembPermType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
