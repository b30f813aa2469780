/*
 * Lists the supported database kinds, each with its own integer code, and derives the subset
 * offered for display by excluding a fixed list of types.
 */
package kd.bos.db;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;

/**
 * 数据库类型.
 */
@ScriptDeprecated
public enum DBType {
    /**
     * The codes have gaps and do not follow the ordinal, so code that stores or compares a type
     * should use getValue.
     */
    Oracle  (2),
    SQLServer(3),
    PostgreSQL(5),
    MySQL(6),
    DM(11),
    @SdkInternal GS(12),
    @SdkInternal GS100(13),
    GaussDB(14),
    KingBase(15),
    Vastbase(16),
    TDSQL(17),
    Gbase(18),
    TiDB(19),
    YasDB(20),
    OceanBase_Oracle(21),
    GoldenDB(24),
    GaussDB_Oracle(25),
    PolarDB(26),
    Oscar(27),
    
    HANA(101),
    Gauss200(103),
    Greenplum(104),
    ClickHouse(105),
    
    H2_MEM(201);

    private int v;
    /**
     * 不在显示列表中的数据库类型
     */
    private final static List<DBType> NO_DISPLAY_TYPES = Lists.newArrayList(
            DBType.GS, DBType.GS100, 
            DBType.HANA, DBType.Gauss200, DBType.Greenplum, DBType.ClickHouse, DBType.H2_MEM);

    private DBType(int v) {
        this.v = v;
    }

    public int getValue() {
        return this.v;
    }
    
    /**
     * Walks values() in declaration order and skips the excluded types, returning a new list on
     * each call. With the current constants that leaves 17 entries, Oracle through Oscar without
     * GS and GS100.
     */
    public static List<DBType> getDisplayDbTypes() {
        List<DBType> displayDbTypes = new ArrayList<>();
        for (DBType type : values()) {
            if (!NO_DISPLAY_TYPES.contains(type)) {
                displayDbTypes.add(type);
            }
        }
        return displayDbTypes;
    }
}
