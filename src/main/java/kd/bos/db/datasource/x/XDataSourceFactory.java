/*
 * Builds pooled XDataSource instances backed by DBCP, Druid or HikariCP from a Properties object,
 * forcing auto-commit on and naming each pool after the data source name, with every character
 * other than an ASCII letter or digit replaced by '_'. The DBCP and Druid paths let their own
 * factories read the properties. The Hikari path starts from the DBConfig pool limits, applies
 * selected overrides from the properties, forwards keys prefixed with dataSource. to the driver,
 * and takes the URL, driver and credentials from DBConfig.
 */
package kd.bos.db.datasource.x;

import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

public class XDataSourceFactory {

    private static final Log log = LogFactory.getLog(XDataSourceFactory.class);

    /**
     * 使用 dbcp 数据原管理
     * @param dsName 数据源名称
     * @param configProperties 配置信息
     * @return dbcp 初始化的数据源
     * @throws Exception
     */
    public static XDataSource dbcpDataSource(String dsName, Properties configProperties) throws Exception {

        // The factory reads the pool settings from the properties; the JMX name and auto-commit
        // set next override whatever values those held.
        BasicDataSource ds = BasicDataSourceFactory.createDataSource(configProperties);
        // 设置部分 XDataSource 需要的默认参数
        ds.setJmxName(maskJMXName(dsName));
        ds.setDefaultAutoCommit(Boolean.TRUE);

        return new DBCPDataSource(ds);
    }

    /**
     * 使用 druid 的数据源管理
     * @param dsName 数据源名称
     * @param configProperties 配置信息
     * @return druid 初始化数据源
     * @throws Exception
     */
    public static XDataSource druidDataSource(String dsName, Properties configProperties) throws Exception {

        // The cast relies on DruidDataSourceFactory returning its own DruidDataSource type; the
        // name set below replaces any name given in the properties.
        com.alibaba.druid.pool.DruidDataSource ds = (com.alibaba.druid.pool.DruidDataSource)DruidDataSourceFactory.createDataSource(configProperties);
        ds.setName(maskJMXName(dsName));
        ds.setDefaultAutoCommit(true);

        return new DruidDataSource(ds);

    }

    public static XDataSource hikariDataSource(String dsName, DBConfig db, Properties configProperties) throws Exception {

        HikariConfig config = new HikariConfig();
        // Defaults are a 10-minute idle timeout and a 10-second validation timeout; each can be
        // overridden below.
        long idleTimeout = TimeUnit.MINUTES.toMillis(10);
        long validationTimeout = TimeUnit.SECONDS.toMillis(10);
        long maxLifetime = 0; // unlimited lifetime

        // 设置使用配置中默认值
        config.setConnectionTimeout(db.getPoolMaxWait());
        config.setMinimumIdle(db.getPoolMinIdle());
        config.setMaximumPoolSize(db.getPoolMaxActive());
        config.setIdleTimeout(idleTimeout);
        config.setValidationTimeout(validationTimeout);
        config.setMaxLifetime(maxLifetime);

        // All overrides share one try block, so the first unparsable value stops the rest: with
        // connectionTimeout=3000 and maxLifetime=abc, the timeout is applied, the
        // NumberFormatException is logged, and leakDetectionThreshold is never read. Values
        // applied before the failure stay in place.
        try {
            // 根据参数调整部分设置,配置错误将跳过错误配置(尽量兼容所有配置)
            if (configProperties.containsKey("connectionTimeout")) {
                config.setConnectionTimeout(Long.parseLong(configProperties.getProperty("connectionTimeout")));
            }

            if (configProperties.containsKey("minimumIdle")) {
                config.setMinimumIdle(Integer.parseInt(configProperties.getProperty("minimumIdle")));
            }

            if (configProperties.containsKey("maximumPoolSize")) {
                config.setMaximumPoolSize(Integer.parseInt(configProperties.getProperty("maximumPoolSize")));
            }

            if (configProperties.containsKey("idleTimeout")) {
                config.setIdleTimeout(Long.parseLong(configProperties.getProperty("idleTimeout")));
            }

            if (configProperties.containsKey("validationTimeout")) {
                config.setValidationTimeout(Long.parseLong(configProperties.getProperty("validationTimeout")));
            }

            if (configProperties.containsKey("maxLifetime")) {
                config.setMaxLifetime(Long.parseLong(configProperties.getProperty("maxLifetime")));
            }

            if (configProperties.containsKey("leakDetectionThreshold")) {
                config.setLeakDetectionThreshold(Long.parseLong(configProperties.getProperty("leakDetectionThreshold")));
            }

        } catch (Throwable e){
            // catch all 允许所有的错误
            log.warn("数据源配置信息不正确，将使用缺省配置。error_config=" + configProperties, e);
        }


        // 设置额外的参数
        Properties dataSourceProperties = config.getDataSourceProperties();
        // A key such as dataSource.cachePrepStmts becomes cachePrepStmts in the driver properties;
        // the routeKey written right after the loop replaces any dataSource.routeKey, and
        // Properties rejects a null route key with a NullPointerException.
        for (String key : configProperties.stringPropertyNames()) {
            if (key.startsWith("dataSource.")) {
                dataSourceProperties.setProperty(key.substring("dataSource.".length()),
                        configProperties.getProperty(key));
            }
        }

        // 设置路由相关的信息
        dataSourceProperties.setProperty("routeKey", db.getRouteKey());

        // 基础的连接信息
        config.setDriverClassName(db.getDriver());
        // The URL, driver and credentials come from DBConfig; configProperties entries for them
        // are not read here.
        config.setJdbcUrl(db.getUrl());
        config.setUsername(db.getUser());
        config.setPassword(db.getPassword());

        // 测试数据库连接的可用性，执行的查询语句
        config.setConnectionTestQuery("SELECT 1");
        // 连接池的名称
        config.setPoolName(maskJMXName(dsName));
        // 默认自动提交
        config.setAutoCommit(true);

        return new XHikariDataSource(new HikariDataSource(config));

    }

    /**
     * 生成JMX命名
     *
     * @param dsName 数据源名称
     * @return JMX命名
     */
    private static String maskJMXName(String dsName) {
        // The name "ds-main.01" becomes "ds_main_01"; non-ASCII letters such as accented ones also
        // turn into '_', and a null name throws NullPointerException.
        StringBuilder s = new StringBuilder(dsName.length());
        for (char ch : dsName.toCharArray()) {
            // 只保留数字和英文字母
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                s.append(ch);
            } else {
                // Include all else as _
                s.append('_');
            }
        }
        return s.toString();
    }
}
