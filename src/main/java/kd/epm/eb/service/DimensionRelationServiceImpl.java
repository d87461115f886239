/*
 * Migrates dimension relation schemes that have no rows yet in t_eb_dimensionrelation_e, running
 * as an upgrade step inside its own new transaction. Each scheme whose two dimensions still
 * resolve in the model cache gets two entry rows, one per dimension. A view that is missing on
 * such an entry is filled with the model's fsource '1' view for that dimension. The scheme is then
 * marked with faffectrange '1', and each of its member relation rows is rewritten so the two
 * members sit in fdimension1 and fdimension2. Ids and dimensions gathered in the first pass over
 * the schemes drive every later query and batch write.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * @Description 数据迁移
 */
public class DimensionRelationServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(DimensionRelationServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A new transaction wraps the whole migration; any exception marks it for rollback, so
        // batches already written are undone, and the message and CRLF-joined stack frames are
        // returned in the result.
        try (TXHandle tx = TX.requiresNew("DimensionRelationServiceImpl")) {
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : ex.getStackTrace()) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    private void excute() {
        // Only schemes with no entry rows are read, so a rerun skips schemes that were already
        // migrated.
        String sql = "select fid,fmodelid,fdimension1,fdimensionview1,fdimension2,fdimensionview2 from t_eb_dimensionrelation where fid not in (select fid from t_eb_dimensionrelation_e)";
        DataSet ds = DB.queryDataSet("DimensionRelationServiceImpl", BgBaseConstant.epm, sql);
        // paramList holds entry rows as {scheme fid, entry id, seq 1 or 2, dimension id, view id};
        // upList holds {member1, member2, member relation fid}; schemeParamList and schemeList
        // hold kept scheme ids in batch and string form.
        List<Object[]> paramList = new ArrayList<>(10);
        List<Object[]> upList = new ArrayList<>(10);
        List<Object[]> schemeParamList = new ArrayList<>(10);
        List<String> schemeList = new ArrayList<>(10);
        // modelSet collects models that need a base-view lookup; dimModelMap maps a dimension id
        // to a "model_dimension" key in the same format as viewMap; schemeDimMap keeps the
        // resolved dimension pair of each kept scheme.
        Set<String> modelSet = new HashSet<>(16);
        Map<Long, String> dimModelMap = new HashMap<>(16);
        Map<Long, List<Dimension>> schemeDimMap = new HashMap<>(16);
        while (ds != null && ds.hasNext()) {
            // A failure on one scheme is only logged, and the loop moves on to the next row.
            try {
                Row row = ds.next();
                Long fmodelid = row.getLong("fmodelid");
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(fmodelid);

                Long fid = row.getLong("fid");
                Long fdimension1 = row.getLong("fdimension1");
                Long fdimension2 = row.getLong("fdimension2");
                Dimension dimension1 = modelCache.getDimension(fdimension1);
                log.info("scheme=" + fid);
                // A scheme with either dimension missing is skipped whole: no entry rows, no
                // faffectrange update, and its member relations are left alone because its id
                // never reaches schemeList.
                if (dimension1 == null) {
                    log.info("fdimension1 is not exist:" + fdimension1);
                    continue;
                }
                Dimension dimension2 = modelCache.getDimension(fdimension2);
                if (dimension2 == null) {
                    log.info("fdimension2 is not exist:" + fdimension2);
                    continue;
                }
                // For model 100 and dimension 5 the key is "100_5".
                dimModelMap.put(fdimension1, fmodelid + "_" + fdimension1);
                dimModelMap.put(fdimension2, fmodelid + "_" + fdimension2);

                Long fdimensionview1 = row.getLong("fdimensionview1");
                // A null or 0 view on the Entity dimension or a custom dimension flags the model
                // for a base-view lookup; the entry is still added with the empty view and filled
                // in later.
                if ((fdimensionview1 == null || fdimensionview1 == 0) && needView(dimension1)) {
                    modelSet.add(String.valueOf(fmodelid));
                    log.info(fid + " fdimensionview1 is not exist:");
                }
                addEntry(row, 1, paramList, fdimension1, fdimensionview1);

                Long fdimensionview2 = row.getLong("fdimensionview2");
                if ((fdimensionview2 == null || fdimensionview2 == 0) && needView(dimension2)) {
                    modelSet.add(String.valueOf(fmodelid));
                    log.info(fid + " fdimensionview2 is not exist:");
                }
                addEntry(row, 2, paramList, fdimension2, fdimensionview2);

                // A scheme counts as kept only after both of its entries have been added.
                schemeParamList.add(new Object[]{fid});
                schemeList.add(String.valueOf(fid));
                schemeDimMap.put(fid, Arrays.asList(dimension1, dimension2));
            } catch (Exception e) {
                log.info("error dimension relation:" + e.getMessage());
            }
        }
        if (ds != null) {
            ds.close();
        }
        // Nothing is written unless at least one scheme was kept. Base views are looked up only
        // when a kept scheme had a missing view on a dimension that needs one.
        if (schemeList.isEmpty()) {
            // Nothing is written and no further queries run when no scheme was kept.
            return;
        }
        DataSet viewds = modelSet.isEmpty() ? null : DB.queryDataSet("DimensionRelationServiceImpl", BgBaseConstant.epm,
                "select fid,fmodelid,fdimensionid from t_eb_dimensionview " +
                        "where fsource = '1' " +
                        "and fmodelid in ( " + String.join(",", modelSet) + " )");
        Map<String, Long> viewMap = new HashMap<>(16);
        while (viewds != null && viewds.hasNext()) {
            Row next = viewds.next();
            Long fid = next.getLong("fid");
            Long fmodelid = next.getLong("fmodelid");
            Long fdimensionid = next.getLong("fdimensionid");
            // Keyed in the same "model_dimension" form as dimModelMap, so an entry's dimension id
            // leads to its base view.
            viewMap.put(fmodelid + "_" + fdimensionid, fid);
        }
        if (viewds != null) {
            viewds.close();
        }
        for (Object[] objects : paramList) {
            Long view = (Long) objects[4];
            // Index 4 is the view and index 3 the dimension; only a null or 0 view is replaced,
            // and it stays as it was when no base view was found.
            if (view != null && view != 0) {
                continue;
            }
            Long dimension = (Long) objects[3];
            Long baseview = viewMap.get(dimModelMap.get(dimension));
            if (baseview != null) {
                objects[4] = baseview;
            }
        }
        // Only member relations of kept schemes are read, so schemeDimMap always has a pair for
        // each frelationid returned.
        DataSet relationMembersDs = DB.queryDataSet("DimensionRelationServiceImpl", BgBaseConstant.epm,
                "select fid,frelationid,fcustomdimnumber1,fcustomdimnumber2,fcustomdim1,fcustomdim2," +
                        "fentity,faccount,fyear,fperiod,fbudgetperiod,fversion,fcurrency,fdatatype," +
                        "fchangetype,faudittrail,fmetric,finternalcompany,fscenario,fprocess from t_eb_dimmemberrelation " +
                        "where frelationid in ( " + String.join(",", schemeList) + " )");
        while (relationMembersDs != null && relationMembersDs.hasNext()) {
            Row next = relationMembersDs.next();
            Long frelationid = next.getLong("frelationid");
            List<Dimension> dimensionList = schemeDimMap.get(frelationid);
            Dimension dimension1 = dimensionList.get(0);
            Dimension dimension2 = dimensionList.get(1);
            String flied1;
            // A preset dimension reads the column named "f" plus its number; a custom dimension
            // reads fcustomdim1 or fcustomdim2 by its position in the scheme.
            if (dimension1.isPreset()) {
                flied1 = "f" + dimension1.getNumber();
            } else {
                flied1 = "fcustomdim1";
            }
            String flied2;
            if (dimension2.isPreset()) {
                flied2 = "f" + dimension2.getNumber();
            } else {
                flied2 = "fcustomdim2";
            }
            String fcustomdimnumber2 = next.getString("fcustomdimnumber2");
            Long member1;
            Long member2;
            // When the stored second custom number equals dimension1's number, the row holds the
            // pair reversed, so the columns are swapped to keep member1 with dimension1.
            if (dimension1.getNumber().equals(fcustomdimnumber2)) {
                member1 = next.getLong(flied2);
                member2 = next.getLong(flied1);
            } else {
                member1 = next.getLong(flied1);
                member2 = next.getLong(flied2);
            }
            // A row where both members are 0 is left unchanged.
            if (member1 == 0 && member2 == 0) {
                continue;
            }
            upList.add(new Object[]{member1, member2, next.getLong("fid")});
        }
        if (relationMembersDs != null) {
            relationMembersDs.close();
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INSERT INTO t_eb_dimensionrelation_e paramList = ");
        for (Object[] objects : paramList) {
            for (Object object : objects) {
                stringBuilder.append(object).append(",");
            }
            stringBuilder.append(";");
        }
        log.info(stringBuilder.toString());
        String insertSql = "INSERT INTO t_eb_dimensionrelation_e (fid,fentryid,fseq,fdimension,fdimview) values(?,?,?,?,?) ";
        if (!paramList.isEmpty()) {
            int[] ints = DB.executeBatch(BgBaseConstant.epm, insertSql, paramList);
            log.info("insert success:" + Arrays.toString(ints));
        }
        log.info("update t_eb_dimensionrelation upList = " + schemeList);
        String upSchemeSql = "update t_eb_dimensionrelation set faffectrange = '1' where fid = ?";
        if (!schemeList.isEmpty()) {
            // Marks every kept scheme, including any whose member relation rows were all skipped.
            int[] ints = DB.executeBatch(BgBaseConstant.epm, upSchemeSql, schemeParamList);
            log.info("update t_eb_dimensionrelation success:" + Arrays.toString(ints));
        }
        log.info("update t_eb_dimmemberrelation upList = " + upList);
        // Columns fdimension3 to fdimension6 are zeroed because a scheme now carries exactly two
        // dimensions.
        String upSql = "update t_eb_dimmemberrelation set fdimension1 = ?, fdimension2 = ?,fdimension3 =0,fdimension4 =0,fdimension5 =0,fdimension6 =0  where fid = ?";
        if (!upList.isEmpty()) {
            int[] ints = DB.executeBatch(BgBaseConstant.epm, upSql, upList);
            log.info("update t_eb_dimmemberrelation success:" + Arrays.toString(ints));
        }
    }

    /**
     * True for the preset Entity dimension and for any custom dimension; other preset dimensions
     * may keep an empty view.
     */
    private boolean needView(Dimension dimension) {
        return SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) || !dimension.isPreset();
    }

    /**
     * Each entry gets a fresh global id as fentryid, and index 1 or 2 becomes its fseq.
     */
    private void addEntry(Row row, int index, List<Object[]> paramList, Long dimension, Long view) {
        paramList.add(new Object[]{
                row.getLong("fid"),
                GlobalIdUtil.genGlobalLongId(),
                index,
                dimension,
                view
        });
    }


}
