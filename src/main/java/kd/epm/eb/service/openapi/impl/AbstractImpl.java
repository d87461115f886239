/*
 * Checks the parameter map of an open-API request and fills an ApiObject with the records and
 * values it resolves: model, dimension, business model, datasets, view, members, dimension list,
 * save rows, query filters and currency. The public verify method runs the named checks in the
 * order given. Each check reads its keys from the map, loads matching data from the cache or
 * database, and stops at the first problem with a KDBizException carrying a localized message.
 * Later checks read what earlier ones stored, so the order of keys matters. Per-instance caches
 * hold the model cache helper, member permission sets per dimension and two lazily computed flags,
 * so values computed first stay for the instance's lifetime.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.AggUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses use the protected helpers, which expect the ApiObject fields that verify has filled:
 * verifyFunPerm needs model, dimension and map-style members, and hasAggOprt needs the cacheDim
 * that verifyFunPerm stores.
 */
public abstract class AbstractImpl {
    /**
     * Shared static logger; unexpected exceptions are logged here before being replaced by a
     * business exception with a generic message.
     */
    public static final Log log = LogFactory.getLog(AbstractImpl.class);

    /**
     * Held only for subclasses through getStats; nothing in this class writes to it.
     */
    private final LogStats stats;

    protected LogStats getStats() {
        return this.stats;
    }

    /**
     * Both flag caches start as null, meaning "not computed yet", so the first call to
     * hasSimpleName or hasAggOprt works them out.
     */
    public AbstractImpl(@NotNull LogStats stats) {
        this.stats = stats;

        this.hasSimpleName = null;
        this.hasAggOprt = null;
    }

    /**
     * Shorthand that lets the four-argument overload create a fresh ApiObject.
     */
    public ApiObject verify(@NotNull Map<String, Object> params, @NotNull String[] verifyKeys, Type type, boolean compel) {
        return verify(params, verifyKeys, null, type, compel);
    }

    /**
     * Runs one check per key in verifyKeys, in array order, and all checks write into the same
     * ApiObject. That object is created when null, so callers can chain several verify calls on
     * one object. Keys not in the switch are ignored. Put modelNumber first, because the other
     * checks filter by the model. Put dimNumber before viewNumber and busModelNumber,
     * datasetNumber before dimensions, and dimensions before shrekSaveData. With compel set, a
     * missing optional value becomes an error.
     */
    public ApiObject verify(@NotNull Map<String, Object> params, @NotNull String[] verifyKeys, ApiObject apiObject, Type type, boolean compel) {
        if(apiObject == null) {
            apiObject = new ApiObject();
        }
        for (String verifyKey : verifyKeys) {
            switch (verifyKey){
                case "modelNumber":
                    verifyModel(params, apiObject);
                    break;
                case "dimNumber":
                    verifyDimension(params, apiObject);
                    break;
                case "busModelNumber":
                    verifyBusModel(params, apiObject, compel);
                    break;
                case "datasetNumber":
                    verifyDataset(params, apiObject, compel);
                    break;
                case "viewNumber":
                    verifyView(params, apiObject, compel);
                    break;
                case "members":
                    verifyMembers(params, apiObject, type, compel);
                    break;
                case "dimensions":
                    verifyDimensions(params, apiObject, compel);
                    break;
                case "shrekSaveData":
                    verifyShrekSaveData(params, apiObject);
                    break;
                case "shrekQueryData":
                    verifyShrekQueryData(params, apiObject);
                    break;
                case "currencyNumber":
                    verifyCurrency(params, apiObject);
                    break;
            }
        }
        // Returns the object passed in, or the one created above, now holding every value resolved
        // so far.
        return apiObject;
    }

    //region 参数校验，维度、成员、视图、数据集、体系、业务模型、币别、
    /**
     * 校验参数中“体系编码”值的合法性，体系对象不能为空
     * @param params 传入的参数
     */
    private void verifyModel(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject) {
        // A non-String value makes this cast throw, and this method does not catch it; an empty or
        // missing value is rejected whatever compel is.
        apiObject.modelNumber = (String)params.get("modelNumber");
        if(StringUtils.isEmpty(apiObject.modelNumber)) {
            throw new KDBizException(ResManager.loadKDString("体系编码为空或者数据格式有误", "CommonApi_3", "epm-eb-mservice"));
        }

        // The model is matched by its shownumber field, not its number field.
        QFBuilder builder = new QFBuilder();
        builder.add("shownumber", "=", apiObject.modelNumber);
        // Only the listed fields are loaded, so later code can read only id, number, name,
        // shownumber, version, reportType and the datasource id from apiObject.model.
        apiObject.model = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id,number,name,shownumber,version,reportType,datasource.id", builder.toArray());
        if(apiObject.model == null){
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", new Object[]{apiObject.modelNumber}));
        }
    }

    /**
     * 校验参数中“业务模型”值的合法性
     * @param params 传入的参数
     */
    private void verifyBusModel(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject, boolean compel) {
        // When hasEbModel reports true, the whole business-model step is skipped and the busModel
        // fields keep their earlier values.
        if(apiObject.hasEbModel()) {
            return;
        }

        apiObject.busModelNumber = (String)params.get("busModelNumber");
        // An empty number with compel false is not an error; the lookup below is then skipped and
        // nothing is loaded.
        if(StringUtils.isEmpty(apiObject.busModelNumber) && compel) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码为空或者数据格式有误", "CommonApi_12", "epm-eb-mservice"));
        }

        if(StringUtils.isNotEmpty(apiObject.busModelNumber)) {
            // The lookup filters by model id, so it fails here when modelNumber was not verified
            // before this key.
            if(apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", new Object[]{apiObject.modelNumber}));
            }

            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("number", "=", apiObject.busModelNumber);
            apiObject.busModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id,number,name", builder.toArray());

            if(apiObject.busModel == null){
                throw new KDBizException(ResManager.loadResFormat("业务模型(%1)不存在", "CommonApi_14", "epm-eb-mservice", new Object[]{apiObject.busModelNumber}));
            }
            // busModelId is kept separately because the save and query checks pass it to the
            // member permission lookups.
            apiObject.busModelId = apiObject.busModel.getLong("id");

            //关联数据集
            List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(apiObject.busModelId);
            // Every dataset tied to the business model is indexed by number and by id; entries are
            // added to whatever the maps already hold.
            if(!datasetIds.isEmpty()) {
                Map<Object, DynamicObject> datasets = BusinessDataServiceHelper.loadFromCache("eb_dataset", "id,name,number",
                        new QFilter[]{new QFilter("id","in",datasetIds)});
                for (DynamicObject dataset : datasets.values()) {
                    apiObject.datasetMap.put(dataset.getString("number"), dataset);
                    apiObject.datasetIdMap.put(dataset.getLong("id"), dataset);
                }
            }

            //关联视图
            Map<String, Long> viewIds = BusinessModelServiceHelper.getEditViewIds(apiObject.busModelId);
            // The view is chosen from the business model's edit views keyed by
            // apiObject.dimNumber, so dimNumber must be verified first or no view is found. A view
            // that View.checkHasSysView flags is not stored.
            if(viewIds.containsKey(apiObject.dimNumber)) {
                Long viewId = viewIds.get(apiObject.dimNumber);
                if(IDUtils.isNotNull(viewId)) {
                    DynamicObject _view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview", "id,number,name,source,usag");
                    if(!View.checkHasSysView(_view)) {
                        apiObject.view = _view;
                    }
                }
            }
        }
    }

    /**
     * 校验参数中“数据集”值的合法性
     * @param params 传入的参数
     */
    private void verifyDataset(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject, boolean compel) {
        // Skipped entirely when hasEbModel reports true, as in the business-model check.
        if(apiObject.hasEbModel()) {
            return;
        }
        apiObject.datasetNumber = (String)params.get("datasetNumber");
        if(StringUtils.isEmpty(apiObject.datasetNumber) && compel) {
            throw new KDBizException(ResManager.loadKDString("数据集编码不能为空", "CommonApi_8", "epm-eb-mservice"));
        }
        if(StringUtils.isNotEmpty(apiObject.datasetNumber)) {
            if(apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", new Object[]{apiObject.modelNumber}));
            }

            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("number", "=", apiObject.datasetNumber);
            DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", "id,number,name", builder.toArray());
            if(dataset == null){
                throw new KDBizException(ResManager.loadResFormat("数据集(%1)不存在", "CommonApi_15", "epm-eb-mservice", new Object[]{apiObject.datasetNumber}));
            }
            // Clearing removes datasets added by the business-model check, so both maps hold only
            // the requested dataset, which verifyDimensions and verifyShrekQueryData look up by
            // datasetNumber.
            apiObject.datasetMap.clear();
            apiObject.datasetIdMap.clear();
            apiObject.datasetMap.put(dataset.getString("number"), dataset);
            apiObject.datasetIdMap.put(dataset.getLong("id"), dataset);

            // When no business model was resolved yet, it is derived from the dataset; if none is
            // linked, busModel stays null and busModelId and busModelNumber are not touched.
            if(apiObject.busModel == null) {//数据集所关联的业务模型
                apiObject.busModel = DatasetServiceHelper.getBusModelObjByDataset(dataset.getLong("id"));
                if(apiObject.busModel != null) {
                    apiObject.busModelId = apiObject.busModel.getLong("id");
                    apiObject.busModelNumber = apiObject.busModel.getString("number");
                }
            }
        }
    }

    /**
     * 校验参数中“维度”值的合法性
     * @param params 传入的参数
     */
    private void verifyDimension(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject) {
        // The dimension number is required whatever compel is, and the lookup is scoped to the
        // already resolved model.
        apiObject.dimNumber = (String)params.get("dimNumber");
        if(StringUtils.isEmpty(apiObject.dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度编码为空或者数据格式有误", "CommonApi_9", "epm-eb-mservice"));
        }

        if(apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", new Object[]{apiObject.modelNumber}));
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("number", "=", apiObject.dimNumber);
        // membermodel is loaded here because hasSimpleName reads it later.
        apiObject.dimension = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", "id,name,number,shortnumber,dseq,fieldmapped,membermodel", builder.toArray());
        if(apiObject.dimension == null){
            throw new KDBizException(ResManager.loadResFormat("维度(%1)不存在", "CommonApi_10", "epm-eb-mservice", new Object[]{apiObject.dimNumber}));
        }
    }

    /**
     * 视图校验
     */
    private void verifyView(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject, boolean compel) {
        apiObject.viewNumber = (String)params.get("viewNumber");
        // A missing key is an error only under compel, but a key that is present with an empty
        // value is always rejected.
        if(apiObject.viewNumber == null) {
            if(compel) {
                throw new KDBizException(ResManager.loadKDString("视图编码为空或者数据格式有误", "CommonApi_7", "epm-eb-mservice"));
            }
        } else if(!StringUtils.isNotEmpty(apiObject.viewNumber)) {//数组视图编码参数不为null时必须与后台编码匹配，否则提示参数有误
            throw new KDBizException(ResManager.loadKDString("视图编码为空或者数据格式有误", "CommonApi_7", "epm-eb-mservice"));
        } else {
            if(apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", new Object[]{apiObject.modelNumber}));
            }

            if(apiObject.dimension == null) {
                throw new KDBizException(ResManager.loadResFormat("维度(%1)不存在", "CommonApi_10", "epm-eb-mservice", new Object[]{apiObject.dimNumber}));
            }

            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("dimension", "=", apiObject.dimension.getLong("id"));
            builder.add("number", "=", apiObject.viewNumber);
            // The view must belong to both the resolved model and the resolved dimension, so
            // dimNumber has to be verified first.
            DynamicObject _view = BusinessDataServiceHelper.loadSingleFromCache("eb_dimensionview", "id,number,name,source,usag", builder.toArray());
            if(_view == null) {
                throw new KDBizException(ResManager.loadResFormat("视图(%1)不存在", "CommonApi_11", "epm-eb-mservice", new Object[]{apiObject.viewNumber}));
            } else {
                // A system view passes the check but is not stored, so apiObject.view keeps its
                // earlier value without any error.
                if(!View.checkHasSysView(_view)) {
                    apiObject.view = _view;
                }
            }
        }
    }

    /**
     * 校验参数中维度成员参数的合法性，维度成员编码不能为空
     * @param params 传入的参数
     */
    private void verifyMembers(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject, Type type, boolean compel) {
        // Members may come as a list of maps, a list of plain number strings, or, for queries, a
        // single string.
        Object _object = params.get("members");
        if(_object == null) {
            if(compel) {
                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
            }
        } else if(_object instanceof List) {
            // hasMap records whether any element was a map. Only then is the list stored, so a
            // list of plain strings is checked but leaves apiObject.members unset.
            boolean hasMap = false;
            try {
                List members = (List)_object;
                for (Object member : members) {
                    if(member instanceof Map) {
                        hasMap = true;
                        String _number = (String) ((Map) member).get("number");
                        if(StringUtils.isEmpty(_number)) {//必传
                            throw new KDBizException(ResManager.loadKDString("维度成员编码参数为空", "CommonApi_18", "epm-eb-mservice"));
                        }

                        // Adding new members also needs a parent number on every map entry, since
                        // each new member is placed under an existing one.
                        if(type == Type.ADDNEW) {
                            String _parent = (String) ((Map) member).get("parent");
                            if(StringUtils.isEmpty(_parent)) {
                                throw new KDBizException(ResManager.loadResFormat("维度成员编码(%1)的父成员编码不能为空或者格式不正确", "CommonApi_23", "epm-eb-mservice", new Object[]{_number}));
                            }
                        }
                    } else if(member instanceof String) {
                        if(StringUtils.isEmpty((String) member)) {
                            throw new KDBizException(ResManager.loadKDString("维度成员编码参数为空", "CommonApi_18", "epm-eb-mservice"));
                        }
                    } else {
                        // Elements that are neither maps nor strings are rejected only under
                        // compel; otherwise they stay in the list.
                        if(compel) {
                            throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
                        }
                    }
                }
                if(hasMap) {
                    apiObject.members = members;
                }
            } catch (KDBizException ex) {
                throw ex;
            } catch (Exception ex) {
                log.error("verifyMembers-error:", ex);
                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
            }
        } else if(_object instanceof String) {//查询数据时
            // A single string is accepted only for QUERY; other types reject it only under compel,
            // and the string itself is never stored.
            if(type != Type.QUERY) {
                if(compel) {
                    throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
                }
            }
        } else {
            if(compel) {
                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
            }
        }
    }

    /**
     * 维度校验
     */
    private void verifyDimensions(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject, boolean compel) {
        Object value = params.get("dimensions");
        // A String[] is used as given, while a List is copied element by element with each value
        // trimmed to a string.
        if(value instanceof String[]) {
            apiObject.dimensions = (String[]) value;
        } else if(value instanceof List) {
            try {
                List tmpList = (List) value;
                apiObject.dimensions = new String[tmpList.size()];
                int in = tmpList.size();
                for(int i = 0;i < in;i++) {
                    apiObject.dimensions[i] = StringUtils.toTrimString(tmpList.get(i));
                }
            } catch (Exception ex) {
                log.error("verifyDimensions-error:", ex);
                throw new KDBizException(ResManager.loadKDString("维度编码为空或者数据格式有误", "CommonApi_9", "epm-eb-mservice"));
            }
        } else {
            if(compel) {
                throw new KDBizException(ResManager.loadKDString("维度编码为空或者数据格式有误", "CommonApi_9", "epm-eb-mservice"));
            }
        }

        // Once a list exists, it must match exactly the dimensions of the model or dataset. model
        // must already be loaded, since its id is read here.
        if(apiObject.dimensions != null) {
            IModelCacheHelper modelCacheHelper = getModelCache(apiObject.model.getLong("id"));
            String[] dimensionNums = null;
            if(apiObject.hasEbModel()) {
                //维度是否完全匹配
                SqlBuilder sql = new SqlBuilder();
                // When hasEbModel reports true, the expected count is the number of the model's
                // dimension rows, and the array length must equal it.
                sql.append("select fid from t_eb_dimension where fmodelid = ?", new Object[]{apiObject.model.getLong("id")});
                Set<Long> dimensionIds = Sets.newHashSetWithExpectedSize(apiObject.dimensions.length);
                try (DataSet ds = DB.queryDataSet("queryDimensions", BgBaseConstant.epm, sql)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            dimensionIds.add(row.getLong("fid"));
                        }
                    }
                }
                if (dimensionIds.size() != apiObject.dimensions.length) {
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)关联的维度与传入的维度参数数量不一致，请检查",
                            "CommonApi_26", "epm-eb-mservice", new Object[]{apiObject.datasetNumber}));
                }
                dimensionNums = modelCacheHelper.getDimensionNums();
            } else {
                DynamicObject dataset = apiObject.datasetMap.get(apiObject.datasetNumber);
                if(dataset == null) {
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)不存在", "CommonApi_15", "epm-eb-mservice", new Object[]{apiObject.datasetNumber}));
                }

                //校验维度是否完全匹配
                SqlBuilder sql = new SqlBuilder();
                // Otherwise the expected dimensions come from the dataset's rows in
                // t_eb_datasetdim.
                sql.append("select fdatasetdim from t_eb_datasetdim where fid = ?", new Object[]{dataset.getLong("id")});
                Set<Long> dimensionIds = Sets.newHashSetWithExpectedSize(apiObject.dimensions.length);
                try(DataSet ds = DB.queryDataSet("queryDimensions", BgBaseConstant.epm, sql)) {
                    if(ds != null) {
                        for (Row row : ds) {
                            dimensionIds.add(row.getLong("fdatasetdim"));
                        }
                    }
                }

                // The array needs one entry more than the dataset's dimension rows: with 3 rows, a
                // 4-element array passes this count check and a 3-element one fails.
                if(dimensionIds.size() + 1 != apiObject.dimensions.length) {
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)关联的维度与传入的维度参数数量不一致，请检查",
                            "CommonApi_26", "epm-eb-mservice", new Object[]{apiObject.datasetNumber}));
                }

                dimensionNums = modelCacheHelper.getDimensionNums(dataset.getLong("id"));
            }
            // Both containment checks together mean set equality, so order does not matter: input
            // {"C","A","B"} matches cached {"A","B","C"}. A repeated input code shrinks the input
            // set and makes it fail.
            Set<String> srcDims = Arrays.stream(dimensionNums).collect(Collectors.toSet());
            Set<String> inDims = Arrays.stream(apiObject.dimensions).collect(Collectors.toSet());
            if(!srcDims.containsAll(inDims) || !inDims.containsAll(srcDims)) {
                throw new KDBizException(ResManager.loadResFormat("数据集(%1)关联的维度与传入的维度参数编码不一致，请检查",
                        "CommonApi_27", "epm-eb-mservice", new Object[]{apiObject.datasetNumber}));
            }
        }
    }

    /**
     * 保存的数据校验
     */
    private void verifyShrekSaveData(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject) {
        // The data must be a non-empty list of rows; anything else is rejected before any row is
        // read.
        Object value = params.get("data");

        if(!(value instanceof List)) {
            throw new KDBizException(ResManager.loadKDString("保存的数据不能为空或者格式不正确", "CommonApi_28", "epm-eb-mservice"));
        }

        List tmpList = (List)value;
        if(tmpList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("保存的数据不能为空或者格式不正确", "CommonApi_28", "epm-eb-mservice"));
        }

        IModelCacheHelper modelCacheHelper = null;
        // hasEbModel decides the path: true loads the model cache for member checks and checks
        // write permission on each row; false needs a resolved business model and skips both.
        boolean hasEbModel = apiObject.hasEbModel();

        try {
            Long _modelId = apiObject.model.getLong("id");
            if(hasEbModel) {
                modelCacheHelper = getModelCache(_modelId);
            } else {
                if(apiObject.busModel == null) {
                    throw new KDBizException(ResManager.loadKDString("业务模型不能为空", "CommonApi_34", "epm-eb-mservice"));
                }
            }
            Long _busModelId = apiObject.busModelId;

            // The current user is read once and used for every row's permission check.
            Long userId = UserUtils.getUserId();//当前用户id

            Object[] values;
            List<Object[]> _shrekData = Lists.newArrayListWithExpectedSize(tmpList.size());
            int in = tmpList.size();
            for(int i = 0;i < in;i++) {
                value = tmpList.get(i);
                // Each row may be an Object[] or a List; either way it is kept as an array.
                if(value instanceof Object[]) {
                    values = (Object[])value;
                } else if(value instanceof List) {
                    values = ((List)value).toArray();
                } else {
                    throw new KDBizException(ResManager.loadKDString("保存的数据格式不正确", "CommonApi_29", "epm-eb-mservice"));
                }

                // Row layout is the measure at index 0, then one member number per entry of
                // dimensions, in the same order. For dimensions {"Entity","Account"}, a row like
                // [100.5, "E01", "A01"] has length 3. dimensions must already be set; a null array
                // ends as the generic format error.
                if(values.length - 1 != apiObject.dimensions.length) {
                    throw new KDBizException(ResManager.loadKDString("保存的数据长度不正确", "CommonApi_30", "epm-eb-mservice"));
                }

                try {//第一个度量值字段也可能为字符串格式 必须是数值型格式的数据
                    // The converted value is discarded; this only proves the measure can be read
                    // as a number, and values[0] keeps what was sent.
                    ConvertUtils.toDecimal(values[0]);
                } catch (Throwable ex) {
                    throw new KDBizException(ResManager.loadKDString("保存的数据的度量值必须为数值格式", "CommonApi_32", "epm-eb-mservice"));
                }

                String memberNumber;
                int jn = values.length;
                for(int j = 1;j < jn;j++) {
                    // Numbers are turned into text with toString, so numeric member codes are
                    // accepted, but a null cell is rejected.
                    memberNumber = values[j] != null ? values[j].toString() : null;
                    if(memberNumber == null) {
                        throw new KDBizException(ResManager.loadKDString("保存的数据的维度成员编码不能为空", "CommonApi_31", "epm-eb-mservice"));
                    }

                    if(modelCacheHelper != null) {
                        // values[j] pairs with dimensions[j - 1] because index 0 holds the
                        // measure.
                        Member member = modelCacheHelper.getMember(apiObject.dimensions[j - 1], memberNumber);
                        if (member == null) {
                            throw new KDBizException(ResManager.loadResFormat("维度成员(%1)不存在", "CommonApi_17", "epm-eb-mservice", new Object[]{memberNumber}));
                        } else if(!member.isLeaf()) {
                            throw new KDBizException(ResManager.loadKDString("维度成员(%1)不是明细成员", "CommonApi_49", "epm-eb-mservice", new Object[]{memberNumber}));
                        }
                    }
                }
                //验证保存数据的写入权限，校验写入权限之前需要先校验维度成员是否存在
                if(hasEbModel && !verifyPermission(userId, _modelId, _busModelId, apiObject.dimensions, values)) {
                    throw new KDBizException(ResManager.loadResFormat("用户(%1)没有保存的数据(%2)的写入权限", "CommonApi_33", "epm-eb-mservice", new Object[]{UserUtils.getUserName(), Arrays.toString(values)}));
                }
                _shrekData.add(values);
            }

            // saveData is set only when every row passed; any failure leaves the earlier value in
            // place.
            apiObject.saveData = _shrekData;
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("verifyShrekSaveData-error:", ex);
            throw new KDBizException(ResManager.loadKDString("保存的数据不能为空或者格式不正确", "CommonApi_28", "epm-eb-mservice"));
        }
    }

    /**
     * 数据查询的维度成员范围校验
     */
    private void verifyShrekQueryData(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject) {
        // Query data is a map from dimension number to a collection of member numbers.
        Object value = params.get("data");
        if(!(value instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
        }

        Map tmpMap = (Map)value;
        if(tmpMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
        }

        try {
            if(apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", new Object[]{apiObject.modelNumber}));
            }
            Long modelId = apiObject.model.getLong("id");
            Long busModelId = apiObject.busModelId;

            // apiObject.dimensions is overwritten here from the model cache, replacing any list
            // set by verifyDimensions.
            IModelCacheHelper modelCacheHelper = getModelCache(apiObject.model.getLong("id"));
            Map<String, Dimension> dimensionMap = null;
            if(apiObject.hasEbModel()) {
                dimensionMap = modelCacheHelper.getDimensionMap();
                apiObject.dimensions = modelCacheHelper.getDimensionNums();
            } else {
                DynamicObject dataset = apiObject.datasetMap.get(apiObject.datasetNumber);
                if(dataset == null) {
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)不存在", "CommonApi_15", "epm-eb-mservice", new Object[]{apiObject.datasetNumber}));
                }
                dimensionMap = modelCacheHelper.getDimensionMap(dataset.getLong("id"));
                apiObject.dimensions = modelCacheHelper.getDimensionNums(dataset.getLong("id"));
            }
            //获取读权限成员，权限为空表示可以访问所有维度成员，读权限缓存(减少多次获取福成员数据)
            apiObject.filters = Maps.newLinkedHashMap();
            for(Object entry : tmpMap.entrySet()) {
                if(entry instanceof Map.Entry) {
                    Map.Entry _entry = (Map.Entry)entry;
                    // A key that is not a dimension of the model or dataset stops the whole query
                    // with an error.
                    if (dimensionMap.containsKey(_entry.getKey())) {
                        String dimNumber = (String)_entry.getKey();
                        if (!(_entry.getValue() instanceof Collection)) {
                            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
                        }

                        Collection _memberNums = (Collection) _entry.getValue();
                        Set<String> _filter = apiObject.filters.computeIfAbsent(dimNumber, f->new HashSet<>());

                        // Read permission sets are cached per dimension number in the shared
                        // permission map, and a null set means every member may be read. Because
                        // the key is only the dimension number, a set already cached for that
                        // dimension is reused.
                        Set<String> members = getPermission().computeIfAbsent(dimNumber, f ->
                                DimMembPermHelper.getPermMembNumbers(UserUtils.getUserId(), dimNumber, modelId, busModelId, DimMembPermType.READ, true));
                        for (Object _memberNum : _memberNums) {
                            if(_memberNum == null) {
                                throw new KDBizException(ResManager.loadKDString("数据查询的维度成员编码不能为空", "CommonApi_38", "epm-eb-mservice"));
                            }
                            if (members != null && !members.contains(_memberNum)) {
                                throw new KDBizException(ResManager.loadResFormat("用户(%1)没有维度(%2)下维度成员(%3)的读取权限",
                                        "CommonApi_37", "epm-eb-mservice", new Object[]{UserUtils.getUserName(), _entry.getKey(), _memberNum}));
                            } else {
                                // Each allowed member is stored as text in the filter for its
                                // dimension.
                                _filter.add(_memberNum.toString());
                            }
                        }
                    } else {
                        throw new KDBizException(ResManager.loadResFormat("查询的维度编码(%1)不在数据集(%2)关联的维度范围内",
                                "CommonApi_36", "epm-eb-mservice", new Object[]{_entry.getKey(), apiObject.datasetNumber}));
                    }
                }
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("verifyShrekQueryData-error:", ex);
            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
        }
    }

    /**
     * 币别校验
     */
    private void verifyCurrency(@NotNull Map<String, Object> params, @NotNull ApiObject apiObject) {
        // The currency is optional, but when present it must be a String.
        Object value = params.get("currencyNumber");
        //参数值不传入则使用默认值
        if(value != null && !(value instanceof String)){
            throw new KDBizException(ResManager.loadKDString("币别参数为空或者格式不正确", "CommonApi_43", "epm-eb-mservice"));
        }
        apiObject.currencyNumber = StringUtils.toTrimString(value);

        if(apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", new Object[]{apiObject.modelNumber}));
        }
        // An empty value falls back to CNY, and the code must exist in the resolved model's
        // currency member tree.
        if(StringUtils.isEmpty(apiObject.currencyNumber)) {//币别编码不传入则使用默认币别编码CNY
            apiObject.currencyNumber = "CNY";
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("number", "=", apiObject.currencyNumber);
        apiObject.currency = BusinessDataServiceHelper.loadSingleFromCache("epm_currencymembertree", "id", builder.toArray());
        if(apiObject.currency == null){
            throw new KDBizException(ResManager.loadResFormat("币别(%1)不存在", "CommonApi_44", "epm-eb-mservice", new Object[]{apiObject.currencyNumber}));
        }
    }

    /**
     * 维度成员对应的用户是否编辑权限校验
     * @param userId userId
     * @param modelId modelId
     * @param busModelId busModelId
     * @param dimensions dimensions
     * @param values values
     */
    private boolean verifyPermission(@NotNull Long userId, @NotNull Long modelId, @NotNull Long busModelId, String[] dimensions, Object[] values) {
        // Walks the row's member numbers from index 1, since index 0 is the measure. It returns
        // false at the first member outside the cached write set for its dimension; a null set
        // means no restriction.
        Set<String> members;
        // 获取写权限成员，权限为空表示可以写入所有维度成员
        int in = values.length;
        for(int i = 1;i < in;i++) {
            String dimNumber = dimensions[i - 1];
            members = getPermission().computeIfAbsent(dimNumber, f ->
                    DimMembPermHelper.getPermMembNumbers(userId, dimNumber, modelId, busModelId, DimMembPermType.WRITE, true));
            if (members != null && !members.contains(values[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Single-member check for subclasses; permType is used only when no set is cached for
     * dimNumber yet, and a null set counts as permission granted.
     */
    protected boolean verifyPermission(@NotNull Long userId, @NotNull Long modelId, @NotNull Long busModelId, @NotNull String dimNumber, @NotNull String memberNumber, @NotNull DimMembPermType permType) {
        // 获取有权限的成员，权限为空表示可以访问所有维度成员
        Set<String> members = getPermission().computeIfAbsent(dimNumber, f ->
                DimMembPermHelper.getPermMembNumbers(userId, dimNumber, modelId, busModelId, permType, true));
        if (members != null && !members.contains(memberNumber)) {
            return false;
        }
        return true;
    }

    /**
     * Maps each dimension number to its permitted member numbers and is shared by the read and
     * write checks; entries are never removed. HashMap.computeIfAbsent stores nothing when the
     * loader returns null, so unrestricted dimensions are looked up again on each call.
     */
    private Map<String, Set<String>> permission = Maps.newHashMapWithExpectedSize(32);
    /**
     * A null value means the flag has not been computed; once set it is reused for the instance's
     * lifetime.
     */
    private Boolean hasSimpleName;
    private Boolean hasAggOprt;

    protected Map<String, Set<String>> getPermission() {
        return permission;
    }

    /**
     * 校验字段长度是否正确
     * @param dt dt
     * @param metaName metaName
     * @param metaValue metaValue
     * @return 字段长度是否正确
     */
    protected static boolean verifyMetaLength(@NotNull DynamicObjectType dt, @NotNull String metaName, @NotNull String metaValue) {
        // Delegates to MetaUtils and returns its result unchanged.
        return MetaUtils.verifyMetaLength(dt, metaName, metaValue);
    }
    //endregion

    //region 验证数据
    protected void verifyFunPerm(@NotNull ApiObject apiObject, Map<String, String> verifyData, Type type) {
        // Does nothing when no map-style members were stored, for example when members came as
        // plain strings.
        if (apiObject.members == null || apiObject.members.isEmpty()) {
            return;
        }

        //权限校验，校验维度成员对应的用户是否编辑权限
        Long modelId = apiObject.model.getLong("id");//当前体系id
        Long dimensionId = apiObject.dimension.getLong("id");//当前维度id
        Long userId = UserUtils.getUserId();

        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        // cacheDim is stored on the ApiObject so hasAggOprt can read it later.
        apiObject.cacheDim = modelCacheHelper.getDimension(apiObject.dimNumber);

        //建立每个传入的成员编码对应的成员对象map(防止传递重复的成员编码)
        Map<String, List<Map<String, Object>>> objectMap = new HashMap<>(apiObject.members.size());
        for (Map<String, Object> entry : apiObject.members) {
            String number = (String) entry.get(getVerifyFunPermField());
            List<Map<String, Object>> tmpMembers = objectMap.computeIfAbsent(number, f -> new ArrayList<>());
            tmpMembers.add(entry);
        }

        //校验维度成员是否存在及编辑权限
        for (Map<String, Object> _member : apiObject.members) {
            String number = (String) _member.get(getVerifyFunPermField());
            Member member = apiObject.cacheDim.getMember(number);
            if (member != null) {
                //判断当前用户是否有成员的管理权限
                if (!DimMembPermHelper.hasManagerPerm(member.getId(), dimensionId, userId, modelId)) {
                    if (type == Type.ADDNEW) {
                        verifyData.put(number, ResManager.loadKDString("无该成员的编辑权限，不能新增下级成员操作", "AbstractImpl_1", "epm-eb-mservice"));
                    } else if (type == Type.UPDATE) {
                        verifyData.put(number, ResManager.loadKDString("无该成员的编辑权限，不能进行更新操作", "AbstractImpl_2", "epm-eb-mservice"));
                    }
                    objectMap.remove(number);//不进行更新/删除操作
                }
            } else {
                // A missing member is expected for ADDNEW, since it is being created; for other
                // types it is reported and dropped.
                if (type != Type.ADDNEW) {
                    verifyData.put(number, ResManager.loadKDString("维度成员不存在", "AbstractImpl_0", "epm-eb-mservice"));
                    objectMap.remove(number);//不进行更新/删除操作
                }
            }
        }

        // The list is rebuilt in place from the remaining groups in HashMap order, so the
        // request's order may change. verifyData holds one reason per rejected number.
        apiObject.members.clear();
        objectMap.values().forEach(mms->apiObject.members.addAll(mms));
    }

    /**
     * Subclasses can override this to match members by another map key.
     */
    protected String getVerifyFunPermField() {
        return "number";
    }
    //endregion

    //region 辅助字段
    public enum Type {
        /**
         * Codes 1 to 4 are exposed by getType; the checks in this class compare the enum constants
         * directly.
         */
        ADDNEW(1),
        UPDATE(2),
        DELETE(3),
        QUERY(4);

        private int type;

        public int getType() {
            return type;
        }

        Type(int type) {
            this.type = type;
        }
    }

    protected boolean hasSimpleName(@NotNull ApiObject apiObject) {
        // Computed once from the first ApiObject and returned for later calls, even for another
        // dimension. It is true for the Entity or Account system dimension or a dimension whose
        // member model is epm_userdefinedmembertree.
        if(hasSimpleName == null) {
            hasSimpleName = SysDimensionEnum.Entity.getNumber().equals(apiObject.dimNumber)
                    || SysDimensionEnum.Account.getNumber().equals(apiObject.dimNumber)
                    || "epm_userdefinedmembertree".equals(apiObject.dimension.getString("membermodel"));
        }
        return hasSimpleName;
    }

    protected Boolean hasAggOprt(@NotNull ApiObject apiObject) {
        if(hasAggOprt == null) {
            // Depends on cacheDim, which verifyFunPerm sets; like hasSimpleName it is computed
            // once per instance.
            hasAggOprt = AggUtils.hasUpAgg(apiObject.cacheDim);
        }
        return hasAggOprt;
    }
    //endregion

    //region model cache
    private IModelCacheHelper modelCacheHelper = null;
    protected IModelCacheHelper getModelCache(@NotNull Long modelId) {
        // The first modelId decides the helper, and later calls return the same helper even when
        // given another id.
        if(this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return this.modelCacheHelper;
    }

    protected IModelCacheHelper getModelCache(@NotNull Long modelId, boolean create) {
        // Always fetches again with the create flag and replaces the cached helper, so later
        // one-argument calls return this new one.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId, create);
        return this.modelCacheHelper;
    }
    //endregion

    protected void destory() {
        // Clears the ModelCacheContext; this instance's modelCacheHelper field still holds the old
        // helper.
        ModelCacheContext.remove();
    }
}
