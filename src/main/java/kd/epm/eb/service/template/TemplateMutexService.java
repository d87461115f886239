package kd.epm.eb.service.template;

import java.util.Map;

import kd.epm.eb.spread.template.TemplateMutexServiceHelper;

/**
 * description: 报表模板独占锁接口实现类
 */
public class TemplateMutexService implements ITemplateMutexService{

    /**
     * description:  模板独占锁加锁
     * @param templatenumber
     * @param modelId
     * @return boolean
     */
    @Override
    public boolean lock(String templatenumber, Long modelId) {
        // Each method hands its arguments to TemplateMutexServiceHelper unchanged and returns its
        // result as is, so locking, unlocking and null handling follow the helper exactly.
        return TemplateMutexServiceHelper.lock(templatenumber,modelId);
    }

    /**
     * description:  模板独占锁解锁
     * @param templatenumber
     * @param modelId
     * @return boolean
     */
    @Override
    public boolean unlock(String templatenumber, Long modelId) {
        return TemplateMutexServiceHelper.unlock(templatenumber,modelId);
    }

    /**
     * description:  模板独占锁获取锁数据
     * @param templatenumber
     * @param modelId
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    @Override
    public Map<String,String> getLockInfo(String templatenumber, Long modelId) {
        return TemplateMutexServiceHelper.getLockInfo(templatenumber,modelId);
    }
}
