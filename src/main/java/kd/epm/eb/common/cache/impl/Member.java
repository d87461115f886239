/*
 * Immutable pair of a member id and a flag telling whether the member is a leaf.
 */
package kd.epm.eb.common.cache.impl;

public class Member {
    private final Long id;
    private final boolean leaf;

    public Member(Long id, boolean leaf) {
        this.id = id;
        this.leaf = leaf;
    }

    public Long getId() {
        return id;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
