/*
 * Updates existing dimension members of one model through the open API, from a request map holding
 * modelNumber, dimNumber and a members list. beforeUpdate fills instance state that the later
 * steps read: the preset member numbers, plus each member's requested custom property values and
 * their ids. transObject then checks each member and copies its name, simple name, description and
 * aggregation sign onto the loaded member object. afterUpdate rewrites the member property value
 * rows and then saves, both in one new transaction. The caller gets back a success set and an
 * errors map, both keyed by member number.
 */
package kd.epm.eb.service.openapi.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

public class MemberUpdateImpl extends AbstractImpl {

	/**
	 * Each call builds a new instance, so the per-request sets and maps below belong to one update
	 * only.
	 */
	public static MemberUpdateImpl get(@NotNull LogStats stats) {
		return new MemberUpdateImpl(stats);
	}

	private MemberUpdateImpl(@NotNull LogStats stats) {
		super(stats);
	}

	/**
	 * Wraps $update so destory runs even when the update throws; a result is returned only on
	 * success.
	 */
	public Map<String, Object> update(@NotNull Map<String, Object> params) {
		Map<String, Object> result;
		try {
			result = $update(params);
		} finally {
			destory();
		}
		return result;
	}

	/**
	 * Keys that verify requires in the request map.
	 */
	private static final String[] compelKeys = { "modelNumber", "dimNumber", "members" };

	/**
	 * A failing member is recorded in errors and does not stop the others, but a failing save
	 * propagates after rollback. An empty members list returns both collections empty, before any
	 * query or permission check.
	 */
	public Map<String, Object> $update(@NotNull Map<String, Object> params) {
		ApiObject apiObject = verify(params, compelKeys, Type.UPDATE, true);
		Map<String, Object> result = new HashMap<>();
		// Linked collections keep the members in request order in the returned result.
		Set<String> success = Sets.newLinkedHashSetWithExpectedSize(apiObject.members.size());
		Map<String, String> errors = Maps.newLinkedHashMapWithExpectedSize(apiObject.members.size());
		result.put("success", success);
		result.put("errors", errors);
		if (apiObject.members.isEmpty()) {
			return result;
		}

		Long modelId = apiObject.model.getLong("id");
		Long dimensionId = apiObject.dimension.getLong("id");

		verifyFunPerm(apiObject, errors, Type.UPDATE);

		// Must come before transObject and afterUpdate, which read PERESET and the property value
		// maps it fills.
		beforeUpdate(apiObject);

		final IModelCacheHelper modelCache = getModelCache(modelId);

		Map<String, DynamicObject> memberMap = new HashMap<>(apiObject.members.size());
		// All requested members are loaded in one query. transObject looks each one up by its
		// model cache id, so a member known to the cache but not returned here ends up in errors.
		Map<Object, DynamicObject> cacheMap = queryDynamicObject(apiObject);
		for (Map<String, Object> memObj : apiObject.members) {
			String number = StringUtils.toTrimString(memObj.get("number"));
			try {
				// A null return only happens for null arguments; such a number goes into errors
				// with a null message.
				DynamicObject member = transObject(apiObject, memObj, modelCache, cacheMap);
				if (member != null) {
					// Keyed by the trimmed number; afterUpdate trims the request number before
					// looking it up here.
					memberMap.put(number, member);
					success.add(number);
				} else {
					errors.put(number, null);
				}
			} catch (KDBizException ex) {
				errors.put(number, ex.getMessage());
			}
		}
		// Keyed by the number exactly as sent, unlike memberMap, which uses the trimmed number.
		Map<String, Map<String, Object>> objectMap = new HashMap<>(apiObject.members.size());
		for (Map<String, Object> memberParams : apiObject.members) {
			objectMap.put((String) memberParams.get("number"), memberParams);
		}
		transExtObject(apiObject, objectMap, memberMap, modelCache);

		// When no member passed the checks, nothing is written and neither the dimension version
		// nor the model cache is touched.
		if (!memberMap.isEmpty()) {
			// requiresNew gives the save its own transaction, separate from any transaction the
			// caller has open.
			try (TXHandle tx = TX.requiresNew("MemberUpdateApi")) {
				try {
					// Custom property values are written before the member save, in the same
					// transaction, so a rollback of that save undoes them too.
					afterUpdate(apiObject, memberMap);
					SaveServiceHelper.update(memberMap.values().toArray(new DynamicObject[]{}));
				} catch (Exception ex) {
					log.error("MemberUpdateApi-error:", ex);
					// The transaction is marked for rollback and the original exception is
					// rethrown, so the caller sees it instead of a result.
					tx.markRollback();
					throw ex;
				} finally {
					// Runs even when the save throws, so the cached model is dropped either way;
					// the version bump is rolled back with the save.
					CubeUtils.updateDimensionVersion(modelId, dimensionId);
					ModelCacheContext.removeModel(modelId);
				}
			}
		}
		log.info(JSON.toJSONString(result));
		return result;
	}

	/**
	 * Loads the requested members of the dimension, keyed by member id.
	 */
	private Map<Object, DynamicObject> queryDynamicObject(@NotNull ApiObject apiObject) {
		// Empty input returns an empty map without querying.
		if (apiObject.members.isEmpty()) {
			return Collections.emptyMap();
		}
		Set<String> memberNums = new HashSet<>(apiObject.members.size());
		// Numbers are trimmed, and duplicates collapse to one entry in the filter.
		apiObject.members.forEach(m -> memberNums.add(StringUtils.toTrimString(m.get("number"))));
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", apiObject.model.getLong("id"));
		builder.add("dimension", "=", apiObject.dimension.getLong("id"));
		builder.add("number", "in", memberNums);
		// Only the fields that transObject reads or sets are loaded.
		String selectProperties = "id,modifytime,modifier,name,simplename,description,aggoprt";
		DynamicObject[] objs = BusinessDataServiceHelper.load(apiObject.getMemberModel(), selectProperties, builder.toArray());
		// Keyed by id so transObject can find each member by its cache id.
		return Arrays.stream(objs).collect(Collectors.toMap(o -> o.getLong("id"), obj -> obj));
	}

	private void beforeUpdate(@NotNull ApiObject apiObject) {
		if (apiObject.members.isEmpty()) {
			return;
		}
		// Custom dimensions use this table; a system dimension uses its own member tree table.
		String tableName = "t_eb_structofdefined";
		// This lookup ignores case, while transExtObject matches the number exactly.
		SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(apiObject.dimNumber);
		if (dimEnum != null) {
			tableName = dimEnum.getMemberTreetable();
		}

		Long modelId = apiObject.model.getLong("id");
		Long dimensionId = apiObject.dimension.getLong("id");

		SqlBuilder sql = new SqlBuilder();
		sql.append("select fnumber from ").append(tableName);
		sql.append(" where fmodelid = ?", modelId);
		sql.append(" and fdimensionId = ?", dimensionId);
		sql.append(" and fmembersource = ?", MemberSourceEnum.PRESET.getIndex());
		// Cleared before filling, so numbers from an earlier call cannot block members of this
		// one.
		PERESET.clear();
		try (DataSet ds = DB.queryDataSet("queryPreset", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					PERESET.add(row.getString("fnumber"));
				}
			}
		}

		Set<String> properties = new HashSet<>(); // custom property numbers
		Set<String> propertyValue = new HashSet<>(); // custom property value numbers
		// These are cleared for the same reason; valueIdMap and valueNumIdMap may also be replaced
		// below.
		valueIdMap.clear();
		valueNumIdMap.clear();
		propValueMap.clear();

		for (Map<String, Object> member : apiObject.members) {
			// The raw, untrimmed number is the key, so afterUpdate trims it before matching
			// memberMap.
			String memberNumber = (String) member.get("number");

			for (Map.Entry<String, Object> entry : member.entrySet()) {
				if (entry.getKey().startsWith("prop.")) {
					// key format: prop.<propertyNumber>.number
					String[] props = entry.getKey().split("\\.");
					// For the key "prop.color.number", split gives ["prop","color","number"], and
					// "color" becomes the property number. Keys with another suffix or a different
					// number of parts are ignored.
					if (props.length == 3 && "number".equalsIgnoreCase(props[2])) {
						String cusPropertyNum = props[1];
						properties.add(cusPropertyNum);
						Map<String, String> propValues = propValueMap.computeIfAbsent(memberNumber, f -> Maps.newHashMap());
						// A non-string or empty value is stored as null, which afterUpdate takes
						// as a request to clear that property.
						if (entry.getValue() instanceof String) {
							String cusPropValueNum = (String) entry.getValue();
							if (StringUtils.isNotEmpty(cusPropValueNum)) {
								propertyValue.add(cusPropValueNum);
								propValues.put(cusPropertyNum, cusPropValueNum);
							} else {
								propValues.put(cusPropertyNum, null);
							}
						} else {
							propValues.put(cusPropertyNum, null);
						}
					}
				}
			}
		}
		// Lookups are skipped when no member sent a property key.
		if (!properties.isEmpty()) {
			Map<Object, DynamicObject> propertyMap = CustomPropertyUtils.getCustomProperty(modelId, dimensionId);
			if (propertyMap != null && !propertyMap.isEmpty()) {
				Set<Long> propIds = propertyMap.values().stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
				// Loads the requested value numbers among this dimension's properties, keyed by
				// value id; afterUpdate adds to this map later.
				valueIdMap = CustomPropertyUtils.getCustomPropertyValue(propIds, propertyValue, null);
				if (valueIdMap != null && !valueIdMap.isEmpty()) {
					// Property value numbers are grouped by property, since values of two properties
					// may share a number.
					valueNumIdMap = valueIdMap.values().stream().collect(Collectors.groupingBy(o -> o.getDynamicObject("property").getString("number"), Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id"))));
				}
			}
		}

	}

	/**
	 * Numbers of preset (system) members, which cannot be updated.
	 */
	private final Set<String> PERESET = new HashSet<>();
	private Map<Object, DynamicObject> valueIdMap = new HashMap<>(); // property value id -> property value
	private Map<String, Map<String, Long>> valueNumIdMap = new HashMap<>(); // property number -> property value number -> id
	private Map<String, Map<String, String>> propValueMap = new HashMap<>(); // member number -> property number -> property value number

	/**
	 * Rules for each requested member and property: a changed value updates the first existing
	 * row, and a null value deletes it. Extra rows for the same property are deleted. With no
	 * existing row, a known value is inserted. Properties absent from the request keep their rows.
	 */
	private void afterUpdate(@NotNull ApiObject apiObject, @NotNull Map<String, DynamicObject> memberMap) {
		if (apiObject.members.isEmpty()) {
			return;
		}
		if (!memberMap.isEmpty()) {
			List<Object> memberIds = memberMap.values().stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			List<Map<String, Object>> memberPropValue = CustomPropertyUtils.queryAllPropertyValue(memberIds);

			// Member id, then property number, then pairs of property value id and entry id, in
			// query order.
			Map<Long, Map<String, List<Long[]>>> existPropMap = Maps.newHashMap();
			List<Object[]> insParams = Lists.newLinkedList();
			List<Object[]> upParams = Lists.newLinkedList();
			List<Object> delParams = Lists.newLinkedList();

			IModelCacheHelper modelCacheHelper = getModelCache(apiObject.model.getLong("id"));

			// load the existing property values not yet known
			Set<Long> propValueIds = Sets.newHashSetWithExpectedSize(memberPropValue.size());
			for (Map<String, Object> entry : memberPropValue) {
				propValueIds.add((Long) entry.get("fpropertyvalueid"));
			}
			// Values already loaded by beforeUpdate are not fetched again.
			propValueIds.removeAll(valueIdMap.keySet());
			if (!propValueIds.isEmpty()) {
				Map<Object, DynamicObject> customPropValues = CustomPropertyUtils.getCustomPropertyValue(propValueIds, null);
				if (customPropValues != null && !customPropValues.isEmpty()) {
					valueIdMap.putAll(customPropValues);
					// Rebuilt so that property number lookups also cover values that only existing
					// rows refer to.
					valueNumIdMap = valueIdMap.values().stream().collect(Collectors.groupingBy(o -> o.getDynamicObject("property").getString("number"), Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id"))));
				}
			}
			for (Map<String, Object> entry : memberPropValue) {
				Long memberId = (Long) entry.get("fid");
				Long propValueId = (Long) entry.get("fpropertyvalueid");
				DynamicObject propValue = valueIdMap.get(propValueId);
				// A row whose value cannot be loaded is skipped, so it is neither counted for seq
				// nor deleted.
				if (propValue != null) {
					DynamicObject prop = propValue.getDynamicObject("property");
					String propNumber = prop.getString("number");
					Map<String, List<Long[]>> existValueMap = existPropMap.computeIfAbsent(memberId, f -> new HashMap<>());
					List<Long[]> oldValues = existValueMap.computeIfAbsent(propNumber, f -> new ArrayList<>());
					oldValues.add(new Long[] { propValueId, (Long) entry.get("fentryid") });
				}
			}

			if (propValueMap != null && !propValueMap.isEmpty()) {
				for (Map.Entry<String, Map<String, String>> entry : propValueMap.entrySet()) {
					String memberNumber = entry.getKey();
					Map<String, String> propMap = entry.getValue();
					if (!memberMap.containsKey(StringUtils.toTrimString(memberNumber))) { // member not accepted for update, skip
						continue;
					}

					// The model cache supplies the member id, which keys existPropMap and the
					// inserted rows.
					Member member = modelCacheHelper.getMember(apiObject.dimNumber, memberNumber);
					if (member != null) {
						Map<String, List<Long[]>> existValueMap = existPropMap.get(member.getId());
						int seq = existValueMap == null ? 0 : existValueMap.size();
						for (Map.Entry<String, String> propEntry : propMap.entrySet()) {
							String propNumber = propEntry.getKey();
							String propValueNumber = propEntry.getValue();

							// getOrDefault handles a property with no loaded values, and a null
							// value number simply yields a null id.
							Long propValueId = valueNumIdMap.getOrDefault(propNumber, Collections.emptyMap()).get(propValueNumber);
							// An unknown non-empty value number leaves that property's rows as
							// they are; an empty or null number goes on as a clear.
							if (StringUtils.isNotEmpty(propValueNumber) && IDUtils.isNull(propValueId)) { // unknown property value, skip
								continue;
							}

							List<Long[]> oldValues = null;
							if (existValueMap != null) {
								oldValues = existValueMap.get(propNumber);
							}
							if (oldValues != null && !oldValues.isEmpty()) {
								// The first row is kept, updated in place if needed; the loop
								// below deletes the rest.
								Long[] existIds = oldValues.get(0);
								Long oldPropValueId = existIds[0];
								Long entryId = existIds[1];
								if (IDUtils.isNotNull(propValueId)) {
									// compareTo compares the Long values, where == would compare
									// object references.
									if (propValueId.compareTo(oldPropValueId) != 0) { // value changed
										Object[] sqlParam = { propValueId, entryId };
										upParams.add(sqlParam);
									}
								} else { // value cleared
									delParams.add(entryId);
								}
								// remove duplicate values of the same property
								int in = oldValues.size();
								for (int i = 1; i < in; i++) {
									delParams.add(oldValues.get(i)[1]);
								}
							} else { // no existing value for this property
								// A null id with no existing row means there is nothing to clear.
								if (IDUtils.isNotNull(propValueId)) {
									// fseq counts on from the number of properties the member
									// already has values for. A member with values for two
									// properties gets fseq 3, then 4 for a second new one.
									Object[] sqlParam = { member.getId(), DBServiceHelper.genGlobalLongId(), ++seq, propValueId };
									insParams.add(sqlParam);
								}
							}
						}
					}
				}
			}

			// The database is touched only when at least one change was collected.
			if (!insParams.isEmpty() || !delParams.isEmpty() || !upParams.isEmpty()) {
				try {
					if (!delParams.isEmpty()) {
						// Deletes are sent in batches of up to 100 entry ids per statement.
						String deleteSql = "delete from t_eb_memberpropertyvalue where fentryid in (" + SqlBatchUtils.getBatchParamsSql(100) + ")";
						SqlBatchUtils.executeBatch(deleteSql, delParams, 100);
					}
					if (!upParams.isEmpty()) {
						String upSql = "update t_eb_memberpropertyvalue set fpropertyvalueid = ? where fentryid = ?";
						DB.executeBatch(BgBaseConstant.epm, upSql, upParams);
					}
					if (!insParams.isEmpty()) {
						String insertSql = "insert into t_eb_memberpropertyvalue(fid, fentryid, fseq, fpropertyvalueid) values (?,?,?,?)";
						DB.executeBatch(BgBaseConstant.epm, insertSql, insParams);
					}
				} finally {
					// The member entity cache is cleared even if a batch fails, so later reads go
					// back to the database.
					CacheServiceHelper.clearEntityCache(apiObject.getMemberModel());
				}
			}
		}
	}

	/**
	 * Checks run in this order: the member is in the model cache, it is not preset, the user has
	 * write permission, and it was loaded from the database. Each failure throws a KDBizException,
	 * which $update records. id, modifytime and modifier are always set. The other fields change
	 * only when a non-empty string is sent, so a blank or missing value keeps the stored one.
	 */
	private DynamicObject transObject(ApiObject apiObject, Map<String, Object> object, IModelCacheHelper modelCacheHelper, Map<Object, DynamicObject> memberMap) {
		if (apiObject == null || object == null || modelCacheHelper == null) {
			return null;
		}

		String number = StringUtils.toTrimString(object.get("number"));
		Member cacheMember = modelCacheHelper.getMember(apiObject.dimNumber, number);
		if (cacheMember == null) {
			throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458\u7f16\u7801%1\u4e0d\u5b58\u5728", "CommonApi_19", "epm-eb-mservice", number));
		}

		if (PERESET.contains(number)) {
			throw new KDBizException(ResManager.loadResFormat("\u4e0d\u80fd\u66f4\u65b0\u7cfb\u7edf\u9884\u7f6e\u6210\u5458(%1)", "CommonApi_40", "epm-eb-mservice", number));
		}

		Long userId = UserUtils.getUserId();
		Long modelId = apiObject.model.getLong("id");
		Long busModelId = apiObject.busModelId;

		if (!verifyPermission(userId, modelId, busModelId, apiObject.dimNumber, number, DimMembPermType.WRITE)) {
			throw new KDBizException(ResManager.loadResFormat("\u7528\u6237(%1)\u6ca1\u6709\u66f4\u65b0\u7ef4\u5ea6\u6210\u5458(%2)\u7684\u5199\u5165\u6743\u9650", "CommonApi_39",
					"epm-eb-mservice", UserUtils.getUserName(), number));
		}
		String entityNumber = apiObject.getMemberModel();
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObject member = memberMap.get(cacheMember.getId());
		// This uses the same message key as the cache check above.
		if (member == null) {
			throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458\u7f16\u7801%1\u4e0d\u5b58\u5728", "CommonApi_19", "epm-eb-mservice", number));
		}
		member.set("id", cacheMember.getId());
		member.set("modifytime", apiObject.getTime());
		member.set("modifier", userId);

		Object value = object.get("name");
		if (value instanceof String) {
			String name = (String) value;
			if (StringUtils.isNotEmpty(name)) {
				// The length is checked against the member entity's metadata before the value is
				// set.
				if (!verifyMetaLength(dt, "name", name)) {
					throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458(%1)\u7684\u540d\u79f0\u957f\u5ea6\u5927\u4e8e\u5143\u6570\u636e\u5b9a\u4e49\u957f\u5ea6", "CommonApi_41",
							"epm-eb-mservice", number));
				}
				member.set("name", name);
			}
		}

		// The simple name is applied only when hasSimpleName allows it for this request.
		if (hasSimpleName(apiObject)) {
			value = object.get("simplename");
			if (value instanceof String) {
				String simpleName = (String) value;
				if (StringUtils.isNotEmpty(simpleName)) {
					if (!verifyMetaLength(dt, "simplename", simpleName)) {
						throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458(%1)\u7684\u7b80\u79f0\u957f\u5ea6\u5927\u4e8e\u5143\u6570\u636e\u5b9a\u4e49\u957f\u5ea6", "CommonApi_42",
								"epm-eb-mservice", number));
					}
					member.set("simplename", simpleName);
				}
			}
		}

		value = object.get("description");
		if (value instanceof String) {
			String description = (String) value;
			if (StringUtils.isNotEmpty(description)) {
				if (!verifyMetaLength(dt, "description", description)) {
					throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458(%1)\u7684\u63cf\u8ff0\u957f\u5ea6\u5927\u4e8e\u5143\u6570\u636e\u5b9a\u4e49\u957f\u5ea6", "CommonApi_47",
							"epm-eb-mservice", number));
				}
				member.set("description", description);
			}
		}

		if (hasAggOprt(apiObject)) {
			value = object.get("aggoprt");
			if (value instanceof String) {
				String aggSign = (String) value;
				// Only the ADD, SUBSTRACT and SKIP names are applied. Any other name, including
				// one with no matching enum, leaves aggoprt unchanged without an error.
				AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumByName(aggSign);
				if (oprt == AggOprtEnum.ADD
						|| oprt == AggOprtEnum.SUBSTRACT
						|| oprt == AggOprtEnum.SKIP) {
					member.set("aggoprt", oprt.getSign());
				}
			}
		}
		return member;
	}

	/**
	 * Dispatches on the system dimension: only Entity has a branch, and custom dimensions return
	 * at once.
	 */
	private void transExtObject(@NotNull ApiObject apiObject, @NotNull Map<String, Map<String, Object>> objectMap, @NotNull Map<String, DynamicObject> memberMap, @NotNull IModelCacheHelper modelCacheHelper) {
		SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(apiObject.dimNumber);
		if (dimEnum == null) {
			return;
		}
		switch (dimEnum) {
			case Entity:
				transEntity(apiObject, objectMap, memberMap, modelCacheHelper);
				break;
			default:
				break;
		}
	}

	private void transEntity(@NotNull ApiObject apiObject, @NotNull Map<String, Map<String, Object>> objectMap, @NotNull Map<String, DynamicObject> memberMap, @NotNull IModelCacheHelper modelCacheHelper) {
	}
}
