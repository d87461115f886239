/*
 * Service contract for running report audits, either on given reports for one trigger event or by
 * given audit ids.
 */
package kd.epm.eb.service;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.common.enums.TriggerEventEnum;

/**
 * 报表审核校验服务
 */
public interface ExamineService {
    Object check(IFormView view, Long modelId, Long executorId, Set<Long> reportIds, TriggerEventEnum triggerEvent);

    Object checkByExamine(Long modelId, Long executorId, Set<Long> examineIds, TriggerEventEnum triggerEvent);
}
