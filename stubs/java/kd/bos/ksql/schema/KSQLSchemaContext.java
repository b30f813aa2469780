// Stand-in for the platform's KSQL schema context: the per-thread schema a route was switched to.
package kd.bos.ksql.schema;

public final class KSQLSchemaContext {

    private static final ThreadLocal<KSQLSchemaContext> CURRENT = new ThreadLocal<>();

    private String routeKey;
    private String schema;
    private boolean changeSchema;

    private KSQLSchemaContext() {
    }

    public static KSQLSchemaContext getOrCreate() {
        KSQLSchemaContext context = CURRENT.get();
        if (context == null) {
            context = new KSQLSchemaContext();
            CURRENT.set(context);
        }
        return context;
    }

    public static void clear() {
        CURRENT.remove();
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setChangeSchema(boolean changeSchema) {
        this.changeSchema = changeSchema;
    }
}
