// Stand-in for the platform's sharding engine module (XDB): what the high batch checks found about
// one batch and the SQL built to run it. It starts as a high batch; each failed check turns that
// off and adds its reason to failedMsg.
package kd.bos.xdb.highbatch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.tablemanager.meta.Column;

public final class HighBatchResult {
    private boolean highBatch = true;
    private final StringBuilder failedMsg = new StringBuilder();
    private String table;
    private BatchSqlType batchSqlType;
    private List<String> fieldList = new ArrayList<>();
    private final List<String> conditionFieldList = new ArrayList<>();
    private String workTable;
    private String copySql;
    private String indexSql;
    private String createSql;
    private String batchSql;

    public boolean isHighBatch() {
        return highBatch;
    }

    public void setHighBatch(boolean highBatch) {
        this.highBatch = highBatch;
    }

    public StringBuilder getFailedMsg() {
        return failedMsg;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public BatchSqlType getBatchSqlType() {
        return batchSqlType;
    }

    public void setBatchSqlType(BatchSqlType batchSqlType) {
        this.batchSqlType = batchSqlType;
    }

    /**
     * The inserted or updated columns, in parameter order.
     */
    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * The WHERE columns of an update or delete, in parameter order after the fields.
     */
    public List<String> getConditionFieldList() {
        return conditionFieldList;
    }

    /**
     * The work table takes its columns from the target table, so the list is not kept.
     */
    public void setColdefList(List<Column> coldefList) {
    }

    public String getWorkTable() {
        return workTable;
    }

    public void setWorkTable(String workTable) {
        this.workTable = workTable;
    }

    public String getCopySql() {
        return copySql;
    }

    public void setCopySql(String copySql) {
        this.copySql = copySql;
    }

    public String getIndexSql() {
        return indexSql;
    }

    public void setIndexSql(String indexSql) {
        this.indexSql = indexSql;
    }

    public String getCreateSql() {
        return createSql;
    }

    public void setCreateSql(String createSql) {
        this.createSql = createSql;
    }

    public String getBatchSql() {
        return batchSql;
    }

    public void setBatchSql(String batchSql) {
        this.batchSql = batchSql;
    }

    @Override
    public String toString() {
        return "HighBatchResult[highBatch=" + highBatch + ", table=" + table + ", type=" + batchSqlType
                + ", batchSql=" + batchSql + ", failedMsg=" + failedMsg.toString().trim() + "]";
    }
}
