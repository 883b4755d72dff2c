/*
 * Checks each CallSDK operation against a local HTTPS PlatformStub, asserting listener results,
 * values saved through SPUtils and SDK log lines. setUp reads the lazily started stub's url and
 * reinitializes CallSDK with it before every test. The call and login helpers turn asynchronous
 * callbacks into return values by waiting on a latch. Most tests log in first, because the stub
 * answers 401 to calls that lack the session headers it issued.
 */
package com.welberen.callsdk

import com.welberen.callsdk.http.HttpManager
import com.welberen.callsdk.http.LoginInfo
import com.welberen.callsdk.listener.LoginListener
import com.welberen.callsdk.listener.OnResponseListener
import com.welberen.callsdk.utils.LoginHelper
import com.welberen.callsdk.utils.SPUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.PlatformStub

/**
 * 通过 CallSDK 对平台替代服务（stubs/）逐个验证 SDK 的功能
 */
@RunWith(RobolectricTestRunner::class)
class CallSDKTest {
    companion object {
        /**
         * One PKCS12 file serves as both the stub's key store and the client trust store; the
         * properties must be set before the first TLS connection builds the default SSL context.
         */
        private val stub by lazy {
            System.setProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            PlatformStub().start()
        }
    }

    @Before
    fun setUp() {
        // Reading stub here starts the server on the first test.
        CallSDK.init(RuntimeEnvironment.getApplication(), CallSDKConfig(stub.url))
    }

    /**
     * Stores the outcome of whichever callback fires and releases the latch. countDown happening
     * before await returns makes that write visible here, and 20 seconds with no callback fail the
     * test.
     */
    private fun call(job: (OnResponseListener) -> Unit): Pair<Boolean, String?> {
        val latch = CountDownLatch(1)
        var result: Pair<Boolean, String?>? = null
        job(object : OnResponseListener {
            override fun onSuccess(responseStr: String?) { result = true to responseStr; latch.countDown() }
            override fun onFailed(failStr: String?) { result = false to failStr; latch.countDown() }
        })
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return result!!
    }

    /** 登录，成功返回 LoginInfo，失败返回 (code, message) */
    private fun login(username: String = "alice@acme", password: String? = "alice-pass", passwordPk: String? = null): Any {
        val latch = CountDownLatch(1)
        var result: Any? = null
        CallSDK.login(username, password, passwordPk, object : LoginListener {
            override fun onSuccess(loginInfo: LoginInfo) { result = loginInfo; latch.countDown() }
            override fun onFailed(code: Int, message: String) { result = code to message; latch.countDown() }
        })
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return result!!
    }

    /**
     * Fails with the response text as the assertion message when the call failed; otherwise parses
     * the whole envelope, so callers still read its data field.
     */
    private fun data(response: Pair<Boolean, String?>): JSONObject {
        assertTrue(response.second, response.first)
        return JSONObject(response.second!!)
    }

    private fun agentCallConfig(agentId: String) =
        data(call { CallSDK.getFullAgent(agentId, it) }).getJSONObject("data").getJSONObject("agentCallConfig")

    @Test
    fun startSendsCallsToConfiguredUrlWhichRefusesThemWithoutLogin() {
        // Before login the SDK already targets the configured url, and an authenticated call fails
        // with HTTP status 401 in its text.
        assertEquals(stub.url, HttpManager.getInstance().baseUrl)
        assertEquals(false to "请求失败: 401", call { CallSDK.getLoginInfo(it) })
    }

    @Test
    fun loginSwitchesBaseUrlStoresSessionAndMasksItInLogs() {
        CallSDK.updateBaseUrl(stub.url.replace("localhost", "127.0.0.1"))
        val info = login() as LoginInfo
        // loginTime is copied from the result because the stub stamps the current time at login.
        assertEquals(LoginInfo("agent-1", "sales", "alice@acme", true, info.loginTime, 0L, "Alice", "user-1"), info)
        assertTrue(info.loginTime > 0)
        assertEquals(stub.url, HttpManager.getInstance().baseUrl)
        assertEquals("alice@acme", SPUtils.getString("account", ""))
        assertEquals(2, SPUtils.getInt("clientType", 0))
        // 下一个请求带上登录凭证
        assertEquals("Alice", data(call { CallSDK.getFullAgent(info._id, it) }).getJSONObject("data").getString("name"))

        val token = SPUtils.getString("loginToken", "")
        val sessionId = SPUtils.getString("sessionId", "")
        assertTrue(token.isNotEmpty() && sessionId.isNotEmpty())
        // Both credential headers must be logged as *** with neither stored value present; first()
        // throws if nothing was logged under the tag.
        val request = ShadowLog.getLogsForTag("CallSDK-HttpManager-getFullAgent").first().msg
        assertFalse(request.contains(token) || request.contains(sessionId))
        assertTrue(request, request.contains("logintoken: ***, sessionid: ***"))
        val loginLine = ShadowLog.getLogsForTag("CallSDK-HttpManager-performLogin").first().msg
        assertTrue(loginLine, loginLine.contains("\"password\":\"***\""))
        // 登录响应里的凭证同样隐藏
        assertFalse(ShadowLog.getLogs().any { it.msg.contains(token) || it.msg.contains(sessionId) })
    }

    @Test
    fun loginFailsWithPlatformCodeForWrongPasswordOrUnknownAccount() {
        // An unknown account already fails at the cloud config lookup, so it comes back as -9999
        // with a prefixed message, not the stub's code 1002.
        assertEquals(1001 to "用户名或密码错误", login(password = "wrong"))
        assertEquals(-9999 to "getCloudConfig failed: 账户不存在", login(username = "alice@nowhere"))
    }

    @Test
    fun loginWithPasswordPkSendsItAsItIs() {
        // The password is encrypted here and sent as passwordPk with a null password; nothing may
        // then be logged under the loginInner tag.
        val info = login("bob@acme", null, LoginHelper.encryptPassword(stub.publicKey, "bob-pass")) as LoginInfo
        assertEquals("Bob", info.name)
        assertTrue(ShadowLog.getLogsForTag("CallSDK-HttpManager-loginInner").isEmpty())
    }

    @Test
    fun updateBaseUrlSendsLaterCallsThereAndBlacklistAllowsUnreachablePlatform() {
        try {
            // Nothing listens on port 1, yet the blacklist check must still succeed; finally
            // restores the stub url for later tests.
            CallSDK.updateBaseUrl("https://localhost:1")
            assertTrue(call { CallSDK.checkBlackNumList("13800000000", it) }.first)
        } finally {
            CallSDK.updateBaseUrl(stub.url)
        }
    }

    @Test
    fun loginInfoStoresWsHost() {
        login()
        assertTrue(call { CallSDK.getLoginInfo(it) }.first)
        assertEquals("wss://localhost/push", SPUtils.getString("WS_HOST", ""))
    }

    @Test
    fun wsTokenStoresTokenAndTimestamp() {
        login()
        assertTrue(call { CallSDK.getWsToken(it) }.first)
        assertTrue(SPUtils.getString("wsToken", "").isNotEmpty() && SPUtils.getString("timestamp", "").isNotEmpty())
        assertFalse(ShadowLog.getLogs().any { it.msg.contains(SPUtils.getString("wsToken", "")) })
    }

    @Test
    fun webRtcInfoStoresSipSettings() {
        login()
        assertTrue(call { CallSDK.getWebRtcInfo(it) }.first)
        // The stub copies the logged-in agent's agentNumber into sipUser, which ties 8001 to the
        // default login account.
        assertEquals("8001", JSONObject(SPUtils.getString("webRtcSipInfo", "{}")).getString("sipUser"))
    }

    @Test
    fun dialOutSucceedsOrReturnsPlatformMessage() {
        login()
        // Only agentNumber differs between the two calls, and the stub's mismatch message must
        // reach onFailed unchanged.
        assertTrue(call { CallSDK.dialOutInfo("13500000000", "agent-1", "8001", "acc-1", it) }.first)
        assertEquals(false to "坐席信息不匹配，无法外呼", call { CallSDK.dialOutInfo("13500000000", "agent-1", "8002", "acc-1", it) })
    }

    @Test
    fun blacklistRefusesOutBlackNumOnly() {
        login()
        assertEquals(false to "该号码在黑名单中，无法拨打", call { CallSDK.checkBlackNumList("13800000000", it) })
        assertTrue(call { CallSDK.checkBlackNumList("13900000000", it) }.first)
    }

    @Test
    fun riskQueryPassesOnlyCode200() {
        login()
        // The stub answers a risk number with success true but code 1006, so this failure depends
        // on the code alone.
        assertTrue(call { CallSDK.riskQuery("13500000000", it) }.first)
        assertEquals(false to "该号码为风险号码，禁止外呼", call { CallSDK.riskQuery("13700000000", it) })
    }

    @Test
    fun numberGroupsArePaged() {
        login()
        // Page 2 of size 2 skips the first two of three groups, so one group is listed while total
        // is still 3.
        val page = data(call { CallSDK.queryNumberGroupList(2, 2, it) }).getJSONObject("data")
        assertEquals(3, page.getInt("total"))
        assertEquals("Night", page.getJSONArray("list").getJSONObject(0).getString("name"))
    }

    @Test
    fun agentNumberGroupChangesByIdAndByName() {
        login()
        // Both updates set id and name together, because the stub copies both from the matched
        // group.
        assertTrue(call { CallSDK.updateAgentNumberGroupById("agent-2", "group-2", it) }.first)
        assertEquals("Support", agentCallConfig("agent-2").getString("numberGroupName"))
        assertTrue(call { CallSDK.updateAgentNumberGroupByName("agent-2", "Night", it) }.first)
        assertEquals("group-3", agentCallConfig("agent-2").getString("numberGroup"))
        assertEquals(false to "编号组不存在", call { CallSDK.updateAgentNumberGroupByName("agent-2", "None", it) })
    }

    @Test
    fun displayNumbersAreListed() {
        login()
        assertEquals(3, data(call { CallSDK.queryDisplayNumberList(it) }).getJSONArray("data").length())
    }

    @Test
    fun agentSelectNumberChanges() {
        login()
        assertTrue(call { CallSDK.updateAgentSelectNumber("agent-2", "02160000003", it) }.first)
        assertEquals("02160000003", agentCallConfig("agent-2").getString("selectNumber"))
    }

    @Test
    fun fullAgentHasCallConfig() {
        login()
        assertEquals("Sales", agentCallConfig("agent-1").getString("numberGroupName"))
    }

    @Test
    fun removedDeviceTokenIsGone() {
        login()
        // The first removal deletes the token from the stub's list, so repeating it fails.
        assertTrue(call { CallSDK.unregisterDeviceToken("token-alice", it) }.first)
        assertEquals(false to "设备 token 未注册", call { CallSDK.unregisterDeviceToken("token-alice", it) })
    }
}
