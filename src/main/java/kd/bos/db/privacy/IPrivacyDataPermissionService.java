package kd.bos.db.privacy;

/**
 * Lookup service for desensitize rules and decrypt permission checks. The strategy getters take
 * the entity code, field name and operation key.
 */
public interface IPrivacyDataPermissionService {
    /**
     * 获取隐私脱敏规则
     *
     * @param entityNum     实体编码
     * @param propName      字段名称
     * @param operateKey    操作标识key
     * @return String       脱敏规则
     */
    String getDesensitizeStrategy(String entityNum, String propName, String operateKey);

    /**
     * 获取隐私脱敏规则
     *
     * @param entityNum     实体编码
     * @param propName      字段名称
     * @param operateKey    操作标识key
     * @param dynamicObject 数据包
     * @return String       脱敏规则
     */
    String getDesensitizeStrategy(String entityNum, String propName, String operateKey, Object dynamicObject);

    /**
     * 检查是否有解密权限,抛出异常
     *
     * @param entityNum  实体编码
     * @param propName   字段名称
     * @param operateKey 操作标识key
     * @param source     操作来源系统
     */
    void checkDecryptPermission(String entityNum, String propName, String operateKey, String source);

    /**
     * 检查是否有解密权限,抛出异常
    */
    default void checkDecryptPermission(String entityNum,String propName, String operateKey,String terminal,Object dObj){}

    /**
     * 获取默认脱敏规则
     */
    String getDefaultStrategy();


    //清理缓存
    void clearCache();

    /**
     * Privacy handling reports as off unless an implementation overrides this.
     */
    default boolean isPrivacyEnable() {
        return false;
    }

    default boolean isSupportSearch() {
        return false;
    }

    /**
     * The default returns an empty string rather than null, so callers can test for no custom
     * strategy without a null check.
     */
    default String getCustomDesensitizeStrategy(String entityNum, String propName, String operateKey, Object dynamicObjCollection) {
        return "";
    }

}
