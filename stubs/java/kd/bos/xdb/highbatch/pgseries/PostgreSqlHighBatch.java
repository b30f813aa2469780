// Stand-in for the platform's sharding engine module (XDB): the PostgreSQL high batch. The rows go
// by COPY (the PostgreSQL driver's CopyManager) into a temporary work table, then one statement
// applies the work table to the target table.
package kd.bos.xdb.highbatch.pgseries;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.highbatch.BatchSqlType;
import kd.bos.xdb.highbatch.HighBatchResult;

import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public final class PostgreSqlHighBatch {
    public static final PostgreSqlHighBatch instance = new PostgreSqlHighBatch();

    private static final AtomicLong seq = new AtomicLong();

    private PostgreSqlHighBatch() {
    }

    private static List<String> workColumns(HighBatchResult r) {
        List<String> cols = new ArrayList<>(r.getFieldList());
        cols.addAll(r.getConditionFieldList());
        return cols;
    }

    /**
     * Names the work table and builds the COPY into it and, when indexFields is given, its index.
     */
    public void generalPgSqlBatchInfo(HighBatchResult r, String indexFields) {
        String work = "tmp_highbatch_" + seq.incrementAndGet();
        r.setWorkTable(work);
        r.setCopySql("COPY " + work + " (" + String.join(",", workColumns(r)) + ") FROM STDIN WITH (FORMAT csv)");
        if (indexFields != null && !indexFields.trim().isEmpty()) {
            r.setIndexSql("CREATE INDEX ON " + work + " (" + indexFields + ")");
        }
    }

    /**
     * Builds the work table (the columns of the given table, no rows) and the one statement that
     * applies it to that table.
     */
    public void generalBatchSql(HighBatchResult r, String table) {
        String work = r.getWorkTable();
        List<String> fields = r.getFieldList();
        r.setCreateSql("CREATE TEMPORARY TABLE " + work + " AS SELECT " + String.join(",", workColumns(r))
                + " FROM " + table + " WHERE 1=0");
        StringBuilder on = new StringBuilder();
        for (String c : r.getConditionFieldList()) {
            on.append(on.length() == 0 ? " WHERE " : " AND ").append("t.").append(c).append(" = w.").append(c);
        }
        if (r.getBatchSqlType() == BatchSqlType.insert) {
            String cols = String.join(",", fields);
            r.setBatchSql("INSERT INTO " + table + " (" + cols + ") SELECT " + cols + " FROM " + work);
        } else if (r.getBatchSqlType() == BatchSqlType.update) {
            StringBuilder set = new StringBuilder();
            for (String c : fields) {
                set.append(set.length() == 0 ? "" : ", ").append(c).append(" = w.").append(c);
            }
            r.setBatchSql("UPDATE " + table + " t SET " + set + " FROM " + work + " w" + on);
        } else {
            r.setBatchSql("DELETE FROM " + table + " t USING " + work + " w" + on);
        }
    }

    /**
     * Runs the batch on the connection (which must unwrap to the PostgreSQL driver's connection).
     * Each count is 1 when the statement touched as many rows as were given, else
     * Statement.SUCCESS_NO_INFO. The work table is dropped afterwards; after a failure inside a
     * transaction the rollback drops it.
     */
    public int[] batchByCopyFromTb(Connection conn, List<Object[]> paramsList, HighBatchResult r) throws SQLException {
        BaseConnection pg = conn.unwrap(BaseConnection.class);
        boolean done = false;
        try (Statement st = pg.createStatement()) {
            st.execute(r.getCreateSql());
            try {
                CopyIn copy = new CopyManager(pg).copyIn(r.getCopySql());
                try {
                    StringBuilder line = new StringBuilder();
                    for (Object[] row : paramsList) {
                        line.setLength(0);
                        for (int i = 0; i < row.length; i++) {
                            if (i > 0) {
                                line.append(',');
                            }
                            appendCsv(line, row[i]);
                        }
                        byte[] bytes = line.append('\n').toString().getBytes(StandardCharsets.UTF_8);
                        copy.writeToCopy(bytes, 0, bytes.length);
                    }
                    copy.endCopy();
                } finally {
                    if (copy.isActive()) {
                        copy.cancelCopy();
                    }
                }
                if (r.getIndexSql() != null) {
                    st.execute(r.getIndexSql());
                }
                int count = st.executeUpdate(r.getBatchSql());
                int[] ret = new int[paramsList.size()];
                Arrays.fill(ret, count == ret.length ? 1 : Statement.SUCCESS_NO_INFO);
                done = true;
                return ret;
            } finally {
                if (done || pg.getAutoCommit()) {
                    st.execute("DROP TABLE IF EXISTS " + r.getWorkTable());
                }
            }
        }
    }

    /**
     * One CSV field: nothing for null (COPY reads it as NULL), else the quoted text.
     */
    private static void appendCsv(StringBuilder sb, Object v) {
        if (v == null) {
            return;
        }
        String s;
        if (v instanceof byte[]) {
            StringBuilder hex = new StringBuilder("\\x");
            for (byte b : (byte[]) v) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            s = hex.toString();
        } else if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
            s = new Timestamp(((java.util.Date) v).getTime()).toString();
        } else if (v instanceof java.math.BigDecimal) {
            s = ((java.math.BigDecimal) v).toPlainString();
        } else {
            s = v.toString();
        }
        sb.append('"').append(s.replace("\"", "\"\"")).append('"');
    }
}
