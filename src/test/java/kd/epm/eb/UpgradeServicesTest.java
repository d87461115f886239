/*
 * Runs two upgrade services through beforeExecuteSqlWithResult with fixed arguments and checks the
 * rows they leave. The language upgrade must add a zh_CN row only to records that have no language
 * row at all. It must also keep succeeding when a language table is missing, and add nothing on a
 * second run. The dimension relation upgrade must write one entry per dimension, fill base views,
 * move member ids into generic columns, skip schemes it has already migrated, and roll back a
 * failing run.
 */
package kd.epm.eb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.service.upgrade.UpgradeResult;

class UpgradeServicesTest extends TestData {
    private static UpgradeResult upgrade(String service) throws Exception {
        return (UpgradeResult) call(service, "beforeExecuteSqlWithResult", "1", "1", "epm", "upgrade.sql");
    }

    @Test
    void languageUpgradeAddsZhCnRowsOnceAndSkipsMissingTables() throws Exception {
        long busModel = id(), translated = id(), dataset = id(), scenario = id();
        sql("insert into t_eb_businessmodel(fid,fnumber,fname) values (?,'B1','业务模型'),(?,'B2','已翻译')", busModel, translated);
        // B2 already has an en_US row, so no zh_CN row may be added for it.
        sql("insert into t_eb_businessmodel_l(fpkid,fid,flocaleid,fname) values (?,?,'en_US','translated')", "pk" + translated, translated);
        sql("insert into t_eb_dataset(fid,fnumber,fname) values (?,'D1','数据集')", dataset);
        sql("insert into t_eb_applicationscenario(fid,fnumber,fname) values (?,'S1','场景')", scenario);
        // With the scenario language table dropped, the service meets a missing table; the finally
        // block recreates it for later tests.
        sql("drop table t_eb_applicationscenario_l");
        try {
            assertTrue(upgrade("LanguageUpgradeService").isSuccess());
            // A second run must succeed without adding a second row for B1.
            assertTrue(upgrade("LanguageUpgradeService").isSuccess());
        } finally {
            sql("create table t_eb_applicationscenario_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fname varchar(100))");
        }
        List<Row> rows = rows("select fpkid,flocaleid,fname from t_eb_businessmodel_l where fid = ?", busModel);
        assertEquals(1, rows.size());
        assertEquals("zh_CN", rows.get(0).getString("flocaleid"));
        assertEquals("业务模型", rows.get(0).getString("fname"));
        assertEquals(1, rows("select fid from t_eb_businessmodel_l where fid = ?", translated).size());
        assertEquals("数据集", rows("select fname from t_eb_dataset_l where fid = ? and flocaleid = 'zh_CN'", dataset).get(0).getString("fname"));
    }

    private static long relation(long modelId, long dim1, Long view1, long dim2, Long view2) {
        long id = id();
        sql("insert into t_eb_dimensionrelation(fid,fmodelid,fdimension1,fdimensionview1,fdimension2,fdimensionview2) values (?,?,?,?,?,?)",
                id, modelId, dim1, view1, dim2, view2);
        return id;
    }

    /**
     * Column names go into the SQL text, so each call picks the legacy member columns. fdimension3
     * starts at 9 so that its reset to 0 can be seen.
     */
    private static long memberRelation(long relationId, String column1, long member1, String column2, long member2, String customNumber2) {
        long id = id();
        sql("insert into t_eb_dimmemberrelation(fid,frelationid," + column1 + "," + column2 + ",fcustomdimnumber2,fdimension3) values (?,?,?,?,?,9)",
                id, relationId, member1, member2, customNumber2);
        return id;
    }

    private static List<Row> entries(long relationId) {
        return rows("select fseq,fdimension,fdimview from t_eb_dimensionrelation_e where fid = ? order by fseq", relationId);
    }

    @Test
    void dimensionRelationMigratesEachSchemeOnceFillingBaseViews() throws Exception {
        long model = model("DRM", "EB");
        long entity = dimension(model, "Entity", "epm_entitymembertree", 1);
        long account = dimension(model, "Account", "epm_accountmembertree", 2);
        long version = dimension(model, "Version", "epm_versionmembertree", 3);
        long custom = dimension(model, "CC", "epm_userdefinedmembertree", 4);
        long entityView = id(), customView = id(), ownView = id();
        sql("insert into t_eb_dimensionview(fid,fmodelid,fdimensionid,fsource) values (?,?,?,'1'),(?,?,?,'1'),(?,?,?,'2')",
                entityView, model, entity, customView, model, custom, ownView, model, custom);

        // two preset dimensions other than Entity: no base view is looked up
        long presetOnly = relation(model, account, 0L, version, null);
        long straight = memberRelation(presetOnly, "faccount", 11, "fversion", 12, "Version");
        // Its first dimension id matches no dimension, and no entries are written for it.
        long unknownDim = relation(model, id(), 0L, version, 0L);
        assertTrue(upgrade("DimensionRelationService").isSuccess());
        assertEquals(2, entries(presetOnly).size());
        // Entries follow the relation's dimension order, with Account first, and the affect range
        // is set to 1.
        assertEquals(account, entries(presetOnly).get(0).getLong("fdimension"));
        assertEquals("1", rows("select faffectrange from t_eb_dimensionrelation where fid = ?", presetOnly).get(0).getString("faffectrange"));
        Row moved = rows("select * from t_eb_dimmemberrelation where fid = ?", straight).get(0);
        // The account and version ids move to fdimension1 and fdimension2, in that order.
        assertEquals(11L, moved.getLong("fdimension1"));
        assertEquals(12L, moved.getLong("fdimension2"));
        assertEquals(0L, moved.getLong("fdimension3"));
        assertTrue(entries(unknownDim).isEmpty());

        // Entity names no view, so it gets its view with source 1. The custom dimension keeps the
        // view it names, even though a source 1 view also exists for it.
        long withViews = relation(model, entity, null, custom, ownView);
        // Here the member ids come out swapped, 22 then 21, with fcustomdimnumber2 set to Entity.
        long reversed = memberRelation(withViews, "fentity", 21, "fcustomdim2", 22, "Entity");
        assertTrue(upgrade("DimensionRelationService").isSuccess());
        List<Row> entries = entries(withViews);
        assertEquals(entityView, entries.get(0).getLong("fdimview"));
        assertEquals(ownView, entries.get(1).getLong("fdimview"));
        moved = rows("select * from t_eb_dimmemberrelation where fid = ?", reversed).get(0);
        assertEquals(22L, moved.getLong("fdimension1"));
        assertEquals(21L, moved.getLong("fdimension2"));
        // presetOnly still has two entries, so the second run did not migrate it again.
        assertEquals(2, entries(presetOnly).size());

        // a failure after the read loop rolls back the entries already inserted
        long failing = relation(model, custom, null, entity, entityView);
        // The check lets every relation but this one hold an affect range, so the run fails on it.
        sql("alter table t_eb_dimensionrelation add constraint ck_fail check (fid <> " + failing + " or faffectrange is null)");
        try {
            UpgradeResult result = upgrade("DimensionRelationService");
            assertFalse(result.isSuccess());
            // Neither its entries nor its affect range survive the failed run.
            assertTrue(entries(failing).isEmpty());
            assertNull(rows("select faffectrange from t_eb_dimensionrelation where fid = ?", failing).get(0).getString("faffectrange"));
        } finally {
            sql("alter table t_eb_dimensionrelation drop constraint ck_fail");
        }
    }
}
