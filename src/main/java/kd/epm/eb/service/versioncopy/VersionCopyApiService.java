package kd.epm.eb.service.versioncopy;

import kd.bos.entity.api.ApiResult;

/**
 * description: Api版本复制外部调用统一接口
 *
 */
public interface VersionCopyApiService {

    /**
     * description: 版本复制执行动作
     * @param versionCopyExecuteRequestEntry
     * @return
     */
    ApiResult copyExecute(VersionCopyExecuteRequestEntry versionCopyExecuteRequestEntry);

    /**
     * description: 获取版本执行的实时进度
     * @param modelNumber;
     * @param copyTaskId;
     * @return
     */
    ApiResult getVersionExecuteProgress(String modelNumber,String copyTaskId);
}
