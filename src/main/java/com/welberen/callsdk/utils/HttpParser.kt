/*
 * Reads fields from the platform's response envelope, accepting both spellings of the success flag
 * and of the message key. Each getter parses the string anew. Text that is not a JSON object is
 * logged and replaced by an empty object, so the getters then return their defaults: false, empty
 * strings and code -9999.
 */
package com.welberen.callsdk.utils

import org.json.JSONException
import org.json.JSONObject

/**
 * 平台响应解析工具
 * 响应格式：{ success/Succeed, code, message/Message, data }
 */
object HttpParser {

    private fun parse(responseStr: String): JSONObject {
        return try {
            JSONObject(responseStr)
        } catch (e: JSONException) {
            Loger.eTag("HttpParser", "解析响应失败: ${e.message}")
            JSONObject()
        }
    }

    /**
     * 请求是否成功
     */
    fun getSuccess(responseStr: String): Boolean {
        val json = parse(responseStr)
        return json.optBoolean("success", false) || json.optBoolean("Succeed", false)
    }

    /**
     * 错误信息
     */
    fun getMessage(responseStr: String): String {
        val json = parse(responseStr)
        // message takes precedence, and Message is read only when message is absent.
        return json.optString("message", json.optString("Message", ""))
    }

    /**
     * data 字段（JSON 对象或 JSON 字符串），以字符串返回
     */
    fun getData(responseStr: String): String {
        return parse(responseStr).optString("data", "")
    }

    /**
     * 错误码
     */
    fun getCode(responseStr: String): Int {
        return parse(responseStr).optInt("code", -9999)
    }
}
