/*
 * Runs a member update through MemberUpdateImpl and logs the collected step timings in every case,
 * even when the update throws.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Map;

import kd.epm.eb.common.utils.LogStats;

/**
 * 维度成员开放接口
 */
public class MemberServiceImpl {
    public Map<String, Object> update(Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-member-update:");
        try {
            return MemberUpdateImpl.get(stats).update(params);
        } finally {
            AbstractImpl.log.info(stats.toString());
        }
    }
}
