/*
 * Read access to a model's dimensions and their members, looked up by dimension id or number and
 * by member number, for the whole model or for one dataset.
 */
package kd.epm.eb.common.cache;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 体系的维度及维度成员
 */
public interface IModelCacheHelper {
    Dimension getDimension(Long dimensionId);

    Dimension getDimension(String dimNumber);

    Member getMember(String dimNumber, String memberNumber);

    /** 维度编码 -> 维度 */
    Map<String, Dimension> getDimensionMap();

    /** 数据集的维度：t_eb_datasetdim 的维度加上度量维度 */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    String[] getDimensionNums();

    String[] getDimensionNums(Long datasetId);
}
