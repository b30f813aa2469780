// Stand-in for the platform's KSQL schema context: the per-thread schema a route was switched to.
// Nothing in the KSQL driver stand-in reads it, so it is not kept.
package kd.bos.ksql.schema;

public final class KSQLSchemaContext {

    private static final KSQLSchemaContext NONE = new KSQLSchemaContext();

    private KSQLSchemaContext() {
    }

    public static KSQLSchemaContext getOrCreate() {
        return NONE;
    }

    public static void clear() {
    }

    public void setRouteKey(String routeKey) {
    }

    public void setSchema(String schema) {
    }

    public void setChangeSchema(boolean changeSchema) {
    }
}
