/*
 * Holds the agent record that a successful login hands to LoginListener.onSuccess, and fromJson
 * builds it from the platform's agent JSON object key by key.
 */
package com.welberen.callsdk.http

import org.json.JSONObject

/**
 * 登录成功后的坐席信息
 */
data class LoginInfo(
    val _id: String,
    val tags: String,
    val account: String,
    val isEnable: Boolean,
    val loginTime: Long,
    val logoutTime: Long,
    val name: String,
    val userId: String
) {
    companion object {
        /**
         * 从平台返回的 agent 对象解析坐席信息
         */
        fun fromJson(agent: JSONObject): LoginInfo {
            // Missing keys fall back to defaults instead of throwing: an agent object without
            // logoutTime yields 0, and one without name yields an empty string.
            return LoginInfo(
                _id = agent.optString("_id", ""),
                tags = agent.optString("tags", ""),
                account = agent.optString("account", ""),
                isEnable = agent.optBoolean("isEnable", false),
                loginTime = agent.optLong("loginTime", 0L),
                logoutTime = agent.optLong("logoutTime", 0L),
                name = agent.optString("name", ""),
                userId = agent.optString("userId", "")
            )
        }
    }
}
