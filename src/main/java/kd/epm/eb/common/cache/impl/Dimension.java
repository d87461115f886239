/*
 * Holds one dimension's id and number, with its members keyed by member number; members can be
 * added only from within this package.
 */
package kd.epm.eb.common.cache.impl;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class Dimension {
    private final Long id;
    private final String number;
    private final Map<String, Member> members = new HashMap<>();

    public Dimension(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** 预置维度的编码是 SysDimensionEnum 的编码 */
    public boolean isPreset() {
        // The match is case-sensitive, so only exact enum names such as "Entity" count as preset.
        return SysDimensionEnum.getEnumByNumber(number) != null;
    }

    public Member getMember(String memberNumber) {
        return members.get(memberNumber);
    }

    void addMember(String memberNumber, Member member) {
        // A repeated member number replaces the member stored earlier.
        members.put(memberNumber, member);
    }
}
