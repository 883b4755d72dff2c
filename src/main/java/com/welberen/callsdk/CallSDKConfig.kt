package com.welberen.callsdk

/**
 * SDK 配置
 * @param baseUrl 平台地址，登录时会按账户的云配置切换
 */
class CallSDKConfig(val baseUrl: String)
