/*
 * Stand-in for the platform's entity metadata (the platform is the host and can't be had):
 * an entity's table comes from the app's entities.properties, its columns and text lengths
 * from the database.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class EntityMetadataCache {
    private static final Properties ENTITIES = new Properties();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entities.properties")) {
            ENTITIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    private static DynamicObjectType read(String entityNumber) {
        String table = ENTITIES.getProperty(entityNumber);
        if (table == null) {
            throw new IllegalArgumentException("unknown entity " + entityNumber);
        }
        Map<String, Integer> columns = new HashMap<>();
        try (Connection c = DB.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select * from " + table + " where 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.put(md.getColumnLabel(i).toLowerCase(), md.getColumnType(i) == Types.VARCHAR ? md.getPrecision(i) : 0);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        Map<String, String> refs = new HashMap<>();
        ENTITIES.stringPropertyNames().stream().filter(k -> k.startsWith(entityNumber + "."))
                .forEach(k -> refs.put(k.substring(entityNumber.length() + 1), ENTITIES.getProperty(k)));
        return new DynamicObjectType(table, columns, refs);
    }
}
