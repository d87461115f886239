/*
 * Gives each thread its own map of loaded models, and builds a ModelCacheHelper from the database
 * the first time a model id is requested.
 */
package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 按线程持有从数据库加载的体系维度及成员
 */
public class ModelCacheContext {
    private static final ThreadLocal<Map<Long, IModelCacheHelper>> MODELS = ThreadLocal.withInitial(HashMap::new);

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return getOrCreate(modelId, true);
    }

    /** create 为 false 时只返回已加载的体系，没有则为 null */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean create) {
        return create ? MODELS.get().computeIfAbsent(modelId, ModelCacheHelper::new) : MODELS.get().get(modelId);
    }

    public static void remove() {
        // Drops every model held by the calling thread; removeModel drops a single one, so the
        // next getOrCreate loads it again.
        MODELS.remove();
    }

    public static void removeModel(Long modelId) {
        MODELS.get().remove(modelId);
    }
}
