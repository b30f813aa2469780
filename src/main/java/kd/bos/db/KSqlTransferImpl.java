/*
 * Has no state or methods; the private constructor leaves instance as the only object.
 */
package kd.bos.db;

/**
 * The KSQL translation XDB is handed, so the SQL it shards is translated like the SQL of DB.
 * Translation itself is done by the KSQL driver the connections come from.
 */
public final class KSqlTransferImpl {
    public static final KSqlTransferImpl instance = new KSqlTransferImpl();

    private KSqlTransferImpl() {
    }
}
