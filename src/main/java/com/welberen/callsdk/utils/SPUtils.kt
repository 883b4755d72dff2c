/*
 * Wraps the one private preferences file the SDK stores values in; any get or put before init
 * throws on the lateinit field.
 */
package com.welberen.callsdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SDK 的 SharedPreferences 存取工具
 */
object SPUtils {
    private lateinit var sp: SharedPreferences

    /**
     * 由 CallSDK.init 传入应用 Context
     */
    fun init(context: Context) {
        sp = context.getSharedPreferences("callsdk", Context.MODE_PRIVATE)
    }

    fun getString(key: String, defValue: String): String = sp.getString(key, defValue) ?: defValue

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    /**
     * apply updates memory at once and disk later, so a get right after already sees the value.
     */
    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }
}
