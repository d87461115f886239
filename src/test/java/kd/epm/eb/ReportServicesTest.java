/*
 * Drives three report services through the launcher and checks what they return against rows the
 * helpers insert. The three are the template lock under changing context users, examine formulas
 * evaluated on report cube cells, and a version copy that runs in the background and is polled
 * until it finishes. Each test creates its own models, so rows that other tests left in the shared
 * database never match its queries.
 */
package kd.epm.eb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.TriggerEventEnum;

class ReportServicesTest extends TestData {
    /**
     * Sets the context user and name for one call only and clears them in finally, so a failing
     * call leaves no identity behind for the next call.
     */
    private static Object lockAs(long userId, String method, String template, long model) throws Exception {
        System.setProperty("ctx.userid", String.valueOf(userId));
        System.setProperty("ctx.username", "user" + userId);
        try {
            return call("ITemplateMutexService", method, template, model);
        } finally {
            System.clearProperty("ctx.userid");
            System.clearProperty("ctx.username");
        }
    }

    @Test
    void templateLockIsHeldByOneUserAtATime() throws Exception {
        long model = model("TL", "EB");
        sql("insert into t_eb_template(fid,fmodelid,fnumber) values (?,?,'T1'),(?,?,'T2')", id(), model, id(), model);
        assertEquals(true, lockAs(7, "lock", "T1", model));
        // A second lock by user 7 still returns true: the insert conflicts, and the stored holder
        // matches the caller.
        assertEquals(true, lockAs(7, "lock", "T1", model));
        assertEquals(false, lockAs(8, "lock", "T1", model));
        // User 8 can neither take nor release a lock that user 7 holds.
        assertEquals(false, lockAs(8, "unlock", "T1", model));
        Map<?, ?> info = (Map<?, ?>) lockAs(8, "getLockInfo", "T1", model);
        assertEquals("7", info.get("userId"));
        assertEquals("user7", info.get("userName"));
        assertTrue(info.get("lockTime") != null);
        assertTrue(((Map<?, ?>) lockAs(8, "getLockInfo", "T2", model)).isEmpty());
        assertEquals(true, lockAs(7, "unlock", "T1", model));
        assertTrue(((Map<?, ?>) lockAs(7, "getLockInfo", "T1", model)).isEmpty());
        assertEquals(true, lockAs(8, "lock", "T1", model));
        assertEquals(true, lockAs(7, "lock", "T2", model));
        // T9 has no template row, and T1 belongs to model TL, not TL2, so both calls return false
        // without locking.
        assertEquals(false, lockAs(7, "lock", "T9", model));
        assertEquals(false, lockAs(7, "lock", "T1", model("TL2", "EB")));
    }

    private static long examine(long model, long template, String number, String events, String formula) {
        long id = id();
        sql("insert into t_eb_examine(fid,fmodelid,ftemplateid,fnumber,ftriggerevents,fformula) values (?,?,?,?,?,?)", id, model, template, number, events, formula);
        return id;
    }

    /**
     * Every report points at period P1 and version V1, so its formulas read only cells of that
     * period and version.
     */
    private static long report(long model, long template, String entity) {
        long id = id();
        sql("insert into t_eb_report(fid,fmodelid,ftemplateid,fentity,fbudgetperiod,fversion) values (?,?,?,?,'P1','V1')", id, model, template, entity);
        return id;
    }

    /**
     * Takes account and value pairs; an odd count fails on the last pair with an index out of
     * bounds.
     */
    private static void cells(long model, String entity, String version, Object... accountValues) {
        for (int i = 0; i < accountValues.length; i += 2) {
            sql("insert into t_eb_cubedata(fmodelid,fentity,faccount,fbudgetperiod,fversion,fvalue) values (?,?,?,'P1',?,?)",
                    model, entity, accountValues[i], version, accountValues[i + 1]);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> passed(Object results) {
        return ((List<Map<String, Object>>) results).stream().collect(Collectors.toMap(
                r -> r.get("reportId") + "/" + r.get("examineId"), r -> (Boolean) r.get("passed")));
    }

    @Test
    void examineCheckEvaluatesFormulasOnReports() throws Exception {
        long model = model("EX", "EB");
        long template = id();
        long sum = examine(model, template, "X1", "SAVE,SUBMIT", "A1 = A2 + A3");
        long atLeast = examine(model, template, "X2", "SAVE", "A1>=A4");
        long onSubmit = examine(model, template, "X3", "SUBMIT", "A1 <> A2");
        long r1 = report(model, template, "E1");
        long r2 = report(model, template, "E2");
        // E1 passes both SAVE formulas: 10 = 4 + 6 and 10 >= 10. E2 has no A3 in V1, so 10 = 10 +
        // 0 passes while 10 >= 11 fails, and the V2 cell for A3 is never read.
        cells(model, "E1", "V1", "A1", 10, "A2", 4, "A3", 6, "A4", 10);
        cells(model, "E2", "V1", "A1", 10, "A2", 10, "A4", 11);
        cells(model, "E2", "V2", "A3", 1);

        // check takes a leading null, the model, executor 5, the report ids and the event. X3 runs
        // only on SUBMIT, so it yields no result here.
        List<Map<String, Object>> results = (List<Map<String, Object>>) call("ExamineService", "check", null, model, 5L, ImmutableSet.of(r1, r2), TriggerEventEnum.SAVE);
        assertEquals(Map.of(r1 + "/" + sum, true, r1 + "/" + atLeast, true, r2 + "/" + sum, true, r2 + "/" + atLeast, false), passed(results));
        Map<String, Object> first = results.stream().filter(r -> r.get("reportId").equals(r2) && r.get("examineId").equals(atLeast)).findFirst().get();
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) first.get("leftValue")));
        assertEquals(0, new BigDecimal("11").compareTo((BigDecimal) first.get("rightValue")));
        assertEquals(5L, first.get("executorId"));

        // On SUBMIT, X2 drops out and X3 runs: E1 passes with 10 <> 4, and E2 fails with 10 <> 10.
        assertEquals(Map.of(r1 + "/" + sum, true, r2 + "/" + sum, true, r1 + "/" + onSubmit, true, r2 + "/" + onSubmit, false),
                passed(call("ExamineService", "checkByExamine", model, 5L, ImmutableSet.of(sum, onSubmit), TriggerEventEnum.SUBMIT)));
        // A model id of 0, an empty report set or a null model each give null instead of a result
        // list.
        assertNull(call("ExamineService", "check", null, 0L, 5L, ImmutableSet.of(r1), TriggerEventEnum.SAVE));
        assertNull(call("ExamineService", "check", null, model, 5L, ImmutableSet.of(), TriggerEventEnum.SAVE));
        assertNull(call("ExamineService", "checkByExamine", null, 5L, ImmutableSet.of(sum), TriggerEventEnum.SAVE));
    }

    @Test
    void examineOperatorsAndMalformedFormulas() throws Exception {
        long model = model("EX2", "EB");
        long template = id();
        long r1 = report(model, template, "E1");
        cells(model, "E1", "V1", "A1", 3, "A2", 5);
        // Here A1 = 3 and A2 = 5, and cells with no row, such as A8 and A9, count as zero. So 3 <=
        // 0 + 3 holds, 0 = 0 holds, and 5 > 3 + 3 fails.
        String[][] cases = {{"A1 < A2", "true"}, {"A1 <= A9 + A1", "true"}, {"A1 > A2", "false"}, {"A9 = A8", "true"}, {"A2 > A1 + A1", "false"}};
        for (String[] c : cases) {
            long id = examine(model, template, "F", "AUDIT", c[0]);
            assertEquals(Map.of(r1 + "/" + id, Boolean.valueOf(c[1])), passed(call("ExamineService", "checkByExamine", model, 5L, ImmutableSet.of(id), TriggerEventEnum.AUDIT)), c[0]);
        }
        // A missing operator, two comparisons, a trailing plus and an empty left side are each
        // rejected.
        for (String formula : new String[]{"A1 A2", "A1 = A2 = A3", "A1 = A2 +", "= A1"}) {
            long id = examine(model, template, "BAD", "AUDIT", formula);
            // The service's KDBizException reaches the test as the cause of an
            // InvocationTargetException thrown by call.
            InvocationTargetException ex = assertThrows(InvocationTargetException.class,
                    () -> call("ExamineService", "checkByExamine", model, 5L, ImmutableSet.of(id), TriggerEventEnum.AUDIT));
            assertEquals("审核(BAD)的公式(" + formula + ")格式不正确", ((KDBizException) ex.getCause()).getMessage());
        }
    }

    private static ApiResult progress(String model, String task) throws Exception {
        return (ApiResult) call("VersionCopyApiService", "getVersionExecuteProgress", model, task);
    }

    /**
     * Renders one version's cells as entity, account and value strings in a fixed order, so two
     * versions can be compared as lists.
     */
    private static List<String> cellsOf(long model, String version) {
        return rows("select fentity,faccount,fvalue from t_eb_cubedata where fmodelid = ? and fversion = ? order by fentity,faccount", model, version)
                .stream().map(r -> r.getString("fentity") + r.getString("faccount") + "=" + r.getString("fvalue")).collect(Collectors.toList());
    }

    @Test
    void versionCopyReplacesTargetCellsInTheBackground() throws Exception {
        long model = model("VC", "EB");
        long version = dimension(model, "Version", "epm_versionmembertree", 1);
        member("t_eb_structofversion", model, version, "V1", true, "2");
        member("t_eb_structofversion", model, version, "V2", true, "2");
        // 150 entities with two accounts each give 300 source cells.
        for (int i = 0; i < 150; i++) {
            cells(model, "E" + i, "V1", "A1", i, "A2", i * 2);
        }
        // V2 starts with cells that must be replaced, including A9, which has no counterpart in V1
        // and must be gone after the copy.
        cells(model, "E1", "V2", "A1", 99, "A9", 1);
        cells(model("VO", "EB"), "E1", "V1", "A1", 7);
        List<String> source = cellsOf(model, "V1");

        // copyExecute returns at once with the task id as its data, while the copy runs in the
        // background.
        ApiResult started = (ApiResult) call("VersionCopyApiService", "copyExecute", Map.of("modelNumber", "VC", "sourceVersionNumber", "V1", "targetVersionNumber", "V2"));
        assertTrue(started.getSuccess());
        Map<?, ?> progress = (Map<?, ?>) progress("VC", (String) started.getData()).getData();
        // Polls at most 100 times, 100 ms apart, before asserting the final state.
        for (int i = 0; i < 100 && !"FINISHED".equals(progress.get("status")); i++) {
            Thread.sleep(100);
            progress = (Map<?, ?>) progress("VC", (String) started.getData()).getData();
        }
        assertEquals(Map.of("status", "FINISHED", "progress", 100L), progress);
        assertEquals(source, cellsOf(model, "V2"));
        assertEquals(source, cellsOf(model, "V1"));
        assertEquals(300, source.size());

        assertEquals("源版本与目标版本不能相同", ((ApiResult) call("VersionCopyApiService", "copyExecute",
                Map.of("modelNumber", "VC", "sourceVersionNumber", "V1", "targetVersionNumber", "V1"))).getMessage());
        assertEquals("版本(V9)不存在", ((ApiResult) call("VersionCopyApiService", "copyExecute",
                Map.of("modelNumber", "VC", "sourceVersionNumber", "V1", "targetVersionNumber", "V9"))).getMessage());
        assertEquals("体系(NO)不存在", ((ApiResult) call("VersionCopyApiService", "copyExecute",
                Map.of("modelNumber", "NO", "sourceVersionNumber", "V1", "targetVersionNumber", "V2"))).getMessage());
        assertEquals("版本复制任务(123)不存在", progress("VC", "123").getMessage());
        // A real task id queried under another model fails, so a task is found only through its
        // own model.
        assertFalse(progress("VO", (String) started.getData()).getSuccess());
    }
}
