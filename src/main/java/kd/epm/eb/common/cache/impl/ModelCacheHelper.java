/*
 * Loads all of a model's dimensions in fdseq order inside the constructor, then loads each
 * dimension's members from the table of its member entity. After construction every lookup reads
 * memory, except getDimensionMap(Long) and getDimensionNums(Long), which query the dataset's
 * dimensions on each call.
 */
package kd.epm.eb.common.cache.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 从数据库加载一个体系的全部维度及其成员
 */
public class ModelCacheHelper implements IModelCacheHelper {
    /**
     * Keyed by dimension number; insertion follows fdseq, and getDimensionNums returns the numbers
     * in that order.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();

    public ModelCacheHelper(Long modelId) {
        try (DataSet ds = DB.queryDataSet("loadDimensions", BgBaseConstant.epm,
                "select fid,fnumber,fmembermodel from t_eb_dimension where fmodelid = ? order by fdseq", modelId)) {
            for (Row row : ds) {
                Dimension dimension = new Dimension(row.getLong("fid"), row.getString("fnumber"));
                // The member table differs from one dimension to another, so its name is read from
                // the entity metadata named in fmembermodel.
                String table = EntityMetadataCache.getDataEntityType(row.getString("fmembermodel")).getTableName();
                try (DataSet members = DB.queryDataSet("loadMembers", BgBaseConstant.epm,
                        "select fid,fnumber,fisleaf from " + table + " where fmodelid = ? and fdimensionid = ?", modelId, dimension.getId())) {
                    for (Row member : members) {
                        // Only a Boolean TRUE marks a leaf; null or any other value gives false.
                        dimension.addMember(member.getString("fnumber"), new Member(member.getLong("fid"), Boolean.TRUE.equals(member.get("fisleaf"))));
                    }
                }
                dimensions.put(dimension.getNumber(), dimension);
            }
        }
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        // Scans every dimension in turn and returns null when no id matches.
        return dimensions.values().stream().filter(d -> d.getId().equals(dimensionId)).findFirst().orElse(null);
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        return dimensions.get(dimNumber);
    }

    @Override
    public Member getMember(String dimNumber, String memberNumber) {
        Dimension dimension = dimensions.get(dimNumber);
        return dimension == null ? null : dimension.getMember(memberNumber);
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        // Returns the held map itself, so any change a caller makes alters this cache.
        return dimensions;
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> result = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("loadDatasetDims", BgBaseConstant.epm, "select fdatasetdim from t_eb_datasetdim where fid = ?", datasetId)) {
            for (Row row : ds) {
                // Ids that have no loaded dimension are skipped.
                Dimension dimension = getDimension(row.getLong("fdatasetdim"));
                if (dimension != null) {
                    result.put(dimension.getNumber(), dimension);
                }
            }
        }
        Dimension metric = dimensions.get(SysDimensionEnum.Metric.getNumber());
        if (metric != null) {
            // Metric is added last, unless the dataset rows already listed it; in that case
            // LinkedHashMap keeps it at its earlier position.
            result.put(metric.getNumber(), metric);
        }
        return result;
    }

    @Override
    public String[] getDimensionNums() {
        return dimensions.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionMap(datasetId).keySet().toArray(new String[0]);
    }
}
