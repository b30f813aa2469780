/*
 * Builds one expression-based URL creator per supported DBType when the factory is constructed,
 * then hands out those shared instances on lookup; H2_MEM instead gets a new creator on each call.
 * All expression creators share a single DescriptionFactory and differ only in DBType and global
 * URL parameter set. Temp-table operators come from the static PKTempTableOperatorFactory.
 * Primary-key queries are created per call: one for MySQL, PolarDB and GoldenDB, and a
 * dialect-driven one for every other type.
 */
package kd.bos.db.adaptation;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.DataSourceURLConstant;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreatorExpressionImpl;
import kd.bos.db.datasource.urlcreator.GlobalURLParameter;
import kd.bos.db.datasource.urlcreator.expression.DescriptionFactory;
import kd.bos.db.datasource.urlcreator.other.URLCreatorH2MemImpl;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;

public class DatabaseAdaptationFactoryImpl implements DatabaseAdaptationFactory {
    /**
     * Must stay declared above the creator fields, because instance initializers run in textual
     * order and each creator below reads this field. Java also rejects a simple-name forward
     * reference inside an initializer.
     */
    private final DescriptionFactory descriptionFactory = new DescriptionFactory();
    /**
     * Each creator is built once per factory instance and returned unchanged on every lookup, so
     * any state a creator holds is shared by all callers of this factory.
     */
    private final DataSourceURLCreator oracleURLCreator = newExprCreator(descriptionFactory, DBType.Oracle,
            DataSourceURLConstant.oracleGlobalURLParameter);
    private final DataSourceURLCreator dmURLCreator = newExprCreator(descriptionFactory, DBType.DM,
            DataSourceURLConstant.dmGlobalURLParameter);
    private final DataSourceURLCreator pgURLCreator = newExprCreator(descriptionFactory, DBType.PostgreSQL,
            DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator mySQLURLCreator = newExprCreator(descriptionFactory, DBType.MySQL,
            DataSourceURLConstant.mysqlGlobalURLParameter);
    private final DataSourceURLCreator polarDBURLCreator = newExprCreator(descriptionFactory, DBType.PolarDB,
            DataSourceURLConstant.polardbGlobalURLParameter);
    private final DataSourceURLCreator sqlServerURLCreator = newExprCreator(descriptionFactory, DBType.SQLServer,
            DataSourceURLConstant.sqlServerGlobalURLParameter);
    private final DataSourceURLCreator goldenURLCreator = newExprCreator(descriptionFactory, DBType.GoldenDB,
            DataSourceURLConstant.goldDBGlobalURLParameter);
    private final DataSourceURLCreator tdSQLURLCreator = newExprCreator(descriptionFactory, DBType.TDSQL,
            DataSourceURLConstant.tdsqlGlobalURLParameter);
    /**
     * TiDB, GS100, OceanBase_Oracle, YasDB, Greenplum, HANA and Oscar pass null in place of a
     * GlobalURLParameter. DataSourceURLCreatorExpressionImpl receives that null as given.
     */
    private final DataSourceURLCreator tiDBURLCreator = newExprCreator(descriptionFactory, DBType.TiDB, null);
    private final DataSourceURLCreator gs100URLCreator = newExprCreator(descriptionFactory, DBType.GS100, null);
    private final DataSourceURLCreator oceanBaseURLCreator = newExprCreator(descriptionFactory, DBType.OceanBase_Oracle,
            null);
    private final DataSourceURLCreator yasDBURLCreator = newExprCreator(descriptionFactory, DBType.YasDB, null);
    private final DataSourceURLCreator clickHouseURLCreator = newExprCreator(descriptionFactory, DBType.ClickHouse,
            DataSourceURLConstant.clickhouseGlobalURLParameter);
    private final DataSourceURLCreator greenplumURLCreator = newExprCreator(descriptionFactory, DBType.Greenplum, null);
    private final DataSourceURLCreator hanaURLCreator = newExprCreator(descriptionFactory, DBType.HANA, null);

    /**
     * Gauss200, GaussDB, GaussDB_Oracle, Gbase, GS, KingBase and Vastbase reuse
     * pgGlobalURLParameter, the same set PostgreSQL gets, instead of a set of their own.
     */
    private final DataSourceURLCreator gauss200URLCreator = newExprCreator(descriptionFactory, DBType.Gauss200,
            DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator gaussDBURLCreator = newExprCreator(descriptionFactory, DBType.GaussDB,
            DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator gaussDBOracleURLCreator = newExprCreator(descriptionFactory,
            DBType.GaussDB_Oracle, DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator gBaseURLCreator = newExprCreator(descriptionFactory, DBType.Gbase,
            DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator gsURLCreator = newExprCreator(descriptionFactory, DBType.GS,
            DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator kingBaseURLCreator = newExprCreator(descriptionFactory, DBType.KingBase,
            DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator vastURLCreator = newExprCreator(descriptionFactory, DBType.Vastbase,
            DataSourceURLConstant.pgGlobalURLParameter);
    private final DataSourceURLCreator oscarURLCreator = newExprCreator(descriptionFactory, DBType.Oscar, null);


    /**
     * The parameter shadows the field of the same name; every call passes that field, so all
     * creators share one DescriptionFactory.
     */
    private DataSourceURLCreator newExprCreator(DescriptionFactory descriptionFactory, DBType dbType,
                                                GlobalURLParameter globalURLParameter) {
        return new DataSourceURLCreatorExpressionImpl(descriptionFactory, dbType, globalURLParameter);
    }

    @Override
    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType) {
        // A null dbType throws NullPointerException at the switch, and a DBType without a case
        // throws UnsupportedOperationException with no message. Every listed type except H2_MEM
        // returns its cached field.
        switch (dbType) {
            case Gauss200:
                return gauss200URLCreator;
            case GaussDB:
                return gaussDBURLCreator;
            case GaussDB_Oracle:
                return gaussDBOracleURLCreator;
            case Gbase:
                return gBaseURLCreator;
            case GS:
                return gsURLCreator;
            case KingBase:
                return kingBaseURLCreator;
            case PostgreSQL:
                return pgURLCreator;
            case Vastbase:
                return vastURLCreator;
            case GS100:
                return gs100URLCreator;
            case DM:
                return dmURLCreator;
            case OceanBase_Oracle:
                return oceanBaseURLCreator;
            case Oracle:
                return oracleURLCreator;
            case YasDB:
                return yasDBURLCreator;
            case Oscar:
                return oscarURLCreator;
            case MySQL:
                return mySQLURLCreator;
            case TDSQL:
                return tdSQLURLCreator;
            case TiDB:
                return tiDBURLCreator;
            case GoldenDB:
                return goldenURLCreator;
            case PolarDB:
                return polarDBURLCreator;
            case SQLServer:
                return sqlServerURLCreator;
            case ClickHouse:
                return clickHouseURLCreator;
            case Greenplum:
                return greenplumURLCreator;
            case HANA:
                return hanaURLCreator;
            case H2_MEM:
                // H2_MEM is the only type served by URLCreatorH2MemImpl, and a new instance is
                // made on each call rather than cached.
                return new URLCreatorH2MemImpl();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public PKTempTableOperator getPKTemptableOperator(DBType dbType){
        // Delegates to the static PKTempTableOperatorFactory; this class keeps no operator state
        // of its own.
        return PKTempTableOperatorFactory.get(dbType);
    }

    @Override
    public PrimaryKeyInfoQuery getPrimaryKeyInfoQuery(DBType dbType) {
        // MySQL, PolarDB and GoldenDB get MySQLPrimaryKeyInfoQuery. Every other type, including
        // TDSQL and TiDB, falls through to a DialectPrimaryKeyInfoQuery built for that type. Both
        // branches create a new object per call. A null dbType fails all three comparisons and is
        // passed on to the dialect query unchanged.
        if (dbType == DBType.MySQL || dbType == DBType.PolarDB || dbType == DBType.GoldenDB) {
            return new MySQLPrimaryKeyInfoQuery();
        }

        return new DialectPrimaryKeyInfoQuery(dbType);
    }
}
