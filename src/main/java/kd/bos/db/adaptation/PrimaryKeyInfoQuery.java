/*
 * Contract for listing a table's primary-key column names on a database route.
 */
package kd.bos.db.adaptation;

import java.util.List;

import kd.bos.db.DBRoute;

public interface PrimaryKeyInfoQuery {

    /**
     * 获取主键列名列表,按照主键字段的排序顺序
     * 
     * @param table 注意区分大小写
     */
    List<String> getPrimaryKeys(DBRoute dbRoute, String table);

}
