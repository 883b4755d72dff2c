package com.welberen.callsdk.listener

import com.welberen.callsdk.http.LoginInfo

/**
 * 登录结果回调
 */
interface LoginListener {
    /** 登录成功，返回坐席信息 */
    fun onSuccess(loginInfo: LoginInfo)

    /** 登录失败，返回错误码和错误信息 */
    fun onFailed(code: Int, message: String)
}
