/*
 * Drives the SDK end to end inside a Robolectric test. It initializes CallSDK with the application
 * context and a platform URL read from system properties, then logs in. After a successful login
 * it requests the full agent record for the returned _id. Every final callback of either step,
 * success or failure, counts down the same one-count latch, so whichever callback ends the chain
 * releases the waiting thread.
 */
package example

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.CallSDKConfig
import com.welberen.callsdk.http.LoginInfo
import com.welberen.callsdk.listener.LoginListener
import com.welberen.callsdk.listener.OnResponseListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * 示例：宿主 App 的部分，在 Robolectric 中运行
 * 取应用 Context、CallSDK.init、登录，再查询登录坐席的完整信息
 * 平台地址、登录名和密码取自 -Dexample.url、-Dexample.user、-Dexample.password
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        // 打印 SDK 的日志（Loger）
        ShadowLog.stream = System.out
        // 信任平台替代服务的自签名证书
        System.setProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")

        val done = CountDownLatch(1)
        // init has to come first, because it sets CallSDK's lateinit config and opens the SPUtils
        // preferences; reading either before that throws UninitializedPropertyAccessException.
        CallSDK.init(RuntimeEnvironment.getApplication(), CallSDKConfig(System.getProperty("example.url", "https://localhost:8443")))
        val user = System.getProperty("example.user", "alice@acme")
        CallSDK.login(user, System.getProperty("example.password", "alice-pass"), null, object : LoginListener {
            override fun onSuccess(loginInfo: LoginInfo) {
                println("登录成功: $loginInfo")
                CallSDK.getFullAgent(loginInfo._id, object : OnResponseListener {
                    override fun onSuccess(responseStr: String?) {
                        println("坐席完整信息: $responseStr")
                        done.countDown()
                    }

                    override fun onFailed(failStr: String?) {
                        println("获取坐席信息失败: $failStr")
                        done.countDown()
                    }
                })
            }

            override fun onFailed(code: Int, message: String) {
                println("登录失败: $code $message")
                done.countDown()
            }
        })
        // Blocks the test thread for at most 30 seconds while the callbacks complete on other
        // threads.
        done.await(30, TimeUnit.SECONDS)
    }
}
