/*
 * Runs report audit formulas against cube data and returns one result map per report and audit
 * pair. checkReport starts from reports, loads the audits of each report's template and keeps the
 * ones whose trigger list names the event. checkByExamine starts from audits and runs each one on
 * every report of its template. Both go through check, which loads a report's account sums once
 * per call through the shared valuesByReport map, parses the formula with FORMULA, totals each
 * side with sum and compares the totals. One malformed formula aborts the whole run with a
 * KDBizException.
 */
package kd.epm.eb.business.examine.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 报表审核：审核公式比较两组科目成员数值之和，如 A1 = A2 + A3，运算符为 =、<>、>、>=、<、<=
 */
public class ExamineCheckServiceHelper {
    private static final ExamineCheckServiceHelper INSTANCE = new ExamineCheckServiceHelper();
    /**
     * Whole-string pattern in which groups 1 and 3 are the two sides and may not contain =, < or
     * >, and group 2 is the operator; for "A1>=A2+A3" the groups are "A1", ">=" and "A2+A3".
     */
    private static final Pattern FORMULA = Pattern.compile("([^=<>]+)(<>|>=|<=|=|>|<)([^=<>]+)");
    /**
     * Both prefixes end in "and ", so callers append exactly one more condition; query supplies
     * the model id for their first placeholder.
     */
    private static final String REPORT_SQL = "select fid,ftemplateid,fentity,fbudgetperiod,fversion from t_eb_report where fmodelid = ? and ";
    private static final String EXAMINE_SQL = "select fid,ftemplateid,fnumber,ftriggerevents,fformula from t_eb_examine where fmodelid = ? and ";

    public static ExamineCheckServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 对每张报表执行其模板上在 triggerEvent 时触发的审核
     */
    public List<Map<String, Object>> checkReport(IFormView view, Long modelId, Long executorId, Set<Long> reportIds, TriggerEventEnum triggerEvent, Object extParam1, Object extParam2) {
        List<Map<String, Object>> results = new ArrayList<>();
        // Caches audit rows per template id, so reports that share a template query t_eb_examine
        // only once.
        Map<Object, List<Row>> examinesByTemplate = new HashMap<>();
        Map<Object, Map<String, BigDecimal>> valuesByReport = new HashMap<>();
        for (Row report : query(REPORT_SQL + "fid in (" + SqlBatchUtils.getBatchParamsSql(reportIds.size()) + ")", modelId, reportIds.toArray())) {
            for (Row examine : examinesByTemplate.computeIfAbsent(report.get("ftemplateid"), t -> query(EXAMINE_SQL + "ftemplateid = ?", modelId, t))) {
                // ftriggerevents is a comma-separated list of event names: with "SAVE,SUBMIT" the
                // audit runs for SUBMIT and is skipped for AUDIT.
                if (ArrayUtils.contains(StringUtils.split(examine.getString("ftriggerevents"), ','), triggerEvent.name())) {
                    results.add(check(modelId, executorId, report, examine, valuesByReport));
                }
            }
        }
        return results;
    }

    /**
     * 在审核所属模板的每张报表上执行给定的审核
     */
    public List<Map<String, Object>> checkByExamine(Long modelId, Long executorId, Set<Long> examineIds, TriggerEventEnum triggerEvent) {
        List<Map<String, Object>> results = new ArrayList<>();
        Map<Object, Map<String, BigDecimal>> valuesByReport = new HashMap<>();
        for (Row examine : query(EXAMINE_SQL + "fid in (" + SqlBatchUtils.getBatchParamsSql(examineIds.size()) + ")", modelId, examineIds.toArray())) {
            // The same report can come back for several audits, so valuesByReport keeps its data
            // from being loaded again.
            for (Row report : query(REPORT_SQL + "ftemplateid = ?", modelId, examine.get("ftemplateid"))) {
                results.add(check(modelId, executorId, report, examine, valuesByReport));
            }
        }
        return results;
    }

    private static List<Row> query(String sql, Long modelId, Object... params) {
        // The model id goes first because every SQL passed in starts with "fmodelid = ?"; the
        // other values follow in placeholder order.
        List<Object> values = new ArrayList<>();
        values.add(modelId);
        values.addAll(Arrays.asList(params));
        List<Row> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("queryExamine", BgBaseConstant.epm, sql, values.toArray())) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    /** 报表的科目数值：科目编码 -> 数值之和 */
    private static Map<String, BigDecimal> loadValues(Long modelId, Row report) {
        Map<String, BigDecimal> values = new HashMap<>();
        for (Row row : query("select faccount,sum(fvalue) fvalue from t_eb_cubedata where fmodelid = ? and fentity = ? and fbudgetperiod = ? and fversion = ? group by faccount",
                modelId, report.get("fentity"), report.get("fbudgetperiod"), report.get("fversion"))) {
            values.put(row.getString("faccount"), ConvertUtils.toDecimal(row.get("fvalue")));
        }
        return values;
    }

    /** valuesByReport 在一次校验内按报表保留科目数值，每张报表只读取一次 */
    private Map<String, Object> check(Long modelId, Long executorId, Row report, Row examine, Map<Object, Map<String, BigDecimal>> valuesByReport) {
        Map<String, BigDecimal> values = valuesByReport.computeIfAbsent(report.get("fid"), id -> loadValues(modelId, report));
        String formula = examine.getString("fformula");
        Matcher matcher = FORMULA.matcher(formula);
        // left is null when the whole formula does not match, or when the left side has an empty
        // account code.
        BigDecimal left = matcher.matches() ? sum(matcher.group(1), values) : null;
        // right stays null whenever left is null, so the single null check below covers a failed
        // match, a bad left side and a bad right side.
        BigDecimal right = left == null ? null : sum(matcher.group(3), values);
        if (right == null) {
            throw new KDBizException(ResManager.loadResFormat("审核(%1)的公式(%2)格式不正确", "ExamineCheckServiceHelper_0", "epm-eb-mservice", examine.getString("fnumber"), formula));
        }
        // compareTo ignores scale, so 1.0 and 1.00 count as equal for "=".
        int compare = left.compareTo(right);
        boolean passed;
        switch (matcher.group(2)) {
            case "=": passed = compare == 0; break;
            case "<>": passed = compare != 0; break;
            case ">": passed = compare > 0; break;
            case ">=": passed = compare >= 0; break;
            case "<": passed = compare < 0; break;
            // The pattern allows only six operators, so this default branch is reached only for
            // "<=".
            default: passed = compare <= 0;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("reportId", report.getLong("fid"));
        result.put("examineId", examine.getLong("fid"));
        result.put("examineNumber", examine.getString("fnumber"));
        result.put("passed", passed);
        result.put("leftValue", left);
        result.put("rightValue", right);
        result.put("executorId", executorId);
        return result;
    }

    /** 以 + 相连的科目编码之和，没有数据的科目为 0；有空的科目编码时返回 null */
    private BigDecimal sum(String expr, Map<String, BigDecimal> values) {
        BigDecimal sum = BigDecimal.ZERO;
        // The -1 limit keeps trailing empty pieces, so "A2+" splits into "A2" and "", and the
        // method returns null instead of skipping the gap.
        for (String account : expr.split("\\+", -1)) {
            if (account.trim().isEmpty()) {
                return null;
            }
            // Codes are trimmed before lookup, and an account with no cube data adds 0: for "A2 +
            // A3" where only A2 = 5 is stored, the sum is 5.
            sum = sum.add(values.getOrDefault(account.trim(), BigDecimal.ZERO));
        }
        return sum;
    }
}
