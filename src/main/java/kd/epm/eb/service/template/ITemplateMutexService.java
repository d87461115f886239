/*
 * Declares locking, unlocking and lock information lookup for a report template, identified by its
 * number within a model.
 */
package kd.epm.eb.service.template;

import java.util.Map;

/**
 * description: 报表模板独占锁接口
 */
public interface ITemplateMutexService {
    boolean lock(String templatenumber, Long modelId);

    boolean unlock(String templatenumber, Long modelId);

    Map<String, String> getLockInfo(String templatenumber, Long modelId);
}
