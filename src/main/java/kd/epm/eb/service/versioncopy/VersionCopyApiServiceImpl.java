/*
 * Starts version copies and reports their progress through rows in t_eb_versioncopytask.
 * copyExecute checks the model and both versions, records a RUNNING task and returns its id at
 * once, while a new thread runs copy. copy deletes the target version's cube data, reinserts the
 * source rows under the target version in batches and writes progress after each batch, ending in
 * FINISHED or FAILED. getVersionExecuteProgress reads the status and progress of one task
 * belonging to the given model.
 */
package kd.epm.eb.service.versioncopy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * description: 版本复制：登记复制任务后在后台以源版本的数据替换目标版本的数据，并随之记录进度
 */
public class VersionCopyApiServiceImpl implements VersionCopyApiService {
    private static final Log log = LogFactory.getLog(VersionCopyApiServiceImpl.class);
    /**
     * Rows per insert batch, which also sets the step between progress updates.
     */
    private static final int BATCH_SIZE = 100;
    private static final String STATUS_RUNNING = "RUNNING";
    private static final String STATUS_FINISHED = "FINISHED";
    private static final String STATUS_FAILED = "FAILED";

    @Override
    public ApiResult copyExecute(VersionCopyExecuteRequestEntry entry) {
        DynamicObject model = loadModel(entry.getModelNumber());
        if (model == null) {
            return ApiResult.fail(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", entry.getModelNumber()));
        }
        Long modelId = model.getLong("id");
        String source = entry.getSourceVersionNumber();
        String target = entry.getTargetVersionNumber();
        // Both versions must exist as members in the model's Version member table; the first
        // missing one ends the call.
        for (String version : Arrays.asList(source, target)) {
            try (DataSet ds = DB.queryDataSet("queryVersion", BgBaseConstant.epm, "select fid from "
                    + SysDimensionEnum.Version.getMemberTreetable() + " where fmodelid = ? and fnumber = ?", modelId, version)) {
                if (!ds.hasNext()) {
                    return ApiResult.fail(ResManager.loadResFormat("版本(%1)不存在", "VersionCopyApiServiceImpl_0", "epm-eb-mservice", version));
                }
            }
        }
        // Checked after the lookups, so a missing version is reported before an identical pair.
        if (source.equals(target)) {
            return ApiResult.fail(ResManager.loadKDString("源版本与目标版本不能相同", "VersionCopyApiServiceImpl_1", "epm-eb-mservice"));
        }
        String taskId = DBServiceHelper.genStringIds("t_eb_versioncopytask", 1)[0];
        DB.update(BgBaseConstant.epm, "insert into t_eb_versioncopytask(fid,fmodelid,fsourceversion,ftargetversion,fstatus,fprogress) values (?,?,?,?,?,0)",
                taskId, modelId, source, target, STATUS_RUNNING);
        // The copy runs on its own thread, so the response carries the task id before any data
        // moves; progress is then read through getVersionExecuteProgress.
        new Thread(() -> copy(taskId, modelId, source, target), "VersionCopy-" + taskId).start();
        return ApiResult.success(taskId);
    }

    private void copy(String taskId, Long modelId, String source, String target) {
        try {
            // The target version's rows are cleared before the source rows are read and copied.
            DB.update(BgBaseConstant.epm, "delete from t_eb_cubedata where fmodelid = ? and fversion = ?", modelId, target);
            // All source rows are held in memory as insert parameters, in the column order of the
            // insert below.
            List<Object[]> cells = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("queryVersionData", BgBaseConstant.epm,
                    "select fentity,faccount,fbudgetperiod,fvalue from t_eb_cubedata where fmodelid = ? and fversion = ?", modelId, source)) {
                for (Row row : ds) {
                    // Only the version column changes; entity, account, period and value are
                    // copied as read.
                    cells.add(new Object[]{modelId, row.get("fentity"), row.get("faccount"), row.get("fbudgetperiod"), target, row.get("fvalue")});
                }
            }
            int done = 0;
            for (List<Object[]> batch : Lists.partition(cells, BATCH_SIZE)) {
                DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_cubedata(fmodelid,fentity,faccount,fbudgetperiod,fversion,fvalue) values (?,?,?,?,?,?)", batch);
                done += batch.size();
                // Progress uses integer division, so 250 cells give 40, 80 and 100 after batches
                // of 100, 100 and 50. With no source rows the loop is skipped, and the task goes
                // straight to FINISHED at 100.
                updateTask(taskId, STATUS_RUNNING, done * 100 / cells.size());
            }
            updateTask(taskId, STATUS_FINISHED, 100);
        } catch (Exception ex) {
            log.error("VersionCopy-error:", ex);
            // Only the status changes, so progress keeps the last value written.
            DB.update(BgBaseConstant.epm, "update t_eb_versioncopytask set fstatus = ? where fid = ?", STATUS_FAILED, taskId);
        }
    }

    private void updateTask(String taskId, String status, int progress) {
        DB.update(BgBaseConstant.epm, "update t_eb_versioncopytask set fstatus = ?, fprogress = ? where fid = ?", status, progress, taskId);
    }

    @Override
    public ApiResult getVersionExecuteProgress(String modelNumber, String copyTaskId) {
        DynamicObject model = loadModel(modelNumber);
        if (model == null) {
            return ApiResult.fail(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", modelNumber));
        }
        try (DataSet ds = DB.queryDataSet("queryCopyTask", BgBaseConstant.epm,
                "select fstatus,fprogress from t_eb_versioncopytask where fid = ? and fmodelid = ?", copyTaskId, model.getLong("id"))) {
            // The model id is part of the filter, so a task that belongs to another model reads as
            // missing.
            if (!ds.hasNext()) {
                return ApiResult.fail(ResManager.loadResFormat("版本复制任务(%1)不存在", "VersionCopyApiServiceImpl_2", "epm-eb-mservice", copyTaskId));
            }
            Row row = ds.next();
            Map<String, Object> progress = new HashMap<>(2);
            progress.put("status", row.getString("fstatus"));
            // The stored progress runs from 0 to 100.
            progress.put("progress", row.getLong("fprogress"));
            return ApiResult.success(progress);
        }
    }

    /** 与开放接口一致，体系按 shownumber 匹配 */
    private DynamicObject loadModel(String modelNumber) {
        // Matches on shownumber, not number, and returns null when no model matches.
        return BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id", new QFBuilder().add("shownumber", "=", modelNumber).toArray());
    }
}
