// Stand-in for the platform's KSQL constants: only the connection-shard switch BaseDB reads.
package kd.bos.ksql;

public final class CONSTANT {

    /**
     * When true, BaseDB switches each connection to the schema of its route. Off unless the
     * system property ksql.connection.shard is "true".
     */
    public static final boolean CONNECTION_SHARD = Boolean.getBoolean("ksql.connection.shard");

    private CONSTANT() {
    }
}
