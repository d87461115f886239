/*
 * Finds a dataset's business model with two cached loads that read only the fields named; a
 * missing dataset gives null and skips the second load.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DatasetServiceHelper {
    /** 数据集所属的业务模型 */
    public static DynamicObject getBusModelObjByDataset(Long datasetId) {
        DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset", "id,busmodel");
        return dataset == null ? null : BusinessDataServiceHelper.loadSingleFromCache(dataset.get("busmodel"), "eb_businessmodel", "id,number,name");
    }
}
