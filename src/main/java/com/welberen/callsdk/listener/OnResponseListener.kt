package com.welberen.callsdk.listener

/**
 * HTTP 请求结果回调
 */
interface OnResponseListener {
    /** 请求成功，返回响应内容 */
    fun onSuccess(responseStr: String?)

    /** 请求失败，返回错误信息 */
    fun onFailed(failStr: String?)
}
