/*
 * Three lookups keyed by DBType, each returning the strategy object to use for that database; an
 * implementation decides whether the objects it returns are shared or created per call.
 */
package kd.bos.db.adaptation;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.db.pktemptable.table.PKTempTableOperator;

/**
 * 实现与数据库类型相关策略逻辑的工厂类接口。主要包括：根据数据库生成连接URL，主键临时表操作，查询主键信息。
 */

public interface DatabaseAdaptationFactory {

    DataSourceURLCreator getDataSourceURLCreator(DBType dbType);

    PKTempTableOperator getPKTemptableOperator(DBType dbType);

    PrimaryKeyInfoQuery getPrimaryKeyInfoQuery(DBType dbType);

}
