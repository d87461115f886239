/*
 * Calls MemberService update on a model numbered MU and judges each batch by three things: its
 * success list, its error map keyed by member number, and the rows left in the tables. A custom
 * dimension batch covers base fields, the aggregation operator and property values, including a
 * value number that two properties share. An entity dimension batch then sends one member that is
 * accepted and one member for each rejection: an overlong name, source 1, permission type 1, a
 * member manager row for another user, and an unknown number.
 */
package kd.epm.eb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;

class MemberUpdateTest extends TestData {
    private static final String ENTITY_TABLE = "t_eb_structofentity";
    private static final String CUSTOM_TABLE = "t_eb_structofdefined";

    /**
     * Sends the members as one list of maps under model MU, so each test must create its model
     * with that number.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> update(String dimNumber, Map<?, ?>... members) throws Exception {
        return (Map<String, Object>) call("MemberService", "update",
                ImmutableMap.of("modelNumber", "MU", "dimNumber", dimNumber, "members", Arrays.asList(members)));
    }

    /**
     * Throws when no row has that id, since get(0) runs on an empty list.
     */
    private static Row member(String table, long id) {
        return rows("select * from " + table + " where fid = ?", id).get(0);
    }

    @Test
    void updatesMembersAndPropertyValuesOfCustomAndEntityDimensions() throws Exception {
        long model = model("MU", "EB");
        long entity = dimension(model, "Entity", "epm_entitymembertree", 1);
        long custom = dimension(model, "CC", "epm_userdefinedmembertree", 2);
        long c1 = member(CUSTOM_TABLE, model, custom, "C1", true, "2");
        long c2 = member(CUSTOM_TABLE, model, custom, "C2", true, "2");
        long c3 = member(CUSTOM_TABLE, model, custom, "C3", true, "2");
        long color = id(), red = id(), blue = id(), size = id();
        sql("insert into t_eb_customproperty(fid,fmodelid,fdimensionid,fnumber) values (?,?,?,'color'),(?,?,?,'size')", color, model, custom, size, model, custom);
        // a value of another property shares the number "red"
        sql("insert into t_eb_custompropertyvalue(fid,fpropertyid,fnumber) values (?,?,'red'),(?,?,'blue'),(?,?,'red')", red, color, blue, color, id(), size);
        // C1 holds red, C3 holds blue at seq 1 and red at seq 2, and C2 holds no value yet.
        long c1Entry = id();
        sql("insert into t_eb_memberpropertyvalue(fid,fentryid,fseq,fpropertyvalueid) values (?,?,1,?),(?,?,1,?),(?,?,2,?)",
                c1, c1Entry, red, c3, id(), blue, c3, id(), red);

        // C3 is built through fastjson because ImmutableMap rejects null values, and its null
        // color clears both of C3's rows.
        Map<String, Object> result = update("CC",
                ImmutableMap.of("number", "C1", "name", "新名称", "simplename", "简称", "description", "描述", "aggoprt", "SUBSTRACT", "prop.color.number", "blue"),
                ImmutableMap.of("number", "C2", "prop.color.number", "red"),
                JSON.parseObject("{\"number\":\"C3\",\"prop.color.number\":null}"));
        assertEquals(ImmutableSet.of("C1", "C2", "C3"), ImmutableSet.copyOf((Collection<?>) result.get("success")));
        assertTrue(((Map<?, ?>) result.get("errors")).isEmpty());
        Row row = member(CUSTOM_TABLE, c1);
        assertEquals("新名称", row.getString("fname"));
        assertEquals("简称", row.getString("fsimplename"));
        assertEquals("描述", row.getString("fdescription"));
        // SUBSTRACT is stored as the sign '-'.
        assertEquals("-", row.getString("faggoprt"));
        assertEquals(1L, row.getLong("fmodifierid"));
        assertNotNull(row.get("fmodifytime"));
        assertEquals("C2", member(CUSTOM_TABLE, c2).getString("fname"));
        // Two rows remain: C1's row, rewritten to blue under its old entry id, and C2's new red,
        // which resolves to color's red and not to size's.
        List<Row> values = rows("select fid,fentryid,fpropertyvalueid from t_eb_memberpropertyvalue where fid in (?,?,?) order by fid", c1, c2, c3);
        assertEquals(2, values.size());
        assertEquals(c1Entry, values.get(0).getLong("fentryid"));
        assertEquals(blue, values.get(0).getLong("fpropertyvalueid"));
        assertEquals(c2, values.get(1).getLong("fid"));
        assertEquals(red, values.get(1).getLong("fpropertyvalueid"));
        // The version is bumped once for the whole batch of three members.
        assertEquals(1L, rows("select fversion from t_eb_dimension where fid = ?", custom).get(0).getLong("fversion"));

        // E1 is not a leaf, yet its rename is accepted.
        long e1 = member(ENTITY_TABLE, model, entity, "E1", false, "2");
        long e2 = member(ENTITY_TABLE, model, entity, "E2", true, "2");
        member(ENTITY_TABLE, model, entity, "E3", true, "1");
        member(ENTITY_TABLE, model, entity, "E4", true, "2");
        long e5 = member(ENTITY_TABLE, model, entity, "E5", true, "2");
        // E4 is left out here so that its only permission row, inserted next, has type 1.
        for (String number : new String[]{"E1", "E2", "E3", "E5"}) {
            sql("insert into t_eb_dimmembperm(fmodelid,fuserid,fdimnumber,fmembnumber,fpermtype) values (?,1,'Entity',?,2)", model, number);
        }
        sql("insert into t_eb_dimmembperm(fmodelid,fuserid,fdimnumber,fmembnumber,fpermtype) values (?,1,'Entity','E4',1)", model);
        // E5 has a type 2 permission like E1, but it also has a manager row for user 99, and that
        // alone sets it apart.
        sql("insert into t_eb_membermanager(fmodelid,fdimensionid,fmemberid,fuserid) values (?,?,?,99)", model, entity, e5);

        result = update("Entity", ImmutableMap.of("number", "E1", "name", "组织一"), ImmutableMap.of("number", "E2", "name", Strings.repeat("长", 101)),
                ImmutableMap.of("number", "E3", "name", "x"), ImmutableMap.of("number", "E4", "name", "x"),
                ImmutableMap.of("number", "E5", "name", "x"), ImmutableMap.of("number", "EX", "name", "x"));
        assertEquals(ImmutableSet.of("E1"), ImmutableSet.copyOf((Collection<?>) result.get("success")));
        Map<?, ?> errors = (Map<?, ?>) result.get("errors");
        // These messages come from ResManager with their resource keys and the member number, plus
        // admin as the user for E4.
        assertEquals(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458(%1)\u7684\u540d\u79f0\u957f\u5ea6\u5927\u4e8e\u5143\u6570\u636e\u5b9a\u4e49\u957f\u5ea6", "CommonApi_41", "epm-eb-mservice", "E2"), errors.get("E2"));
        assertEquals(ResManager.loadResFormat("\u4e0d\u80fd\u66f4\u65b0\u7cfb\u7edf\u9884\u7f6e\u6210\u5458(%1)", "CommonApi_40", "epm-eb-mservice", "E3"), errors.get("E3"));
        assertEquals(ResManager.loadResFormat("\u7528\u6237(%1)\u6ca1\u6709\u66f4\u65b0\u7ef4\u5ea6\u6210\u5458(%2)\u7684\u5199\u5165\u6743\u9650", "CommonApi_39", "epm-eb-mservice", "admin", "E4"), errors.get("E4"));
        assertEquals("无该成员的编辑权限，不能进行更新操作", errors.get("E5"));
        assertEquals("维度成员不存在", errors.get("EX"));
        assertEquals("组织一", member(ENTITY_TABLE, e1).getString("fname"));
        // The rejected member keeps its name, so a failed member writes nothing.
        assertEquals("E2", member(ENTITY_TABLE, e2).getString("fname"));
        // The entity dimension also ends at version 1, even though five of its six members failed.
        assertEquals(1L, rows("select fversion from t_eb_dimension where fid = ?", entity).get(0).getLong("fversion"));
    }
}
