/*
 * Answers two questions for query analysis: whether a table name belongs to a database's system
 * tables, and how to wrap a SQL statement in that database's EXPLAIN syntax. System table names
 * come from one classpath text file per database type. Each file is read once and cached per type
 * for the life of the class. beSystemTable then matches the given name against that list by
 * prefix.
 */
package kd.bos.db.queryanalyzer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.db.DBType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * tools to do the query analyzer job
 */
public class QueryAnalyzerSQL
{

    private static final Log log = LogFactory.getLog("DB");
    private static final String FILE_PATH_TEMPLATE = "/system_tables/%s.txt";
    /**
     * Keyed by the lower-cased DBType name and holds one list per type, including the empty or
     * partial lists left by a missing or failed file.
     */
    private static final ConcurrentHashMap<String, List<String>> SYSTEM_TABLE_CACHE = new ConcurrentHashMap<>();

    // 按数据库类型从资源文件加载系统表名并缓存
    private static List<String> loadSystemTables(DBType dbType) {
        String key = dbType.name().toLowerCase();
        // computeIfAbsent runs the loader at most once per key, and nothing clears the cache, so a
        // list is never reloaded. For example, DBType.MySQL gives key mysql and path
        // /system_tables/mysql.txt.
        return SYSTEM_TABLE_CACHE.computeIfAbsent(key, fileName -> {
            String filePath = String.format(FILE_PATH_TEMPLATE, fileName);
            List<String> tableNames = new ArrayList<>();
            try (InputStream in = QueryAnalyzerSQL.class.getResourceAsStream(filePath)) {
                if (in == null) {
                    log.warn("数据库类型为:{}, 资源文件:{}不存在", dbType, filePath);
                    return Collections.emptyList();
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    // Lines are kept as read, without trimming, and blank ones are dropped; the
                    // reader uses the platform default charset.
                    while((line = reader.readLine()) != null) {
                        if (!StringUtils.isBlank(line)) {
                            tableNames.add(line);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only logged, and the lines read before the failure are returned and
                // cached as the full list.
                log.error("初始化数据库类型为:{},文件名为{}的数据库系统表信息失败", dbType, filePath, e);
            }
            return tableNames;
        });
    }

    public static boolean beSystemTable(String table, DBType dbType){
        if (StringUtils.isBlank(table)) {
            return false;
        }
        List<String> tableNames = loadSystemTables(dbType);
        for (String tableName : tableNames) {
            // For DM a prefix match on the given table is enough. For other types the match is
            // exact, or the given table starts with a listed name. For example, "sys" does not
            // match a listed "sysobjects".
            if (DBType.DM == dbType && table.startsWith(tableName)) {
                return true;
            } else if (table.equals(tableName) || table.startsWith(tableName)) {
                return true;
            }
        }
        return false;
    }
    public static String getExplainSql(String sql,DBType dbType){
        switch (dbType){
            case Oracle:
            case OceanBase_Oracle:
                return "/*dialect*/explain PLAN FOR " + sql;
            case PostgreSQL:
            case MySQL:
            case PolarDB:
            case GaussDB:
            case KingBase:
            case TDSQL:
            case TiDB:
            case Vastbase:
            case YasDB:
            case Gbase:
            case GoldenDB:
            case GaussDB_Oracle:
            case Oscar:
                return "/*dialect*/explain " + sql;
            case DM:
                return "/*dialect*/EXPLAIN FOR " + sql;
            default:
                throw new KDException(BosErrorCode.unknownDbType, Resources.get("bos-dbengine","ExplainSql_1","explain sql not support the dbType:%s", dbType));
        }
    }
}
