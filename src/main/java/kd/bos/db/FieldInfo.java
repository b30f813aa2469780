/*
 * Mutable holder with no checks: each setter stores its value as given, and each getter returns
 * it. Nothing here computes or validates a value.
 */
package kd.bos.db;

/**
 * One column of a table as DB.getFieldInfo reports it: name, position, type, size, default,
 * nullability, comment and, when the driver lists the type, its java.sql.Types code.
 */
public class FieldInfo {

    private String fieldName;
    /**
     * Like the other primitive fields, this reads 0 until set, so an unset position cannot be told
     * apart from a real 0.
     */
    private int fieldId;
    private String dataType;
    /**
     * long rather than int, so sizes above Integer.MAX_VALUE fit.
     */
    private long dataLength;
    private int dataPrecision;
    private int dataScale;
    private String dataDefault;
    /**
     * Reads false until set.
     */
    private boolean nullable;
    private String fieldComment;
    /**
     * Boxed, so "not listed" can be null, unlike the primitive fields.
     */
    private Integer jdbcDataType;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public void setDataPrecision(int dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }

    public void setDataScale(int dataScale) {
        this.dataScale = dataScale;
    }

    public String getDataDefault() {
        return dataDefault;
    }

    public void setDataDefault(String dataDefault) {
        this.dataDefault = dataDefault;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    /**
     * The java.sql.Types code of the type, or null when the driver does not list the type.
     */
    public Integer getJDBCDataType() {
        return jdbcDataType;
    }

    public void setJDBCDataType(Integer jdbcDataType) {
        this.jdbcDataType = jdbcDataType;
    }
}
