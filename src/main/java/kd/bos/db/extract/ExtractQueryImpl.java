/*
 * Wraps one routed SQL query and its parameters so that query() can run it later through DBImpl.
 * The query runs inside a trace span and a db_cost audit record, and both close when query()
 * returns. traceParameter adds the parameter list as a span tag only when tracing, the DB trace
 * type and its parameter tag are all enabled.
 */
package kd.bos.db.extract;

import java.sql.ResultSet;
import java.util.Arrays;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.db.DBImpl;
import kd.bos.db.DBRoute;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class ExtractQueryImpl implements ExtractQuery {
  private static final long serialVersionUID = -3883720014171644705L;
  private DBRoute dbRoute;
  private String dialectSQL;
  private Object[] params;
  private String shardingTable;

  public ExtractQueryImpl(DBRoute dbRoute, String dialectSQL, Object[] params) {
    this.dbRoute = dbRoute;
    this.dialectSQL = dialectSQL;
    this.params = params;

  }

  /**
   * Only this constructor sets shardingTable; after the three-argument constructor,
   * getShardingTable returns null.
   */
  public ExtractQueryImpl(DBRoute dbRoute, String dialectSQL, Object[] params,String shardingTable) {
    this.dbRoute = dbRoute;
    this.dialectSQL = dialectSQL;
    this.params = params;
    this.shardingTable=shardingTable;
  }

  @Override
  public ResultSet query() {
    try (TraceSpan ts = Tracer.create("DB", "ext_query");
         Auditable audit = Audit.audit("db_cost", new Object[]{"ext_query", dialectSQL})) {
      ts.addTag("route", DBRoute.getRouteKey(dbRoute));
      ts.addTag("dialectSQL", dialectSQL);
      traceParameter(ts, params);
      return DBImpl.getInstance().queryExtracted(dbRoute, dialectSQL, params, ts);
    }
  }

  private static void traceParameter(TraceSpan ts, Object... params) {
    if (Tracer.isTracing() && TraceConfig.isTypeEnable("DB")
        && TraceConfig.isTagEnable("DB", "parameter")) {
      // For params {1, "a"}, deepToString gives "[1, a]" and the tag becomes "1, a"; an empty
      // array gives "[]", whose length of 2 adds no tag.
      String s = Arrays.deepToString(params);
      if (s.length() > 2) {
        s = s.substring(1, s.length() - 1);
        ts.addTag("parameter", s);
      }
    }
  }

  public DBRoute getDbRoute() {
    return dbRoute;
  }

  public String getShardingTable(){
    return this.shardingTable;
  }

}
