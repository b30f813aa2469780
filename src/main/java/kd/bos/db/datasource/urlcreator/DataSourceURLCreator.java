/*
 * Contract for turning a DBConfig into what a pooled connection needs: a cache key, the
 * ksql-prefixed URL, the native driver class and the native URL.
 */
package kd.bos.db.datasource.urlcreator;

import kd.bos.db.datasource.DBConfig;

public interface DataSourceURLCreator {
    /**
     * 返回sharding id<br/>
     * 该唯一键保证不同数据库配置的连接实例会被独立缓存。
     */
    String createShardingId(DBConfig dbConfig);

    /**
     * 创建实际使用连接的URL
     * 即代理层URL（ksql）前缀+后端连接URL
     */
    String createKsqlConnectionURL(DBConfig dbConfig);

    /**
     * 获取原生Driver className
     */
    String getNativeDriverClassName();

    /**
     * 创建原生连接池URL
     */
    String createNativeConnectionURL(DBConfig dbConfig);

}
