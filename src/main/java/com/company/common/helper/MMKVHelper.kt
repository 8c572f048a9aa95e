package com.company.common.helper

import android.os.Parcelable
import com.tencent.mmkv.MMKV

/**
 * MMKV 工具类 , 同步操作，且不能多进程控制
 */
object MMKVHelper {

    var myMMKV: MMKV = MMKV.defaultMMKV()
    /**
     * 获取 MMKV 值
     * @param key String 键
     * @param defaultVal T&Any 值 支持 String、Int、Long、Boolean、Float、Parcelable、Set<String> 类型
     * @return T 值
     */
    inline fun <reified T : Any> getMMKVValue(key: String, defaultVal: T): T {

        // The branch follows the runtime type of defaultVal, not T, and the result is cast to T
        // unchecked. Set elements are taken to be String. Any other type throws.
        return when (defaultVal) {
            is Boolean -> myMMKV.decodeBool(key, defaultVal)
            is String -> myMMKV.decodeString(key, defaultVal)
            is Int -> myMMKV.decodeInt(key, defaultVal)
            is Long -> myMMKV.decodeLong(key, defaultVal)
            is Float -> myMMKV.decodeFloat(key, defaultVal)
            is Parcelable -> myMMKV.decodeParcelable(key, defaultVal::class.java)
            is Set<*> -> myMMKV.getStringSet(key, defaultVal as Set<String>)
            else ->
                throw IllegalArgumentException("Unrecognized default value " + defaultVal)
        } as T
    }

    /**
     * 设置 MMKV 值
     * @param key String 键
     * @param value T&Any? 值 支持 String、Int、Long、Boolean、Float 类型
     */
    inline fun <reified T : Any?> putMMKVValue(key: String, value: T) {
        // A null value matches no branch and throws, so nulls can't be stored here. Use
        // removeMMKVValue instead.
        when (value) {
            is Boolean -> myMMKV.encode(key, value)
            is String -> myMMKV.encode(key, value)
            is Int -> myMMKV.encode(key, value)
            is Long -> myMMKV.encode(key, value)
            is Float -> myMMKV.encode(key, value)
            is Parcelable -> myMMKV.encode(key, value)
            is Set<*> -> myMMKV.encode(key, value as Set<String>)
            else -> throw UnsupportedOperationException(" MMKV -> key 与 value 类型不匹配 " + value)
        }
    }

    /**
     * 删除 MMKV 值
     * @param key String 键
     */
    inline fun removeMMKVValue(key: String) {
        myMMKV.removeValueForKey(key)
    }

    /**
     * 清空所有 MMKV 值
     */
    inline fun clearAllMMKVValue() {
        myMMKV.clearAll()
    }

    /**
     * Only these three keys are removed on logout; every other stored value stays.
     */
    fun userLogout() {
        removeMMKVValue("user_token")
        removeMMKVValue("user_uid")
        removeMMKVValue("company_id")
    }
}
