/*
 * Calls AbstractImpl.verify through an empty subclass for the request keys each case lists, and
 * checks either the ApiObject it fills or the message of the KDBizException it throws. Fixtures
 * load once. Model VE, of type EB, has entity, account and currency members, two entity views and
 * account permissions for user 1. Model VB, of type BG, has a business model, two datasets, one
 * dataset's dimensions and a business model view.
 */
package kd.epm.eb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.impl.AbstractImpl;

class VerifyTest extends TestData {
    private static long ebModel, entityView, busModel, dataset;

    @BeforeAll
    static void data() {
        ebModel = model("VE", "EB");
        long entity = dimension(ebModel, "Entity", "epm_entitymembertree", 1);
        long account = dimension(ebModel, "Account", "epm_accountmembertree", 2);
        long currency = dimension(ebModel, "Currency", "epm_currencymembertree", 3);
        member("t_eb_structofentity", ebModel, entity, "E1", true, "2");
        member("t_eb_structofaccount", ebModel, account, "A0", false, "2");
        member("t_eb_structofaccount", ebModel, account, "A1", true, "2");
        member("t_eb_structofaccount", ebModel, account, "A2", true, "2");
        member("t_eb_structofcurrency", ebModel, currency, "CNY", true, "1");
        entityView = id();
        // V1 has source 2 and VS has source 1, and only V1 is returned as a view.
        sql("insert into t_eb_dimensionview(fid,fmodelid,fdimensionid,fnumber,fsource) values (?,?,?,'V1','2'),(?,?,?,'VS','1')",
                entityView, ebModel, entity, id(), ebModel, entity);
        // A1 gets permission types 1 and 2, A2 only type 1, and A0 none. So saving on A2 is
        // refused for writing, and querying A0 is refused for reading.
        sql("insert into t_eb_dimmembperm(fmodelid,fuserid,fdimnumber,fmembnumber,fpermtype) values (?,1,'Account','A1',1),(?,1,'Account','A2',1)", ebModel, ebModel);
        sql("insert into t_eb_dimmembperm(fmodelid,fuserid,fdimnumber,fmembnumber,fpermtype) values (?,1,'Account','A1',2)", ebModel);

        long model = model("VB", "BG");
        long bEntity = dimension(model, "Entity", "epm_entitymembertree", 1);
        long bAccount = dimension(model, "Account", "epm_accountmembertree", 2);
        dimension(model, "Metric", "epm_metricmembertree", 3);
        dimension(model, "Year", "epm_yearmembertree", 4);
        busModel = id();
        dataset = id();
        long otherDataset = id(), busView = id();
        sql("insert into t_eb_businessmodel(fid,fmodelid,fnumber,fname) values (?,?,'BZ','BZ')", busModel, model);
        sql("insert into t_eb_dataset(fid,fmodelid,fbusmodelid,fnumber,fname) values (?,?,?,'DS1','DS1'),(?,?,?,'DS2','DS2')",
                dataset, model, busModel, otherDataset, model, busModel);
        // DS1 is linked to Entity and Account, while DS2 has no dimension rows.
        sql("insert into t_eb_datasetdim(fid,fdatasetdim) values (?,?),(?,?)", dataset, bEntity, dataset, bAccount);
        sql("insert into t_eb_dimensionview(fid,fmodelid,fdimensionid,fnumber,fsource) values (?,?,?,'BV','2')", busView, model, bEntity);
        // Links the business model to BV as its Entity view.
        sql("insert into t_eb_busmodelview(fid,fdimensionid,fviewid) values (?,?,?)", busModel, bEntity, busView);
    }

    /**
     * params are copied into a mutable HashMap, and the anonymous subclass adds nothing to
     * AbstractImpl.
     */
    private static ApiObject verify(Map<String, Object> params, AbstractImpl.Type type, String... keys) {
        return new AbstractImpl(new LogStats("test:")) {
        }.verify(new HashMap<>(params), keys, type, true);
    }

    private static void assertMessage(String message, Map<String, Object> params, AbstractImpl.Type type, String... keys) {
        assertEquals(message, assertThrows(KDBizException.class, () -> verify(params, type, keys)).getMessage());
    }

    @Test
    void fillsTheApiObjectForAnEbModel() {
        // Each save row is the value followed by one member per dimension, in order; the trailing
        // space in "Entity " is trimmed.
        Map<String, Object> params = ImmutableMap.of("modelNumber", "VE", "dimNumber", "Entity", "viewNumber", "V1",
                "members", Collections.singletonList(ImmutableMap.of("number", "E1")), "dimensions", Arrays.asList("Entity ", "Account", "Currency"),
                "data", Collections.singletonList(Arrays.asList("12.5", "E1", "A1", "CNY")));
        // shrekSaveData and shrekQueryData are keys of verify, and both read the data param.
        ApiObject api = verify(params, AbstractImpl.Type.UPDATE, "modelNumber", "dimNumber", "busModelNumber", "datasetNumber", "viewNumber",
                "members", "dimensions", "shrekSaveData", "currencyNumber");
        assertEquals(ebModel, api.model.getLong("id"));
        assertEquals("epm_entitymembertree", api.getMemberModel());
        assertEquals(entityView, api.view.getLong("id"));
        assertNull(api.busModel);
        assertEquals(1, api.members.size());
        assertArrayEquals(new String[]{"Entity", "Account", "Currency"}, api.dimensions);
        assertEquals(1, api.saveData.size());
        assertEquals("CNY", api.currencyNumber);

        api = verify(ImmutableMap.of("modelNumber", "VE", "dimNumber", "Entity", "viewNumber", "VS", "data", ImmutableMap.of("Account", Arrays.asList("A1", "A2"))),
                AbstractImpl.Type.QUERY, "modelNumber", "dimNumber", "viewNumber", "shrekQueryData");
        // VS has source 1, so no view is set.
        assertNull(api.view);
        // Query data maps a dimension number to its members, which are kept as a set.
        assertEquals(ImmutableSet.of("A1", "A2"), api.filters.get("Account"));
    }

    @Test
    void fillsTheApiObjectFromBusinessModelAndDataset() {
        // The business model number gives busModelId, every dataset of that business model, and
        // the view linked in t_eb_busmodelview.
        ApiObject api = verify(ImmutableMap.of("modelNumber", "VB", "dimNumber", "Entity", "busModelNumber", "BZ"), AbstractImpl.Type.QUERY,
                "modelNumber", "dimNumber", "busModelNumber");
        assertEquals(busModel, api.busModelId);
        assertEquals(ImmutableSet.of("DS1", "DS2"), api.datasetMap.keySet());
        assertEquals("BV", api.view.getString("number"));

        // A dataset number alone fills in the business model number. Metric plus the dataset's two
        // dimensions passes in any order, while Entity and Account alone fail on count, and Year
        // in place of Metric fails on codes. E9 is accepted as a filter even though no such member
        // exists.
        api = verify(ImmutableMap.of("modelNumber", "VB", "datasetNumber", "DS1", "dimensions", Arrays.asList("Metric", "Account", "Entity"),
                "data", ImmutableMap.of("Entity", Collections.singletonList("E9"))), AbstractImpl.Type.QUERY, "modelNumber", "datasetNumber", "dimensions", "shrekQueryData");
        assertEquals(ImmutableSet.of(dataset), api.datasetIdMap.keySet());
        assertEquals("BZ", api.busModelNumber);
        assertEquals(ImmutableSet.of("E9"), api.filters.get("Entity"));
    }

    @Test
    void throwsItsOwnMessages() {
        assertMessage("体系编码为空或者数据格式有误", ImmutableMap.of(), AbstractImpl.Type.UPDATE, "modelNumber");
        assertMessage("体系(NO)不存在", ImmutableMap.of("modelNumber", "NO"), AbstractImpl.Type.UPDATE, "modelNumber");
        assertMessage("维度(Scenario)不存在", ImmutableMap.of("modelNumber", "VE", "dimNumber", "Scenario"), AbstractImpl.Type.UPDATE, "modelNumber", "dimNumber");
        assertMessage("视图(V9)不存在", ImmutableMap.of("modelNumber", "VE", "dimNumber", "Entity", "viewNumber", "V9"), AbstractImpl.Type.UPDATE, "modelNumber", "dimNumber", "viewNumber");
        // A member map without a number is refused.
        assertMessage("维度成员编码参数为空", ImmutableMap.of("members", Collections.singletonList(ImmutableMap.of("name", "x"))), AbstractImpl.Type.UPDATE, "members");
        // ADDNEW also demands a parent number, which UPDATE does not.
        assertMessage("维度成员编码(M1)的父成员编码不能为空或者格式不正确", ImmutableMap.of("members", Collections.singletonList(ImmutableMap.of("number", "M1"))),
                AbstractImpl.Type.ADDNEW, "members");
        // A members value that is not a list is refused.
        assertMessage("维度成员参数为空或者数据格式有误", ImmutableMap.of("members", 5), AbstractImpl.Type.UPDATE, "members");
        assertMessage("业务模型(NO)不存在", ImmutableMap.of("modelNumber", "VB", "busModelNumber", "NO"), AbstractImpl.Type.QUERY, "modelNumber", "busModelNumber");
        assertMessage("数据集(DS1)关联的维度与传入的维度参数数量不一致，请检查", ImmutableMap.of("modelNumber", "VB", "datasetNumber", "DS1",
                "dimensions", Arrays.asList("Entity", "Account")), AbstractImpl.Type.QUERY, "modelNumber", "datasetNumber", "dimensions");
        assertMessage("数据集(DS1)关联的维度与传入的维度参数编码不一致，请检查", ImmutableMap.of("modelNumber", "VB", "datasetNumber", "DS1",
                "dimensions", Arrays.asList("Entity", "Account", "Year")), AbstractImpl.Type.QUERY, "modelNumber", "datasetNumber", "dimensions");
        // Query data may filter only dimensions of the dataset.
        assertMessage("查询的维度编码(Year)不在数据集(DS1)关联的维度范围内", ImmutableMap.of("modelNumber", "VB", "datasetNumber", "DS1",
                "data", ImmutableMap.of("Year", Collections.singletonList("2026"))), AbstractImpl.Type.QUERY, "modelNumber", "datasetNumber", "shrekQueryData");
        // One mutable map is reused, and its data is replaced before each case.
        Map<String, Object> save = new HashMap<>(ImmutableMap.of("modelNumber", "VE", "dimensions", Arrays.asList("Entity", "Account", "Currency")));
        String[] saveKeys = {"modelNumber", "dimensions", "shrekSaveData"};
        // Three dimensions need four items, the value and three members, so three items fail on
        // length.
        save.put("data", Collections.singletonList(Arrays.asList("1", "E1", "A1")));
        assertMessage("保存的数据长度不正确", save, AbstractImpl.Type.UPDATE, saveKeys);
        save.put("data", Collections.singletonList(Arrays.asList("abc", "E1", "A1", "CNY")));
        assertMessage("保存的数据的度量值必须为数值格式", save, AbstractImpl.Type.UPDATE, saveKeys);
        // A0 is not a leaf, so no value can be saved on it.
        save.put("data", Collections.singletonList(Arrays.asList("1", "E1", "A0", "CNY")));
        assertMessage("维度成员(A0)不是明细成员", save, AbstractImpl.Type.UPDATE, saveKeys);
        // A2 carries only permission type 1, which does not allow writing, and the message prints
        // the whole row.
        save.put("data", Collections.singletonList(Arrays.asList("1", "E1", "A2", "CNY")));
        assertMessage("用户(admin)没有保存的数据([1, E1, A2, CNY])的写入权限", save, AbstractImpl.Type.UPDATE, saveKeys);
        // A0 has no permission row for user 1, so reading it is refused.
        assertMessage("用户(admin)没有维度(Account)下维度成员(A0)的读取权限", ImmutableMap.of("modelNumber", "VE",
                "data", ImmutableMap.of("Account", Lists.newArrayList("A0"))), AbstractImpl.Type.QUERY, "modelNumber", "shrekQueryData");
        // The currency number is checked against the currency members.
        assertMessage("币别(USD)不存在", ImmutableMap.of("modelNumber", "VE", "currencyNumber", "USD"), AbstractImpl.Type.UPDATE, "modelNumber", "currencyNumber");
    }
}
