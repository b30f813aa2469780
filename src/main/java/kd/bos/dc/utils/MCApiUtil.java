/*
 * Wraps HTTP calls to a management-center server whose base URL comes from the mc.server.url
 * system property, and turns its JSON replies into account, database-instance and client-file
 * model objects. getMCAPIInfo delegates to callMcApiService, which adds an access token from
 * getMcAccessToken when enableMcAuthLogin finds per-tenant app id and secret properties, then
 * posts the request; getMCAPIInfo returns the reply's data field only when errorcode is 100.
 * Tokens are shared through a distributed cache keyed by tenant and app id, and a 401 reply evicts
 * that entry so the next call logs in again. The tenant comes from the request context or, failing
 * that, from a process-wide default resolved lazily.
 */
package kd.bos.dc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.DBResources;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCApiUtil {
    /**
     * Schema name given to the extra report instance built by getReportDBInstance.
     */
    private final static String REPORT_STR = "report";
    private static final Logger logger = LoggerFactory.getLogger(MCApiUtil.class);
    /**
     * Distributed cache that holds MC access tokens for 900 seconds, shared by getMcAccessToken
     * and the 401 eviction in callMcApiService.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_MC_DATA", new DistributeCacheHAPolicy(true, true));
    /**
     * Suffix of per-tenant system properties; the full key is tenantId + "_" + suffix, so tenant
     * "t1" reads "t1_mc_auth_login_appId". It also prefixes token cache keys.
     */
    private static final String MC_AUTH_LOGIN_APPID = "mc_auth_login_appId";
    public static final String MC_AUTH_LOGIN_APPVAL = "mc_auth_login_appVal";
    public static final String DEFAULT_MC_AUTH_TENANT = "mc_auth_default_tenant";
    /**
     * Default tenant used when no request context gives one; being public and non-final, a value
     * assigned from outside that is non-empty skips the lookup in getDefaultTenantForMCInvoke.
     */
    public static volatile String defaultTenantForMCInvoke = "";

    /**
     * Set on the first lookup so later calls return the stored default without repeating it, even
     * when that lookup found nothing.
     */
    private static AtomicBoolean hasInited = new AtomicBoolean(false);

    /**
     * 提供公共能力来调用mc服务平台的api接口。
     *
     * @param api     kd-mc服务平台提供的公共api
     * @param appJson 是否使用application.json格式
     * @param header  POST请求的额外头部信息
     * @param data    POST请求参数数据
     */
    public static Object getMCAPIInfo(String api, boolean appJson, Map<String, String> header, Map<String, Object> data) {
        // Permission is checked here and again inside the overload, so both entry points are
        // guarded.
        PermissionManager.check();// 安全检测
        try {
            // Delegates with a five-second timeout.
            return getMCAPIInfo(api, appJson, header, data, 5);
        } catch (KDException ex) {
            // KDExceptions pass through unchanged so their error codes survive; any other failure
            // is logged and wrapped as loginMCServerFailed with the api in the message.
            throw ex;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, LoginErrorCode.loginMCServerFailed, String.format("api=%s error=%s", api, e.getMessage()));
        }
    }

    /**
     * When security is enabled, finds the first caller outside the three login service
     * implementations and throws a security exception naming its class and method if that caller
     * is a customer class.
     */
    private static void forbidCustomerCalling(){
        if (KDReflection.isEnableSecurity()) {
            KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[]{LoginMCServiceApiImpl.class,LoginMCServiceDbImpl.class,LoginMCServiceZKImpl.class});
            if (KDReflection.isCustomerClass(caller.getCallerClass())) {
                String msg = DBResources.getString("禁止调用MCApiUtil: ", "MCApiUtil_2", "bos-dbengine") + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth());
                throw KDReflection.securityException(msg);
            }
        }
    }

    /**
     * 提供公共能力来调用mc服务平台的api接口。
     *
     * @param api     kd-mc服务平台提供的公共api
     * @param appJson 是否使用application.json格式
     * @param header  POST请求的额外头部信息
     * @param data    POST请求参数数据
     */
    public static Object getMCAPIInfo(String api, boolean appJson, Map<String, String> header, Map<String, Object> data,int timeout) {
        PermissionManager.check();// 安全检测
        try {
            // An empty content type sends the request down the plain form-post branch of
            // callMcApiService.
            String contentType = "";
            if (appJson) {
                contentType = "application/json";
            }
            //调用mc的api接口
            String resp = callMcApiService(api, contentType, header, data, timeout);
            // An empty reply becomes loginMCServerFailed with the api and the request data (or an
            // empty string when data is null) in the message.
            if (StringUtils.isEmpty(resp)) {
                throw new KDException(LoginErrorCode.loginMCServerFailed, new Object[]{DBResources.getString("调用租户管理中心失败,无有效数据。URL:%1$s，参数:%2$s", "MCApiUtil_0", "bos-dbengine",
                        api, (data == null ? "" : data.toString()))});
            }
            //转换成Map
            Map<String, Object> result = JSONUtils.cast(resp, HashMap.class, true);
            // errorcode 100 marks success; any other code becomes the ErrorCode code, so a reply
            // with errorcode 500 throws ErrorCode "500" with the reply's description in the
            // message.
            if (100 != ((Integer) result.get("errorcode"))) {
                throw new KDException(new ErrorCode(String.valueOf(result.get("errorcode")), ""),
                        String.format(DBResources.getString("调用租户中心数据失败,原因:%s", "MCApiUtil_1", "bos-dbengine"), result.get("description")));
            }
            // Only the data field is returned, so callers cast it to the shape the api sends.
            return result.get("data");
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, LoginErrorCode.loginMCServerFailed, String.format("api=%s error=%s", api, e.getMessage()));
        }
    }


    /**
     * Copies the top-level fields, then converts each map in the files list into a File; a missing
     * files entry or an element that is not a map throws inside the try and is reported as
     * KDException code "1" with the cause's message.
     */
    public static WebClientFiles getWebClientFiles(Map<String, Object> newMap) {
        WebClientFiles webClientFiles = new WebClientFiles();
        webClientFiles.setDcid(getString(newMap.get("dcid")));
        webClientFiles.setIsv(getString(newMap.get("isv")));
        webClientFiles.setKeys(getString(newMap.get("keys")));
        webClientFiles.setTenantId(getString(newMap.get("tenantId")));
        List<Map<String, Object>> fileList = null;
        try {
            fileList = (List) newMap.get("files");
            List<File> lastFileList = new ArrayList(fileList.size());

            for (Map<String, Object> fileMap : fileList) {
                File file = new File();
                file.setDestPath(getString(fileMap.get("destPath")));
                file.setFileServerPath(getString(fileMap.get("fileServerPath")));
                file.setName(getString(fileMap.get("name")));
                // needUpdate goes through getBoolean, so only Boolean true or a string such as
                // "true" sets it.
                file.setNeedUpdate(getBoolean(fileMap.get("needUpdate")));
                file.setServerType(getString(fileMap.get("serverType")));
                lastFileList.add(file);
            }
            webClientFiles.setFiles(lastFileList);
            return webClientFiles;

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(new ErrorCode("1", DBResources.getString("星河AI管理中心数据格式不正确:", "MCApiUtil_3", "bos-dbengine") + e.getMessage()));
        }

    }


    /**
     * 将调用管理中心服务返回的数据构建成账号
     *
     * @param accountMap 返回账号列表详细数据
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Account getAccount(Map<String, Object> accountMap) {
        // Maps the account fields, converts each entry of instancelist into a DBInstance, then
        // appends an optional report instance read from system properties.
        PermissionManager.check();// 安全检测
        Account account = new Account();
        account.setAccountId(getString(accountMap.get("datacenterid")));
        account.setAccountName(getString(accountMap.get("datacentername")));
        account.setAccountNumber(getString(accountMap.get("datacenternumber")));
        account.setDefault(getBoolean(accountMap.get("isdefault")));
        // String.valueOf turns a missing eid into the text "null", unlike getString which keeps
        // null; usersourcetype and dbtype behave the same way.
        account.setEid(String.valueOf(accountMap.get("eid")));
        account.setKeyFile(getString(accountMap.get("keyfile")));
        account.setSsoPlugin(getString(accountMap.get("ssoplugin")));
        account.setUserSourceType(String.valueOf(accountMap.get("usersourcetype")));
        account.setVersion(getString(accountMap.get("version")));
        account.setYzjOrgNo(getString(accountMap.get("yzjorgno")));
        account.setYzjUrl(getString(accountMap.get("yzjurl")));
        account.setYzjWeb(getString(accountMap.get("yzjweb")));
        account.setProductVersion(getString(accountMap.get("productversion")));
        account.setSplittingRead(getBoolean(accountMap.get("dbreadonly")));
        account.setDtsEnable(getBoolean(accountMap.get("isdtsenable")));
        account.setDocDomain(getString(accountMap.get("dcDomain")));
        List<Map<String, Object>> instanceList = null;
        try {
            // A non-list instancelist or a non-map element fails inside this try, where it is
            // reported as KDException code "1" before any instance is built.
            instanceList = (List<Map<String, Object>>) accountMap.get("instancelist");
            if (instanceList != null) {
                for (Map<String, Object> instanceMap : instanceList) {
                    getString(instanceMap.get("routekey"));
                    getString(instanceMap.get("readonly"));
                    getString(instanceMap.get("dbinsatnce"));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(new ErrorCode("1", DBResources.getString("星河AI管理中心数据格式不正确", "MCApiUtil_4", "bos-dbengine")));
        }
        // A missing instancelist leaves this list empty apart from the report instance.
        List<DBInstance> dbList = new ArrayList<>();
        if (instanceList != null) {
            for (Map<String, Object> instanceMap : instanceList) {
                String routeKey = getString(instanceMap.get("routekey"));
                String readOnly = getString(instanceMap.get("readonly"));
                String dbInsatnce = getString(instanceMap.get("dbinsatnce"));
                DBInstance instance = new DBInstance();
                instance.setRouteKey(routeKey);
                instance.setDBInsatnce(dbInsatnce);
                instance.setReadOnly(readOnly);
                String dbSchema = getString(instanceMap.get("dbschema"));
                instance.setDbSchema(dbSchema);
                instance.setDbip(getString(instanceMap.get("dbip")));
                // The password is decoded only when present; otherwise it stays unset.
                if (instanceMap.get("dbpassword") != null) {
                    instance.setDbpassword(Encrypters.decode(getString(instanceMap.get("dbpassword"))));
                }
                // The port is kept only when it arrives as a String or Integer; any other numeric
                // type leaves it unset.
                if (instanceMap.get("dbport") instanceof String) {
                    instance.setDbport(getString(instanceMap.get("dbport")));
                } else if (instanceMap.get("dbport") instanceof Integer) {
                    instance.setDbport(String.valueOf(instanceMap.get("dbport")));
                }
                instance.setDbuser(getString(instanceMap.get("dbuser")));
                instance.setDbtype(String.valueOf(instanceMap.get("dbtype")));
                // A non-numeric load factor such as "abc" is logged as a warning and left unset,
                // while "3" sets 3.
                if (instanceMap.get("loadfactor") != null) {
                    try {
                        instance.setLoadFactor(Integer.parseInt(String.valueOf(instanceMap.get("loadfactor"))));
                    } catch (NumberFormatException e) {
                        logger.warn(e.getMessage(), e);
                    }
                }
                instance.setClusterDbUrl(getString(instanceMap.get("dburl")));
                instance.setCluster(getBoolean(instanceMap.get("isCluster")));
                // The value is read as properties text, so "a=1\nb=2" yields keys a and b; a read
                // failure is logged and the possibly empty Properties is still set.
                if (instanceMap.get("defaultproperties") != null) {
                    Properties defaultProperties = new Properties();
                    try {
                        defaultProperties.load(new StringReader(String.valueOf(instanceMap.get("defaultproperties"))));
                    } catch (IOException e) {
                        logger.warn(e.getMessage(), e);
                    }
                    instance.setDefaultProperties(defaultProperties);
                }
                // The params are copied into a new HashMap, so the instance does not share the
                // parsed map; a value that is not a Map is logged and skipped.
                if (instanceMap.get("dburlparams") != null) {
                    try {
                        Map<String, String> urlParams = (Map<String, String>) instanceMap.get("dburlparams");
                        instance.setParams(new HashMap<String, String>(urlParams));
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }
                }
                dbList.add(instance);
            }
        }
        //在租户的系统参数中获取qing的配置信息，封装进account作为数据源
        DBInstance reportDBInstance = getReportDBInstance(account.getAccountId());
        if (reportDBInstance != null){
            dbList.add(reportDBInstance);
        }
        account.setDBInstanceList(dbList);

        return account;
    }

    /**
     * Builds a report-database instance from a JSON system property named after the account id,
     * returning null when the id or property is empty or anything in it is invalid.
     */
    private static DBInstance getReportDBInstance(String accountId){
        try {
            if (StringUtils.isEmpty(accountId)){
                return null;
            }
            String qingDW = System.getProperty("qing_dw_" + accountId);
            if (StringUtils.isEmpty(qingDW)){
                return null;
            }
            Map<String ,String> paramMap = (Map<String ,String>)JSONUtils.cast(qingDW, Map.class,String.class,
                    String.class);
            DBInstance reportDbInstance = new DBInstance();
            String type =  paramMap.get("type");
            String url =  paramMap.get("url");
            String userName =  paramMap.get("username");
            String passWord =  paramMap.get("password");
            String instance =  paramMap.get("instance");
            // Only one type is accepted; anything else throws, which the catch below turns into
            // null.
            if (!"greenplum".equals(type)){
                throw new KDException(BosErrorCode.paramError,"the qing_dw type is not supported!");
            }
            if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(passWord)
                    || StringUtils.isEmpty(url) || StringUtils.isEmpty(instance)){
                throw new KDException(BosErrorCode.paramError,"the param of url/username/password/instance can not be empty!");
            }
            // Fixed type code, schema "report", route key "dw.report" and readOnly "0" mark this
            // instance for report routing.
            reportDbInstance.setDbtype("104");
            reportDbInstance.setDbuser(userName);
            reportDbInstance.setDbpassword(Encrypters.decode(passWord));
            reportDbInstance.setDBInsatnce(instance);
            reportDbInstance.setDbSchema(REPORT_STR);
            reportDbInstance.setRouteKey("dw.report");
            reportDbInstance.setReadOnly("0");
            int urlSplitIndex = url.indexOf(":");
            if (urlSplitIndex != -1){
                reportDbInstance.setDbip(url.substring(0,urlSplitIndex));
                reportDbInstance.setDbport(url.substring(urlSplitIndex+1));
                reportDbInstance.setCluster(false);
            }else {
                reportDbInstance.setCluster(true);
            }
            reportDbInstance.setClusterDbUrl(url);
            return reportDbInstance;
        }catch (Throwable t){
            logger.error("parse qing_dw error!",t);
            return null;
        }
    }

    /**
     * null stays null; any other value becomes its string form, e.g. 8080 gives "8080".
     */
    public static String getString(Object object) {
        return object == null ? null : String.valueOf(object);
    }

    /**
     * Only Boolean values and strings are read; "TRUE" gives true, "yes" gives false, and an
     * Integer 1 or null gives false.
     */
    private static boolean getBoolean(Object object) {
        boolean result = false;
        if (object != null) {
            if (object instanceof Boolean) {
                result = ((Boolean) object).booleanValue();
            } else if (object instanceof String) {
                result = Boolean.parseBoolean((String) object);
            }
        }
        return result;
    }

    /**
     * Returns 40 unless mc.server.timeout passes the numeric check, e.g. "60" gives 60 and "abc"
     * gives 40; any parse failure keeps 40.
     */
    public static int getCustTimeout() {
        int timeout = 40;
        try {
            String timeoutProperty = System.getProperty("mc.server.timeout");
            if (StringUtils.isNumeric(timeoutProperty)) {
                timeout = Integer.parseInt(timeoutProperty);
            }
        } catch (Exception e) {

        }
        return timeout;
    }

    /**
     * 租户中心获取调用mc的token
     *
     * @param mcServer mc服务器地址
     * @return accessToken
     */
    private static String getMcAccessToken(String mcServer) throws Exception {
        // Tenant resolution matches getTenantId: request context first, then the process default.
        String tenantId = "";
        if (RequestContextInfo.getRequestContext() != null && RequestContextInfo.get() != null) {
            tenantId = RequestContextInfo.get().getTenantId();
        }
        if (StringUtils.isEmpty(tenantId)) {
            tenantId = getDefaultTenantForMCInvoke();
        }

        String appId = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPID);
        //缓存key
        final StringBuilder cacheStr = new StringBuilder(MC_AUTH_LOGIN_APPID).append(tenantId).append(appId);
        String token = cache.get(cacheStr.toString());
        // On a cache miss, logs in to the MC server with the app id and secret to get a new token.
        if (StringUtils.isEmpty(token)) {
            //获取mc服务的token
            Map<String, String> headerParam = new HashMap<>(8);
            Map<String, Object> body = new HashMap<>(8);
            body.put("user", "cosmic");
            body.put("usertype", "UserName");
            body.put("appId", appId);
            // 使用租户id作为前缀key,从租户id获取系统参数
            String appSecuret = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPVAL);
            // The secret is decoded only when it is in encrypted form; a plain value is sent as
            // is.
            if (Encrypters.isEncrypted(appSecuret)) {
                appSecuret = Encrypters.decode(appSecuret);
            }
            body.put("appSecuret", appSecuret);
            // Posts as application/json with 5000 and 6000 ms time limits; an exception here
            // reaches callMcApiService, which wraps it.
            String resp = HttpClientUtils.postAppJson(mcServer + "/api/login.do", headerParam, body, 5000, 6000);
            if (StringUtils.isNotEmpty(resp)) {
                //转换成Map
                Map<String, Object> result = JSONUtils.cast(resp, HashMap.class, true);
                if (result.get("data") != null) {
                    Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
                    // A data object without access_token throws here; a valid token is cached for
                    // 900 seconds.
                    token = tokenData.get("access_token").toString();
                    //缓存15分钟
                    cache.put(cacheStr.toString(), token, 900);
                } else {
                    // A reply without data is logged and no token is cached, so the caller sends
                    // no accessToken header.
                    logger.info(resp);
                }
            }
        }

        return token;

    }

    /**
     * True only when both the app id and the secret properties are non-empty for the resolved
     * tenant.
     */
    public static boolean enableMcAuthLogin() {
        boolean flag = false;
        String tenantId = "";
        if (RequestContextInfo.getRequestContext() != null && RequestContextInfo.get() != null) {
            tenantId = RequestContextInfo.get().getTenantId();
        }
        if (StringUtils.isEmpty(tenantId)) {
            tenantId = getDefaultTenantForMCInvoke();
        }

        String appId = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPID);
        String appSecuret = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPVAL);
        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(appSecuret)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 调用mc服务接口
     *
     * @param api         mc服务的接口地址
     * @param contentType 用于标识发送给服务的文本格式
     * @param header      http请求的头部信息
     * @param params      http请求参数
     * @return 返回的字符串信息，可能是json格式的文本信息
     */
    public static String callMcApiService(String api, String contentType, Map<String, String> header, Map<String, Object> params, int timeOut) {
        // Reads mc.server.url, adds a token when MC auth is configured, posts in the requested
        // format and returns the raw reply text.
        PermissionManager.check();// 安全检测
        String mcserver = System.getProperty("mc.server.url");
        // A missing server URL fails at once with loginConfigMissingKey, before any token lookup.
        if (mcserver == null) {
            throw new KDException(LoginErrorCode.loginConfigMissingKey, new Object[]{"mc.server.url"});
        }
        try {
            String accessToken = "";
            //根据mc认证参数是否配置，控制是否修改请求头
            if (enableMcAuthLogin()) {
                accessToken = getMcAccessToken(mcserver);
            }
            // A null or empty header map is replaced with a new one, so the caller's empty map is
            // left untouched; a non-empty caller map gets the accessToken entry added in place.
            if (StringUtils.isNotEmpty(accessToken)) {
                if (ObjectUtils.isEmpty(header)) {
                    header = new HashMap<>(8);
                }
                header.put("accessToken", accessToken);
            }
            String url = mcserver + api;
            String resp = "";
            // JSON branches pass timeOut seconds and one second more, so 5 gives 5000 and 6000 ms;
            // the form-post branch passes no time limits.
            if ("application/json".equalsIgnoreCase(contentType)) {
                resp = HttpClientUtils.postAppJson(url, header, params, timeOut * 1000, (timeOut+1) * 1000);
            } else if ("text/json".equalsIgnoreCase(contentType)) {
                resp = HttpClientUtils.postjson(url, header, JSONUtils.toString(params), timeOut * 1000,(timeOut+1) * 1000);
            } else {
                resp = HttpClientUtils.post(url, header, params);
            }

            // The reply is parsed only to detect an errorCode of "401"; any reply text, including
            // an error, is still returned to the caller.
            if (StringUtils.isNotEmpty(resp)) {
                //转换成Map
                Map<String, Object> result = JSONUtils.cast(resp, HashMap.class, true);
                // 如果返回401的token错误，可能是token超时了，这时需要清除缓存，等下次重新获取
                if ("401".equals(result.get("errorCode"))) {
                    // Rebuilds the same tenant and app id cache key used in getMcAccessToken so
                    // the stale token is evicted and the next call logs in again.
                    String tenantId = getTenantId();
                    String appId = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPID);
                    final StringBuilder cacheStr = new StringBuilder(MC_AUTH_LOGIN_APPID).append(tenantId).append(appId);
                    cache.remove(cacheStr.toString());
                }
            }
            return resp;
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, LoginErrorCode.loginMCServerFailed, String.format("api=%s error=%s", api, e.getMessage()));

        }
    }

    /**
     * Same call with a default timeout of 5 seconds.
     */
    public static String callMcApiService(String api, String contentType, Map<String, String> header, Map<String, Object> params) {
        PermissionManager.check();// 安全检测
        return callMcApiService(api,contentType,header,params,5);
    }

    private static String getTenantId() {
        String tenantId = "";
        if (RequestContextInfo.getRequestContext() != null && RequestContextInfo.get() != null) {
            tenantId = RequestContextInfo.get().getTenantId();
        }

        if (StringUtils.isEmpty(tenantId)) {
            tenantId = getDefaultTenantForMCInvoke();
        }
        return tenantId;
    }

    /**
     * 部分没有租户信息上下文的请求类型
     * 使用转接设置给出租户ID缺省值
     */
    private static String getDefaultTenantForMCInvoke() {
        // Runs the lookup only on the first call while no default is set; afterwards the stored
        // value, possibly empty, is returned.
        if (!hasInited.get() && StringUtils.isEmpty(defaultTenantForMCInvoke)) {
            hasInited.set(true);
            // An explicit mc_auth_default_tenant property takes priority over scanning tenants.
            if (StringUtils.isNotEmpty(System.getProperty(DEFAULT_MC_AUTH_TENANT))) {
                defaultTenantForMCInvoke = System.getProperty(DEFAULT_MC_AUTH_TENANT);
                logger.info("Init defaultTenant with system parameters：" + defaultTenantForMCInvoke);
            } else {
                //未明确指定缺省租户时，使用第一个配置了mc认证参数的租户id作为mc调用缺省租户
                try {
                    logger.info("Try to get defaultTenant from LoginMCService...");
                    // Otherwise the first tenant in the returned list with both app id and secret
                    // properties becomes the default; if none qualifies or the lookup fails, the
                    // default stays empty, so property keys begin with "_".
                    List<TenantInfo> allTenants = LoginMCService.create().getWholeTenantsByCurrentEnv();
                    if (allTenants != null) {
                        for (TenantInfo tenantInfo : allTenants) {
                            String tenantId = tenantInfo.getId();
                            String appId = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPID);
                            String appSecuret = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPVAL);
                            if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(appSecuret)) {
                                defaultTenantForMCInvoke = tenantId;
                                logger.info("Init defaultTenant with system parameters random select: " + defaultTenantForMCInvoke);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.warn("Failed to init the default tenant of MCInvoke ： " + ex.getMessage(), ex);
                }
            }
        }
        return defaultTenantForMCInvoke;
    }
}
