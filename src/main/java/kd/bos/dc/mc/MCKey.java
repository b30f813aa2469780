/*
 * Collects the string keys under which tenant, sandbox, data-center, database-connection,
 * single-sign-on and trip settings are read or written, so callers spell them the same way.
 * Several constants in different groups hold the same value, for example the sandbox and
 * data-center database keys. Entries written through either constant therefore land on one key
 * when both groups share a map, and changing a value in one group alone splits them apart.
 */
package kd.bos.dc.mc;

/**
 * Holds only constants. Being final it cannot be subclassed, though it still has the implicit
 * public constructor.
 */
public final class MCKey {
    /**
     * Four colons long, so a lone ':' inside a value is not matched as this separator.
     */
    public static final String KEY_TENANT_SANDBOX_DELIMITER = "::::";
    public static final String KEY_TENANT_ID = "tenantid";
    //tenant
    public static final String KEY_TENANT_NAME = "tenantname";
    public static final String KEY_TENANT_NUMBER = "tenantnumber";
    public static final String KEY_TENANT_INSTANCENUMBER = "instancenumber";
    public static final String KEY_TENANT_JOINIMPROVEMENT = "joinimprovement";
    public static final String KEY_TENANT_USERSOURCETYPE = "usersourcetype";
    //用于区分租户开发者的的标记
    public static final String KEY_TENANT_DEVELOPERNO = "developerno";
    /**
     * 租户的沙箱信息
     */
    public static final String KEY_TENANT_SANDBOX = "sandbox";
    public static final String KEY_TENANT_SANDBOX_INFO = "sandboxinfo";
    public static final String KEY_TENANT_SANDBOX_ID = "sandboxid";
    public static final String KEY_TENANT_SANDBOX_NUMBER = "sandboxnumber";
    public static final String KEY_TENANT_SANDBOX_NAME = "sandname";
    /**
     * This entry and the next three (eid, yzjorgno, keyfile, isdefault) have the same values as
     * the matching data-center keys further down, so either constant addresses the same entry.
     */
    public static final String KEY_TENANT_SANDBOX_EID = "eid";
    public static final String KEY_TENANT_SANDBOX_YZJORGNO = "yzjorgno";
    public static final String KEY_TENANT_SANDBOX_KEYFILE = "keyfile";
    public static final String KEY_TENANT_SANDBOX_ISDEFAULT = "isdefault";

    public static final String KEY_TENANT_CREATE_TIME = "createtime";
    public static final String KEY_DOC_DOMAIN = "dcDomain";

    //dbinfo
    public static final String KEY_SANDBOX_DBKEY_DBTYPE = "dbtype";
    public static final String KEY_SANDBOX_DBKEY_DBIP = "dbip";
    public static final String KEY_SANDBOX_DBKEY_DBPORT = "dbport";
    public static final String KEY_SANDBOX_DBKEY_DBUSER = "dbuser";
    public static final String KEY_SANDBOX_DBKEY_DBPASSWORD = "dbpassword";
    public static final String KEY_SANDBOX_DBKEY_INSTANCELIST = "instancelist";

    public static final String KEY_SANDBOX_DBKEY_ISTNT_ROUTEKEY = "routekey";
    public static final String KEY_SANDBOX_DBKEY_ISTNT_READONLY = "readonly";
    /**
     * The literal keeps the spelling dbinsatnce, the same letters as DBInstance's DBInsatnce
     * field. Keep the two in step if either is renamed.
     */
    public static final String KEY_SANDBOX_DBKEY_ISTNT_DBINSATNCE = "dbinsatnce";
    public static final String KEY_SANDBOX_DBKEY_ISTNT_SCHEMA = "dbschema";

    public static final String KEY_TENANT_SSO_ISLMBCSENCODE = "islmbcsencode";
    public static final String KEY_TENANT_SSO_EXPIRATION = "expiration";
    public static final String KEY_TENANT_SSO_SECRET = "secret";
    public static final String KEY_TENANT_SSO_IS_PROD = "isProd";

    //tripInfo
    public static final String KEY_TRIP_INFO_ACCOUNT_ID = "accountid";
    /**
     * Same value as KEY_TENANT_ID, so the tenant and trip groups share the tenantid key.
     */
    public static final String KEY_TRIP_INFO_TENANT_ID = "tenantid";
    public static final String KEY_TRIP_INFO_USER = "user";

    public static final String KEY_TENANT_DATACENTER_ID = "datacenterid";
    public static final String KEY_TENANT_DATACENTER_NUMBER = "datacenternumber";
    public static final String KEY_TENANT_DATACENTER_NAME = "datacentername";
    public static final String KEY_TENANT_DATACENTER_EID = "eid";
    public static final String KEY_TENANT_DATACENTER_YZJORGNO = "yzjorgno";
    public static final String KEY_TENANT_DATACENTER_KEYFILE = "keyfile";
    public static final String KEY_TENANT_DATACENTER_ISDEFAULT = "isdefault";
    /**
     * version is also the value of KEY_TENANT_CREATE_VERSION_PRODUCT_VERSION at the end of the
     * class.
     */
    public static final String KEY_TENANT_DATACENTER_VERSION = "version";
    public static final String KEY_TENANT_DATACENTER_YZJURL = "yzjurl";
    public static final String KEY_TENANT_DATACENTER_YZJWEB = "yzjweb";
    public static final String KEY_TENANT_DATACENTER_LOGIN_TYPE = "logintype";
    public static final String KEY_TENANT_DATACENTER_SSOPLUGIN = "ssoplugin";
    /**
     * Same value as KEY_TENANT_USERSOURCETYPE near the top.
     */
    public static final String KEY_TENANT_DATACENTER_USER_SOURCE_TYPE = "usersourcetype";
    public static final String KEY_TENANT_DATACENTER_PRODUCT_VERSION = "productversion";
    public static final String KEY_TENANT_DATACENTER_DB_READ_ONLY = "dbreadonly";
    public static final String KEY_TENANT_ISDTSENABLE = "isdtsenable";

    //dbinfo
    public static final String KEY_DATACENTER_DBKEY_DBTYPE = "dbtype";
    public static final String KEY_DATACENTER_DBKEY_DBIP = "dbip";
    public static final String KEY_DATACENTER_DBKEY_DBPORT = "dbport";
    public static final String KEY_DATACENTER_DBKEY_DBUSER = "dbuser";
    public static final String KEY_DATACENTER_DBKEY_DBPASSWORD = "dbpassword";
    public static final String KEY_DATACENTER_DBKEY_DBURL = "dburl";
    /**
     * Unlike most keys this value is camel case, as are dcDomain and isProd, so any case-sensitive
     * lookup needs the exact capitals.
     */
    public static final String KEY_DATACENTER_DBKEY_IS_CLUSTER = "isCluster";
    public static final String KEY_DATACENTER_DBKEY_DBURL_PARAMS = "dburlparams";
    //负载因子
    public static final String KEY_DATACENTER_DBKEY_LOADFACTOR = "loadfactor";
    //默认属性
    public static final String KEY_DATACENTER_DBKEY_DEFAUT_PROPERTIES = "defaultproperties";

    /**
     * Unlike the other keys, this one joins its words with underscores.
     */
    public static final String LOGIN_TIMES_KEY = "login_cache_times";
    // 创建版本
    public static final String KEY_TENANT_CREATE_VERSION = "firstversion";
    /**
     * This key and the next sit beside KEY_TENANT_CREATE_VERSION. Note that version here repeats
     * KEY_TENANT_DATACENTER_VERSION.
     */
    public static final String KEY_TENANT_CREATE_VERSION_PRODUCT_NUMBER = "productnumber";
    public static final String KEY_TENANT_CREATE_VERSION_PRODUCT_VERSION = "version";
}
