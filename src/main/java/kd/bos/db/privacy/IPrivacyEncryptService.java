/*
 * Defines how privacy values carried in PrivacyDataModel objects are encrypted, decrypted and
 * desensitized, and how callers ask which entity fields are encrypted or desensitized. The
 * transform methods come in single, list and map-batch forms, return void and may throw any
 * Exception. The field lookups and cache-clearing methods let implementations keep per-entity
 * field sets cached.
 */
package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.privacy.model.PrivacyDataModel;

public interface IPrivacyEncryptService {
    // 加密存储数据
    void encode(List<PrivacyDataModel> list) throws Exception;

    // 加密存储数据
    void encode(PrivacyDataModel data) throws Exception;

    // 解密数据
    void decode(List<PrivacyDataModel> list) throws Exception;

    // 批量解密数据
    void decode(Map<String, List<PrivacyDataModel>> map) throws Exception;

    // 解密数据
    void decode(PrivacyDataModel data) throws Exception;

    // 脱敏数据
    void desensitize(PrivacyDataModel data) throws Exception;

    // 脱敏数据
    void desensitize(List<PrivacyDataModel> list) throws Exception;

    // 是否隐私加密字段
    boolean isEncryptField(String entityNum, String fieldIdent);

    // 是否脱敏字段
    boolean isDesensitizeField(String entityNum, String fieldIdent);

    // 是否脱敏字段
    boolean isDesensitizeField(String entityNum, String fieldIdent, String operateType, Object dObj);

    /**
     * 是否脱敏字段
     */
    default boolean isDesensitizeField(String entityNum, String fieldIdent,String localeId){
        // Unless an implementation overrides it, no field counts as desensitized for a locale.
        return false;
    }

    /**
     * Unlike desensitize, this returns the value to display instead of writing it into a model.
     */
    Object getDesensitizeValue(String entityNum, String fieldIdent, String operateType, Object dObj, Object value);

    // 获取加密字段
    Set<String> getEncryptFields(String entityNum);

    // 清除隐私字段缓存
    void clearCache();

    // 清除隐私字段缓存
    void clearCache(String entityNum);

    // 清除加密字段缓存
    default void clearEncryptCache(){

    }

    // 清除脱敏字段缓存
    default void clearDesensitizeCache(){

    }
}
