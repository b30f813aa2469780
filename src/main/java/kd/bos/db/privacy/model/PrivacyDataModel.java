/*
 * Mutable carrier for one privacy-protected field value as it moves through the encrypt, decrypt
 * and desensitize services. It holds the plain value, its encrypted and desensitized forms, where
 * the value lives (table, field, row ids, shard) and lookup keys such as the hash and fuzzy hash.
 * It has no logic: each field has a plain getter and setter with no validation. equals and
 * hashCode come from Object, so two models with the same contents are still different keys in a
 * map or set.
 */
package kd.bos.db.privacy.model;

public class PrivacyDataModel {
    //隐私数据表ID
    private String id;
    //隐私数据表名
    private String tableName;
    //字段名
    private String fieldName;
    //字段类型
    private int fieldType;
    //多语言code
    private String localeId;

    /**
     * Filled only through setCommonLang.
     */
    private String commonLang;

    //数据分类等级
    private String dataClassify;
    //隐私数据加密值
    private String encryptValue;
    //隐私数据脱敏值
    private String desensitizeValue;
    //原隐私数据值
    private Object value;
    //版本号
    private int version;
    //是否加密
    private String encrypt;
    //业务Id
    private Object bizId;

    /**
     * 唯一编码HASH值
     */
    private String hash;
    //翻页时间
    private String pageTime;
    //分库id
    private Object shardingId;
    //模糊匹配哈希值
    private String fuzzyHash;
    //模糊匹配长度
    private Integer fuzzyLength;

    /**
     * Typed as Object so that any row object can travel with the value; nothing in this class
     * reads or checks it.
     */
    private Object dynamicObject;

    public Object getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(Object dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public String getFuzzyHash() {
        return fuzzyHash;
    }

    public void setFuzzyHash(String fuzzyHash) {
        this.fuzzyHash = fuzzyHash;
    }

    /**
     * Boxed, so it returns null until set, unlike the int fields fieldType and version, which
     * start at 0.
     */
    public Integer getFuzzyLength() {
        return fuzzyLength;
    }

    public void setFuzzyLength(Integer fuzzyLength) {
        this.fuzzyLength = fuzzyLength;
    }

    /**
     * Like bizId, this is an untyped Object, so any identifier type fits and the class does no
     * conversion.
     */
    public Object getShardingId() {
        return shardingId;
    }

    public void setShardingId(Object shardingId) {
        this.shardingId = shardingId;
    }

    public String getCommonLang(){
        return commonLang;
    }
    public void setCommonLang(String commonLang){
        this.commonLang = commonLang;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public String getPageTime() {
        return pageTime;
    }

    public void setPageTime(String pageTime) {
        this.pageTime = pageTime;
    }

    /**
     * Typed as Object, unlike the String encrypted and desensitized forms, so it can hold an
     * original that is not text.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Set separately from value; changing value refreshes neither this nor encryptValue.
     */
    public String getDesensitizeValue() {
        return desensitizeValue;
    }

    public void setDesensitizeValue(String desensitizeValue) {
        this.desensitizeValue = desensitizeValue;
    }

    public String getDataClassify() {
        return dataClassify;
    }

    public void setDataClassify(String dataClassify) {
        this.dataClassify = dataClassify;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getEncryptValue() {
        return encryptValue;
    }

    public void setEncryptValue(String encryptValue) {
        this.encryptValue = encryptValue;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getBizId() {
        return bizId;
    }

    public void setBizId(Object bizId) {
        this.bizId = bizId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
