/*
 * Backfills multi-language rows for business models, datasets and application scenarios as an
 * upgrade step. For each source table and its _l language table, it loads the language rows, then
 * finds each source row whose fid has no language row under any locale. For each such row it
 * inserts one zh_CN row copying the fname value, with primary keys generated in a single batch.
 * The three tables are handled in order, and an exception stops the remaining ones and is reported
 * as a failure; the collected log stats are written on both outcomes.
 */
package kd.epm.eb.service.Language;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 多语言处理
 */
public class LanguageUpgradeImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(LanguageUpgradeImpl.class);
    private static final String FIELD_NAME = "fname";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        LogStats stats = new LogStats("budget-upgrade-log:");
        stats.addInfo("begin-upgrade-language.");
        try {
            // 升级业务模型
            this.upgradeBusModel(stats);
            stats.add("end-upgrade-busModel.");
            // 升级数据集
            this.upgradeDataset(stats);
            stats.add("end-upgrade-dataset.");
            // 升级应用场景字段多语言处理
            this.upgradeApplicationScenario(stats);
            stats.add("end-upgrade-applicationScenario.");
            result.setLog("language-upgrade-success.");
        } catch (Exception ex) {
            log.error("LanguageUpgradeImpl-error:", ex);
            result.setSuccess(false);
            result.setErrorInfo(CommonServiceHelper.getStackTraceStr(ex));
        } finally {
            stats.addInfo("end-upgrade-language.");
            log.info(stats.toString());
        }
        return result;
    }

    private void upgradeBusModel(@NotNull LogStats stats) {
        this.upgradeMultiLanguage("t_eb_businessmodel", "t_eb_businessmodel_l", new String[]{FIELD_NAME}, stats);
    }

    private void upgradeDataset(LogStats stats) {
        this.upgradeMultiLanguage("t_eb_dataset", "t_eb_dataset_l", new String[]{FIELD_NAME}, stats);
    }


    private void upgradeApplicationScenario(LogStats stats) {
        this.upgradeMultiLanguage("t_eb_applicationscenario", "t_eb_applicationscenario_l", new String[]{FIELD_NAME},stats);
    }


    /**
     * Returns early with a note in stats when either table is absent or no fields are given, so a
     * missing table never fails the upgrade.
     */
    private void upgradeMultiLanguage(
            @NotNull String srcTable,
            @NotNull String languageTable,
            @NotNull String[] fields,
            LogStats stats)
    {
        // 判断是否存在原表及其多语言表
        if (!SqlBatchUtils.hasTable(srcTable)) {
            stats.addInfo("no src table - " + srcTable);
            return;
        }
        if (!SqlBatchUtils.hasTable(languageTable)) {
            stats.addInfo("no multi Language table - " + languageTable);
            return;
        }
        if (fields.length == 0) {
            stats.addInfo("no fields - " + StringUtils.join(fields, ','));
            return;
        }

        Map<Long, Map<String, Map<String, String>>> language = Maps.newLinkedHashMap();
        List<Object[]> sqlParams = Lists.newLinkedList();
        // Three fixed columns (fpkid, fid, flocaleid) plus one per field; with only fname the row
        // has 4 parameters.
        int sqlParamSize = 3 + fields.length;

        // 1. 查询多语言表，保存多语言数据
        // { fid : { flocaleid: {field: String} } }
        String sql = "select fid,flocaleid," + StringUtils.join(fields, ',') + " from " + languageTable;
        try (DataSet ds = DB.queryDataSet("queryMulTable", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Rows are grouped by fid and then by locale; a repeated (fid, locale) pair
                    // keeps the values of the last row read.
                    Map<String, Map<String, String>> localeMap = language.computeIfAbsent(row.getLong("fid"), f -> new HashMap<>());
                    Map<String, String> keyMap = localeMap.computeIfAbsent(row.getString("flocaleid"), f -> new HashMap<>());
                    for (String _field : fields) {
                        keyMap.put(_field, row.getString(_field));
                    }
                }
            }
        }

        // 2. 查询原数据， 判断表钟是否又数据缺少多语言
        sql = "select fid," + StringUtils.join(fields, ',')  + " from " + srcTable;
        try (DataSet ds = DB.queryDataSet("querySrcTable", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Only the presence of the fid is checked, so a record that already has a row
                    // in any locale, even one other than zh_CN, gets nothing new.
                    if (!language.containsKey(row.getLong("fid"))) {
                        // 如果源数据不存在多语言数据，构建需要插入多语言表的语句
                        Object[] sqlParam = new Object[sqlParamSize];
                        sqlParam[0] = null;  // 主键fpkid，根据DBServiceHelper.genStringIds生成，批量插入sql执行前赋值
                        sqlParam[1] = row.getLong("fid");  // 主表的fid
                        sqlParam[2] = Lang.zh_CN.name();   // 国际化语言标志，默认中文
                        int fieldCount = fields.length;
                        for (int i = 0; i < fieldCount; i++) {
                            sqlParam[3 + i] = row.getString(fields[i]);
                        }
                        sqlParams.add(sqlParam);
                    }
                }
            }
        }

        // 3. 生成缺少多语言数据表的数据id，批量执行sql
        if (!sqlParams.isEmpty()) {
            // Exactly one id is generated per pending row and assigned in list order, filling the
            // slot left null at index 0.
            String[] ids = DBServiceHelper.genStringIds(languageTable, sqlParams.size());
            int count = sqlParams.size();
            //生成sql时没有生成主键id，添加id
            for (int i = 0; i < count; i++) {
                sqlParams.get(i)[0] = ids[i];
            }
            // 批量执行sql, 完成同步多语言
            sql = "insert into " + languageTable + "(fpkid,fid,flocaleid," + StringUtils.join(fields, ',') + ")"
                    + " values (" + SqlBatchUtils.getBatchParamsSql(sqlParamSize)
                    + ")";
            DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
        }
    }
}
