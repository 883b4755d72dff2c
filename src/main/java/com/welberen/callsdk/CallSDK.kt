/*
 * Keeps the SDK configuration and offers one method per platform operation. Apart from init and
 * getConfig, each method passes its arguments unchanged to the HttpManager singleton, and results
 * arrive through the listener passed in. init stores the config and opens the SDK preferences
 * through SPUtils, so it must run before getConfig or any code that reads stored values.
 * CallSDKTest calls init before every test and then expects HttpManager's baseUrl to equal the
 * configured one. Calling init again replaces the config and reopens the same preferences file.
 */
package com.welberen.callsdk

import android.content.Context
import com.welberen.callsdk.http.HttpManager
import com.welberen.callsdk.listener.LoginListener
import com.welberen.callsdk.listener.OnResponseListener
import com.welberen.callsdk.utils.Loger
import com.welberen.callsdk.utils.SPUtils

/**
 * 呼叫 SDK 入口
 * 先调用 init，再通过各接口使用 SDK 的功能
 */
object CallSDK {
    /**
     * Only init writes this field; until then getConfig throws
     * UninitializedPropertyAccessException instead of returning null.
     */
    private lateinit var config: CallSDKConfig

    /**
     * 初始化 SDK
     */
    fun init(context: Context, config: CallSDKConfig) {
        this.config = config
        // The preferences are opened from the application context, whatever kind of Context the
        // host passes in.
        SPUtils.init(context.applicationContext)
        // Logs the configured base URL at info level under the CallSDK tag.
        Loger.iTag("CallSDK", "init, baseUrl: ${config.baseUrl}")
    }

    /**
     * 获取 SDK 配置
     */
    fun getConfig(): CallSDKConfig = config

    /** 登录，passwordPk 不为空时直接作为密码提交 */
    fun login(username: String, password: String?, passwordPk: String?, listener: LoginListener) =
        HttpManager.getInstance().login(username, password, passwordPk, listener)

    /** 更新 baseUrl */
    fun updateBaseUrl(newBaseUrl: String) = HttpManager.getInstance().updateBaseUrl(newBaseUrl)

    /** 获取登录信息（包含 socket 地址） */
    fun getLoginInfo(listener: OnResponseListener) = HttpManager.getInstance().getLoginInfo(listener)

    /** 刷新 wsToken */
    fun getWsToken(listener: OnResponseListener) = HttpManager.getInstance().getWsToken(listener)

    /** 获取 WebRTC 配置 */
    fun getWebRtcInfo(listener: OnResponseListener) = HttpManager.getInstance().getWebRtcInfo(listener)

    /** 直拨外呼 */
    fun dialOutInfo(phoneNum: String, agentId: String, agentNumber: String, accountId: String, listener: OnResponseListener) =
        HttpManager.getInstance().dialOutInfo(phoneNum, agentId, agentNumber, accountId, listener)

    /** 检查号码是否在黑名单中 */
    fun checkBlackNumList(phoneNum: String, listener: OnResponseListener) =
        HttpManager.getInstance().checkBlackNumList(phoneNum, listener)

    /** 风险查询 */
    fun riskQuery(phoneNum: String, listener: OnResponseListener) = HttpManager.getInstance().riskQuery(phoneNum, listener)

    /** 查询编号组列表 */
    fun queryNumberGroupList(page: Int = -1, pageSize: Int = 999, listener: OnResponseListener) =
        HttpManager.getInstance().queryNumberGroupList(page, pageSize, listener)

    /** 更新坐席的编号组（通过编号组 ID） */
    fun updateAgentNumberGroupById(agentId: String, numberGroupId: String, listener: OnResponseListener) =
        HttpManager.getInstance().updateAgentNumberGroupById(agentId, numberGroupId, listener)

    /** 更新坐席的编号组（通过编号组名称） */
    fun updateAgentNumberGroupByName(agentId: String, numberGroupName: String, listener: OnResponseListener) =
        HttpManager.getInstance().updateAgentNumberGroupByName(agentId, numberGroupName, listener)

    /** 获取显示号码列表 */
    fun queryDisplayNumberList(listener: OnResponseListener) = HttpManager.getInstance().queryDisplayNumberList(listener)

    /** 更新坐席的 selectNumber */
    fun updateAgentSelectNumber(agentId: String, selectNumber: String, listener: OnResponseListener) =
        HttpManager.getInstance().updateAgentSelectNumber(agentId, selectNumber, listener)

    /** 获取完整的坐席信息 */
    fun getFullAgent(agentId: String, listener: OnResponseListener) = HttpManager.getInstance().getFullAgent(agentId, listener)

    /** 取消注册推送通知 */
    fun unregisterDeviceToken(token: String, listener: OnResponseListener) =
        HttpManager.getInstance().unregisterDeviceToken(token, listener)
}
