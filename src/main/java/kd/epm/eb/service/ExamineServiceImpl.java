/*
 * Forwards report checks and examine checks to the ExamineCheckServiceHelper singleton, returning
 * null without calling it when the model id is null or 0, or when the id set is null or empty.
 */
package kd.epm.eb.service;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.business.examine.check.ExamineCheckServiceHelper;
import kd.epm.eb.common.enums.TriggerEventEnum;

public class ExamineServiceImpl implements ExamineService {

    @Override
    public Object check(IFormView view, Long modelId, Long executorId, Set<Long> reportIds, TriggerEventEnum triggerEvent) {
        if(modelId == null || modelId == 0 || reportIds == null || reportIds.isEmpty()) {
            return null;
        }

        // The report check passes null for its last two arguments.
        return ExamineCheckServiceHelper.getInstance().checkReport(view, modelId, executorId, reportIds, triggerEvent, null, null);
    }

    @Override
    public Object checkByExamine(Long modelId, Long executorId, Set<Long> examineIds, TriggerEventEnum triggerEvent) {
        if(modelId == null || modelId == 0 || examineIds == null || examineIds.isEmpty()) {
            return null;
        }

        return ExamineCheckServiceHelper.getInstance().checkByExamine(modelId, executorId, examineIds, triggerEvent);
    }
}
