/*
 * Maps a DBType to the shared metadata reader for its database family, so callers get one IMeta
 * per dialect without building readers themselves. Several types share a reader: the
 * MySQL-compatible engines use the MySQL one, and Oscar and OceanBase_Oracle use the Oracle one.
 */
package kd.bos.db.meta;

import kd.bos.db.DBType;
import kd.bos.db.meta.impl.DMMetaImpl;
import kd.bos.db.meta.impl.GaussDBMetaImpl;
import kd.bos.db.meta.impl.MysqlMetaImpl;
import kd.bos.db.meta.impl.OracleMetaImpl;
import kd.bos.db.meta.impl.PostgreSqlMetaImpl;
import kd.bos.db.meta.impl.SqlServerMetaImpl;
import kd.bos.db.meta.impl.YasDBMetaImpl;

public class MetaFactory {


    /**
     * Returns a static instance, so every call for the same family yields the same object. A null
     * dbType fails in the switch with a NullPointerException, and any type not listed reaches the
     * default and throws.
     */
    public static IMeta getMeta(DBType dbType) {
        switch (dbType) {
            case DM: {
                return DMMetaImpl.instance;
            }
            case MySQL:
            case PolarDB:
            case TDSQL:
            case TiDB:
            case GoldenDB: {
                return MysqlMetaImpl.instance;
            }
            case Oscar:
            case Oracle:
            case OceanBase_Oracle: {
                return OracleMetaImpl.instance;
            }
            case PostgreSQL:
            case GS:
            case GS100:
            case Greenplum:
            case Gbase:
            case KingBase: {
                return PostgreSqlMetaImpl.instance;
            }
            case GaussDB:
            case Vastbase:
            case GaussDB_Oracle: {
                return GaussDBMetaImpl.instance;
            }
            case SQLServer: {
                return SqlServerMetaImpl.instance;
            }
            case YasDB:
                return YasDBMetaImpl.instance;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported dbType of %s.", dbType.name()));
        }

    }
}
