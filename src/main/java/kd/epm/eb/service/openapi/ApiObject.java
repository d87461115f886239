/*
 * Carries one open API request's input numbers together with the objects resolved from them; its
 * public fields are set and read directly.
 */
package kd.epm.eb.service.openapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 开放接口一次请求校验后的参数及其对象
 */
public class ApiObject {
    /** 体系 reportType 为该值时是预算体系，不经业务模型与数据集 */
    private static final String EB_REPORT_TYPE = "EB";

    public String modelNumber;
    public DynamicObject model;
    public String dimNumber;
    public DynamicObject dimension;
    public Dimension cacheDim;
    public String busModelNumber;
    public DynamicObject busModel;
    public Long busModelId;
    public String datasetNumber;
    /**
     * The datasets are indexed twice, once by number and once by id.
     */
    public Map<String, DynamicObject> datasetMap = new HashMap<>();
    public Map<Long, DynamicObject> datasetIdMap = new HashMap<>();
    public String viewNumber;
    public DynamicObject view;
    public List<Map<String, Object>> members = new ArrayList<>();
    public String[] dimensions;
    public List<Object[]> saveData;
    public Map<String, Set<String>> filters;
    public String currencyNumber;
    public DynamicObject currency;
    /**
     * Fixed when the object is created, so every getTime call returns the same instant.
     */
    private final Date time = new Date();

    public boolean hasEbModel() {
        // Only a loaded model whose reportType is "EB" counts; a null model gives false.
        return model != null && EB_REPORT_TYPE.equals(model.getString("reportType"));
    }

    /** 维度成员的实体 */
    public String getMemberModel() {
        // dimension must be set before this is called.
        return dimension.getString("membermodel");
    }

    /** 请求时间 */
    public Date getTime() {
        return time;
    }
}
