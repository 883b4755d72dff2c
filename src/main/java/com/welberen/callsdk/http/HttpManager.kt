/*
 * Wraps one shared OkHttpClient behind a lazily created singleton and turns each backend call into
 * an asynchronous request whose outcome is reported through OnResponseListener or LoginListener.
 * Every request first passes through logRequest, which logs it with credentials masked and returns
 * a rebuilt copy; that copy is the one actually enqueued. Every response body is read once, logged
 * with tokens masked, and then judged. Login is a chain of callbacks: getCloudConfig may replace
 * baseUrl, loginInner fetches a key and encrypts the password unless one is supplied, and
 * performLogin stores loginToken, sessionId and clientType in SPUtils. getAuthHeaders reads those
 * stored values on every authenticated request, so such calls carry real credentials only after a
 * login has succeeded, and all listener callbacks run on OkHttp dispatcher threads.
 */
package com.welberen.callsdk.http

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.listener.LoginListener
import com.welberen.callsdk.listener.OnResponseListener
import com.welberen.callsdk.utils.DeviceUtils
import com.welberen.callsdk.utils.HttpParser
import com.welberen.callsdk.utils.Loger
import com.welberen.callsdk.utils.LoginHelper
import com.welberen.callsdk.utils.SPUtils
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP 请求管理器
 * 负责 HTTP 请求的发送和日志打印
 */
class HttpManager private constructor() {
    
    /**
     * Built once in init with 30-second connect, read and write timeouts, and shared by every
     * request in this class, so connections and the dispatcher are reused.
     */
    private val client: OkHttpClient
    /**
     * Created on first use; serves as the content type for createJsonBody and for bodies rebuilt
     * in logRequest whose original had no content type.
     */
    private val jsonMediaType: MediaType by lazy { 
        MediaType.parse("application/json; charset=utf-8")!!
    }
    
    /**
     * Volatile because it is written from an OkHttp callback thread in getCloudConfig and from
     * updateBaseUrl, while other threads read it to build URLs; each URL is concatenated when its
     * request is built, so a change affects only requests built afterwards.
     */
    @Volatile
    internal var baseUrl: String
        private set
    
    // 单例
    companion object {
        @Volatile
        private var instance: HttpManager? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads that both saw null from creating
         * two clients.
         */
        internal fun getInstance(): HttpManager {
            return instance ?: synchronized(this) {
                instance ?: HttpManager().also { instance = it }
            }
        }
    }
    
    /**
     * Runs during the first getInstance call, so the starting baseUrl is whatever
     * CallSDK.getConfig() holds at that moment; later it changes only through updateBaseUrl or
     * getCloudConfig.
     */
    init {
        // 从配置中获取 baseUrl
        val config = CallSDK.getConfig()
        baseUrl = config.baseUrl
        
        // 创建 OkHttpClient
        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    
    /**
     * 更新 baseUrl
     */
    internal fun updateBaseUrl(newBaseUrl: String) {
        // Requests that are already enqueued keep the URL they were built with.
        baseUrl = newBaseUrl
        Loger.iTag("HttpManager", "BaseUrl updated to: $baseUrl")
    }
    
    /**
     * 获取认证头信息
     */
    private fun getAuthHeaders(): Headers {
        // Read from SPUtils on every call rather than cached, so values stored by a login take
        // effect on the next request; before any login the given defaults are used, and clientType
        // falls back to 2, the same value performLogin stores.
        val loginToken = SPUtils.getString("loginToken", "")
        val sessionId = SPUtils.getString("sessionId", "")
        val clientType = SPUtils.getInt("clientType", 2)
        
        // The credential header names used here are the same ones logRequest masks, compared
        // case-insensitively.
        return Headers.Builder()
            .add("Connection", "keep-alive")
            .add("logintoken", loginToken)
            .add("sessionid", sessionId)
            .add("clienttype", clientType.toString())
            .add("Accept-Language", "zh-CN")
            .build()
    }
    
    /**
     * 构建 GET 请求
     */
    private fun buildGetRequest(url: String): Request {
        // The authenticated builders replace the whole header set with getAuthHeaders(); the
        // WithoutAuth variants below are used for the public login-stage endpoints and add no
        // headers of their own.
        return Request.Builder()
            .url(url)
            .headers(getAuthHeaders())
            .get()
            .build()
    }
    
    /**
     * 构建 POST 请求
     */
    private fun buildPostRequest(url: String, body: RequestBody): Request {
        return Request.Builder()
            .url(url)
            .headers(getAuthHeaders())
            .post(body)
            .build()
    }
    
    /**
     * 构建不带认证头的 GET 请求
     */
    private fun buildGetRequestWithoutAuth(url: String): Request {
        return Request.Builder()
            .url(url)
            .get()
            .build()
    }
    
    /**
     * 构建不带认证头的 POST 请求
     */
    private fun buildPostRequestWithoutAuth(url: String, body: RequestBody): Request {
        return Request.Builder()
            .url(url)
            .post(body)
            .build()
    }
    
    /**
     * 打印 HTTP 请求信息（包括 Body）
     * @param request 原始请求
     * @param tag 日志标签
     * @return 重新构建的请求（如果读取了 body），或原请求
     */
    private fun logRequest(request: Request, tag: String = ""): Request {
        // All log lines of one call share this tag; with the default empty tag it ends in a bare
        // hyphen, as happens for unregisterDeviceToken.
        val finalTag = "CallSDK-HttpManager-$tag"
        val url = request.url().toString()
        val method = request.method()
        
        // 读取请求头
        val headers = request.headers()
        val headersStr = StringBuilder()
        // Walks every value of every header name, so a repeated header appears once per value;
        // entries are joined by commas and credentials are shown masked, e.g. logintoken: ***,
        // sessionid: ***.
        for (name in headers.names()) {
            for (value in headers.values(name)) {
                if (headersStr.isNotEmpty()) {
                    headersStr.append(", ")
                }
                // 日志中隐藏认证信息
                val shownValue = if (name.equals("logintoken", ignoreCase = true) ||
                    name.equals("sessionid", ignoreCase = true)) "***" else value
                headersStr.append("$name: $shownValue")
            }
        }
        
        // 读取请求体
        val requestBody = request.body()
        var newRequest = request
        var bodyStr = "null"
        
        // A request without a body, such as each GET here, skips this block, is logged with
        // Request Body: null, and is returned unchanged.
        if (requestBody != null) {
            try {
                // 读取 body 内容
                val buffer = Buffer()
                // writeTo copies the body bytes into the in-memory buffer, and readUtf8 then
                // drains them into one string.
                requestBody.writeTo(buffer)
                bodyStr = buffer.readUtf8()
                
                // 重新构建请求，因为 body 只能读取一次
                val newBody = RequestBody.create(requestBody.contentType() ?: jsonMediaType, bodyStr)
                // The rebuilt request keeps the method, URL and headers and carries the same text
                // with the original content type, or jsonMediaType when there was none; callers
                // enqueue this returned copy, not the request they passed in.
                newRequest = request.newBuilder()
                    .method(method, newBody)
                    .build()
            } catch (e: Exception) {
                // On failure the original request is still returned, and only the log line shows
                // that the body could not be read.
                Loger.eTag(finalTag, "读取请求体失败: ${e.message}")
                bodyStr = "读取失败"
            }
        }
        
        val headersInfo = if (headersStr.isNotEmpty()) ", Headers: {$headersStr}" else ""
        // maskPassword works only on the logged text; the body actually sent keeps the real
        // password.
        Loger.iTag(finalTag, "Request: URL: $url, Method: $method$headersInfo, Request Body: ${maskPassword(bodyStr)}")
        return newRequest
    }
    
    /**
     * 日志中隐藏请求体里的密码
     */
    private fun maskPassword(body: String): String {
        // Only text that parses as one JSON object is re-serialized, with a top-level password
        // replaced by ***. Nested password fields stay as they are, and any other text is returned
        // untouched, including an empty body and the string null used for bodiless requests.
        return try {
            val json = JSONObject(body)
            if (json.has("password")) {
                json.put("password", "***")
            }
            json.toString()
        } catch (e: JSONException) {
            body
        }
    }
    
    /**
     * 日志中隐藏响应体里的登录凭证
     */
    private fun maskTokens(body: String): String =
        body.replace(Regex("\"(loginToken|sessionId|wsToken)\"\\s*:\\s*\"[^\"]*\""), "\"$1\":\"***\"")
    
    /**
     * 打印 HTTP 响应信息
     */
    private fun logResponse(response: Response, responseBody: String?, tag: String = "") {
        val finalTag = "CallSDK-HttpManager-$tag"
        // maskTokens replaces the string value of any loginToken, sessionId or wsToken key
        // anywhere in the text and allows whitespace around the colon, e.g. "sessionId" : "abc"
        // becomes "sessionId":"***"; keys with non-string values are not matched.
        val responseBodyStr = maskTokens(responseBody ?: "null")
        val statusCode = response.code()
        val statusMessage = response.message()
        
        Loger.iTag(finalTag, "Response: URL: ${response.request().url()}, Status Code: $statusCode, Status Message: $statusMessage, Response Body: $responseBodyStr")
    }
    
    /**
     * 执行 HTTP 请求
     */
    private fun executeRequest(request: Request, listener: OnResponseListener, tag: String = "") {
        // 打印请求信息（包括 Body），并获取重新构建的请求
        val loggedRequest = logRequest(request, tag)
        
        // Shared path for calls that need no special handling of the response; the listener is
        // invoked on an OkHttp thread.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "请求失败: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // string() consumes the body, so it is read once here, and the same text is used
                // both for logging and for the listener.
                val responseBody = response.body()?.string()
                
                // 打印响应信息（包括响应体）
                logResponse(response, responseBody, tag)
                
                // There are three outcomes. A non-2xx status or a missing body gives onFailed with
                // the status code. A 2xx response for which HttpParser.getSuccess is false gives
                // onFailed with the HttpParser.getMessage text. Otherwise the raw body goes to
                // onSuccess.
                if (response.isSuccessful && responseBody != null) {
                    if (HttpParser.getSuccess(responseBody)) {
                        listener.onSuccess(responseBody)
                    } else {
                        val errorMsg = HttpParser.getMessage(responseBody)
                        listener.onFailed(errorMsg)
                    }
                } else {
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 创建 JsonObject 请求体
     */
    private fun createJsonBody(json: JSONObject): RequestBody {
        // Sends the whole object as text produced by toString, using the JSON media type.
        return RequestBody.create(jsonMediaType, json.toString())
    }
    
    // ==================== API 方法 ====================
    
    /**
     * 登录接口
     */
    internal fun login(username: String, password: String?, passwordPk: String?, listener: LoginListener) {
        // 登录流程：
        // 1. 先获取云配置
        // 2. 请求 loginPre 接口获取公钥（如果 passwordPk 为空）
        // 3. 使用公钥加密密码
        // 4. 提交登录

        // 步骤 1: 获取云配置
        getCloudConfig(username, object : OnResponseListener {
            // The cloud config is fetched first so that any baseURL it returns is in place before
            // loginInner builds the loginPre and login URLs; the config data itself is not passed
            // on.
            override fun onSuccess(responseStr: String?) {
                loginInner(username, password, passwordPk, listener)
            }

            override fun onFailed(failStr: String?) {
                // -9999 is the code this class reports for failures that carry no server error
                // code.
                listener.onFailed(-9999, failStr ?: "获取云配置失败")
            }
        })
    }
    
    /**
     * Step 1: 获取云配置
     */
    private fun getCloudConfig(username: String, listener: OnResponseListener) {
        // 提取账户名称（如果有@，取@后的部分）
        val accountName = if (username.contains("@")) {
            // Keeps the text after the first @, e.g. alice@acme gives acme and a@b@c gives b@c; a
            // name without @ is used whole.
            username.substring(username.indexOf("@") + 1)
        } else {
            username
        }

        val url = baseUrl + "/api/platform/public/cloudConfig?accountName=$accountName"

        // Sent without auth headers because it runs before any login has stored credentials.
        val request = buildGetRequestWithoutAuth(url)
        val loggedRequest = logRequest(request, "getCloudConfig")
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getCloudConfig failed: ${e.message}")
                listener.onFailed(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "getCloudConfig")

                if (response.isSuccessful && responseBody != null) {
                    if (HttpParser.getSuccess(responseBody)) {
                        try {
                            // 获取 data
                            val data = HttpParser.getData(responseBody)

                            // 解析 JSON 字符串
                            val jsonObject = JSONObject(data)
                            var baseURL = jsonObject.optString("baseURL", "")

                            // 更新 baseUrl
                            if (baseURL.isNotEmpty()) {
                                // 确保 baseURL 带有 https:// 前缀
                                if (!baseURL.contains("https://")) {
                                    baseURL = "https://${baseURL.removePrefix("http://")}"
                                }
                                // Written straight to the volatile field from this callback
                                // thread, so every later URL in this class is built from the new
                                // value, including loginPre and login; an empty or absent baseURL
                                // leaves the current value in place.
                                baseUrl = baseURL
                                Loger.iTag("HttpManager", "Updated baseUrl: $baseUrl")
                            }

                            // Success is reported with the data text even when no baseURL was
                            // present.
                            listener.onSuccess(data)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // A data value that does not parse as a JSON object fails this step,
                            // and login then reports the message through its -9999 path.
                            listener.onFailed("getCloudConfig failed: ${e.message}")
                        }
                    } else {
                        val errorMsg = HttpParser.getMessage(responseBody)
                        listener.onFailed("getCloudConfig failed: $errorMsg")
                    }
                } else {
                    listener.onFailed("getCloudConfig failed: ${response.code()}")
                }
            }
        })
    }
    
    
    /**
     * Step 3: 登录（内部实现）
     */
    private fun performLogin(username: String, password: String?, listener: LoginListener) {
        // clientType 2 in the body matches the value saved to SPUtils below and the default used
        // in getAuthHeaders.
        val loginJson = JSONObject().apply {
            put("loginName", username)
            put("clientType", 2)
            // When password is null, JSONObject.put removes the key, so the body then has no
            // password field at all.
            put("password", password)
            put("loginDevice", DeviceUtils.getLoginDevice())
        }
        
        val requestBody = createJsonBody(loginJson)
        // Posted without auth headers; this response supplies the credentials that later requests
        // use.
        val loginRequest = buildPostRequestWithoutAuth(baseUrl + "/api/platform/public/login", requestBody)
        val loggedRequest = logRequest(loginRequest, "performLogin")
        
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "performLogin failed: ${e.message}")
                listener.onFailed(-9999, e.message ?: "登录失败")
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "performLogin")
                
                if (response.isSuccessful && responseBody != null) {
                    if (HttpParser.getSuccess(responseBody)) {
                        try {
                            val data = HttpParser.getData(responseBody)
                            val jsonResponse = JSONObject(data)
                            
                            // 保存登录信息
                            val loginToken = jsonResponse.optString("loginToken", "")
                            val sessionId = jsonResponse.optString("sessionId", "")
                            val user = jsonResponse.optJSONObject("user")
                            val agent = jsonResponse.optJSONObject("agent")
                            
                            var loginInfo: LoginInfo? = null
                            // A missing or empty agent object leaves loginInfo null, and the
                            // callback below then receives a placeholder LoginInfo built from
                            // username.
                            if (agent != null && agent.length() > 0) {
                                loginInfo = LoginInfo.fromJson(agent)
                                loginInfo?.let {
                                    // The raw agent JSON and the account are stored only when
                                    // LoginInfo.fromJson returned a value.
                                    SPUtils.put("userInfo", agent.toString())
                                    SPUtils.put("account", it.account)
                                }
                            }
                            
                            // 保存 loginToken 和 sessionId
                            SPUtils.put("loginToken", loginToken)
                            // Both credentials are stored even when empty, because optString falls
                            // back to an empty string; a response without them therefore
                            // overwrites earlier values, and getAuthHeaders sends whatever is
                            // stored on the next request.
                            SPUtils.put("sessionId", sessionId)
                            SPUtils.put("clientType", 2)
                            
                            // 调用登录成功回调
                            val callbackLoginInfo = loginInfo ?: LoginInfo(
                                _id = "",
                                tags = "",
                                account = username,
                                isEnable = true,
                                loginTime = 0L,
                                logoutTime = 0L,
                                name = "",
                                userId = ""
                            )
                            // Called after all SPUtils writes, so a listener that issues follow-up
                            // calls from this callback already sends the new credentials.
                            listener.onSuccess(callbackLoginInfo)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            listener.onFailed(-9999, "解析登录响应失败")
                        }
                    } else {
                        val errorMsg = HttpParser.getMessage(responseBody)
                        val errorCode = HttpParser.getCode(responseBody)
                        // Server-side rejections pass through the code returned by
                        // HttpParser.getCode instead of -9999.
                        listener.onFailed(errorCode, errorMsg)
                    }
                } else {
                    listener.onFailed(-9999, "登录失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * Step 2: 登录内部实现（获取公钥 -> 加密密码 -> 登录）
     */
    private fun loginInner(username: String, password: String?, passwordPk: String?, listener: LoginListener) {
        // 如果提供了公钥，直接登录
        if (!passwordPk.isNullOrEmpty()) {
            Loger.iTag("HttpManager", "使用提供的公钥，跳过获取公钥步骤")
            // A non-empty passwordPk is sent as the password field exactly as given; the loginPre
            // request and LoginHelper.encryptPassword are not used on this path.
            performLogin(username, passwordPk, listener)
            return
        }
        
        // 步骤 2: 请求公钥（不需要认证的接口）
        val url = baseUrl + "/api/platform/public/loginPre"
        
        // The key is fetched fresh on each login, from the baseUrl as getCloudConfig left it.
        val request = buildGetRequestWithoutAuth(url)
        val loggedRequest = logRequest(request, "loginInner")
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "loginInner failed: ${e.message}")
                listener.onFailed(-9999, "获取公钥失败: ${e.message}")
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "loginInner")
                
                if (response.isSuccessful && responseBody != null) {
                    if (HttpParser.getSuccess(responseBody)) {
                        try {
                            val data = HttpParser.getData(responseBody)
                            val jsonResponse = JSONObject(data)
                            val pk = jsonResponse.optString("pk", "")
                            
                            // An empty or absent pk ends the chain here; the return exits
                            // onResponse before performLogin is reached.
                            if (pk.isEmpty()) {
                                listener.onFailed(-9999, "获取公钥失败")
                                return
                            }
                            
                            // 步骤 3: 使用公钥加密密码并登录
                            val encryptedPassword = LoginHelper.encryptPassword(pk, password.toString())
                            // performLogin starts from inside this callback, so the three requests
                            // of a login run one after another, each started by the previous
                            // response.
                            performLogin(username, encryptedPassword, listener)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            listener.onFailed(-9999, "解析公钥响应失败")
                        }
                    } else {
                        // On this path the server's message text is not passed on; only a fixed
                        // message with -9999 is reported.
                        listener.onFailed(-9999, "获取公钥失败")
                    }
                } else {
                    listener.onFailed(-9999, "获取公钥失败: ${response.code()}")
                }
            }
        })
    }

    /**
     * 取消注册推送通知
     */
    internal fun unregisterDeviceToken(token: String, listener: OnResponseListener) {
        val json = JSONObject().apply {
            put("deviceToken", token)
        }

        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/platform/action/apppush/remove", requestBody)
        // Uses the shared executeRequest path with the default empty tag.
        executeRequest(request, listener)
    }
    
    /**
     * 直拨外呼
     */
    internal fun dialOutInfo(
        phoneNum: String,
        agentId: String,
        agentNumber: String,
        accountId: String,
        listener: OnResponseListener
    ) {
        // loginType is fixed to PSTN, and the four other fields are sent as given.
        val json = JSONObject().apply {
            put("loginType", "PSTN")
            put("customerNumber", phoneNum)
            put("agentId", agentId)
            put("agentNumber", agentNumber)
            put("accountId", accountId)
        }
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/call/api/call/call/out", requestBody)
        val loggedRequest = logRequest(request, "dialOutInfo")
        
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "dialOutInfo failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "dialOutInfo")
                
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        // Either a success or a Succeed key counts as the flag, and a missing flag
                        // counts as false; the calls below use the same rule.
                        val success = jsonResponse.optBoolean("success", false) || 
                                     jsonResponse.optBoolean("Succeed", false)
                        
                        if (success) {
                            listener.onSuccess(responseBody)
                        } else {
                            // The failure text comes from message, else from Message, else from
                            // the fixed default; the calls below use the same fallback chain.
                            val message = jsonResponse.optString("message", 
                                jsonResponse.optString("Message", "拨号失败"))
                            listener.onFailed(message)
                        }
                    } catch (e: Exception) {
                        // Any exception, including a body that is not a JSON object, is turned
                        // into onFailed and does not escape the callback.
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 获取 WebRTC 配置
     */
    internal fun getWebRtcInfo(listener: OnResponseListener) {
        // Authenticated GET, so it needs credentials stored by an earlier login.
        val request = buildGetRequest(baseUrl + "/api/call/api/sip/webrtc/config/query/")
        val loggedRequest = logRequest(request, "getWebRtcInfo")
        
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getWebRtcInfo failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "getWebRtcInfo")
                
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        val success = jsonResponse.optBoolean("success", false) || 
                                     jsonResponse.optBoolean("Succeed", false)
                        
                        // Chooses what to cache. With the flag set, a non-empty data value is
                        // used, else the full body if it has registerUrl. Without the flag, the
                        // full body is used if it has registerUrl or sip. Every other case gives
                        // null and ends in onFailed.
                        val sipInfoStr = if (success) {
                            // 从 data 字段获取
                            val dataStr = jsonResponse.optString("data", "")
                            if (dataStr.isNotEmpty()) {
                                dataStr
                            } else if (jsonResponse.has("registerUrl")) {
                                // 直接使用完整 JSON
                                responseBody
                            } else {
                                null
                            }
                        } else if (jsonResponse.has("registerUrl") || jsonResponse.has("sip")) {
                            // 未带成功标记但直接返回了 SIP 信息，使用完整 JSON
                            responseBody
                        } else {
                            null
                        }
                        
                        // The value cached under webRtcSipInfo is the chosen text, while onSuccess
                        // always receives the full response body.
                        if (!sipInfoStr.isNullOrEmpty()) {
                            // 保存到缓存
                            SPUtils.put("webRtcSipInfo", sipInfoStr)
                            listener.onSuccess(responseBody)
                        } else {
                            val message = jsonResponse.optString("message", 
                                jsonResponse.optString("Message", "获取 WebRTC 配置失败"))
                            listener.onFailed(message)
                        }
                    } catch (e: Exception) {
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 获取登录信息（包含 socket 地址）
     * 从 data 中第一个 pushServer 获取 url 字段并缓存
     */
    internal fun getLoginInfo(listener: OnResponseListener) {
        val request = buildGetRequest(baseUrl + "/api/platform/action/loginInfo")
        val loggedRequest = logRequest(request, "getLoginInfo")
        
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getLoginInfo failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "getLoginInfo")
                
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        val success = jsonResponse.optBoolean("success", false) || 
                                    jsonResponse.optBoolean("Succeed", false)
                        
                        if (success) {
                            // 获取 data 字段（JSON 字符串格式）
                            val dataStr = jsonResponse.optString("data", "")
                            // optString returns the data value as text, so JSONObject(dataStr)
                            // parses either a string that holds JSON or a nested object.
                            if (dataStr.isNotEmpty()) {
                                try {
                                    // data 是 JSON 字符串，需要再次解析
                                    val dataObj = JSONObject(dataStr)
                                    
                                    // Only the url of the first pushServer entry is read and
                                    // cached under WS_HOST; further entries are ignored, and an
                                    // empty url leaves the old value.
                                    val pushServerArray = dataObj.optJSONArray("pushServer")
                                    if (pushServerArray != null && pushServerArray.length() > 0) {
                                        // 获取第一个 pushServer 对象的 url 字段
                                        val firstPushServer = pushServerArray.getJSONObject(0)
                                        val wsUrl = firstPushServer.optString("url", "")
                                        
                                        if (wsUrl.isNotEmpty()) {
                                            // 保存到缓存
                                            SPUtils.put("WS_HOST", wsUrl)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Errors while reading data are printed and swallowed, so
                                    // onSuccess still follows even when WS_HOST was not updated.
                                    e.printStackTrace()
                                }
                            }
                            listener.onSuccess(responseBody)
                        } else {
                            val message = jsonResponse.optString("message", 
                                jsonResponse.optString("Message", "获取登录信息失败"))
                            listener.onFailed(message)
                        }
                    } catch (e: Exception) {
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 刷新wsToken
     */
    internal fun getWsToken(listener: OnResponseListener) {
        val getWsTokenRequest = buildGetRequest(baseUrl + "/api/platform/action/refreshWsToken/")
        val loggedRequest = logRequest(getWsTokenRequest, "getWsToken")
        
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getWsToken failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "getWsToken")
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        val success = jsonResponse.optBoolean("success", false) || 
                                     jsonResponse.optBoolean("Succeed", false)
                        
                        if (success) {
                            val dataStr = jsonResponse.optString("data", "")
                            if (dataStr.isNotEmpty()) {
                                // A data value that is not JSON throws here; the outer catch
                                // handles it, and the call ends in onFailed.
                                val dataObj = JSONObject(dataStr)
                                val wsToken = dataObj.optString("wsToken", "")
                                val timestamp = dataObj.optString("timestamp", "")
                                // wsToken and timestamp are saved only as a pair; if either is
                                // missing or empty, neither is written and the old pair stays, yet
                                // onSuccess is still called.
                                if (wsToken.isNotEmpty() && timestamp.isNotEmpty()) {
                                    // 保存wsToken和时间戳
                                    SPUtils.put("wsToken", wsToken)
                                    SPUtils.put("timestamp", timestamp)
                                }
                            }
                            listener.onSuccess(responseBody)
                        } else {
                            val message = jsonResponse.optString("message", 
                                jsonResponse.optString("Message", "获取 WebSocket Token 失败"))
                            listener.onFailed(message)
                        }
                    } catch (e: Exception) {
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }

    /**
     * 检查号码是否在黑名单中
     */
    internal fun checkBlackNumList(phoneNum: String, listener: OnResponseListener) {
        // Asks only for the first page of at most 20 outBlackNum entries filtered by the number,
        // and only those entries are checked below.
        val json = JSONObject().apply {
            put("page", 1)
            put("pageSize", 20)
            put("number", phoneNum)
            put("type", "outBlackNum")
        }
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/call/web/blackNum/list", requestBody)
        val loggedRequest = logRequest(request, "checkBlackNumList")
        
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The synthetic body passed to onSuccess here has the same shape as a real empty
                // result, so a caller that parses data.list finds it empty.
                Loger.eTag("HttpManager", "checkBlackNumList failed: ${e.message}")
                // 网络请求失败时，视为号码不在黑名单中
                listener.onSuccess("{\"success\":true, \"data\":{\"list\":[]}}")
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "checkBlackNumList")
                
                if (response.isSuccessful && responseBody != null) {
                    try {
                        // 解析响应，检查 data.list 是否为空
                        val jsonResponse = JSONObject(responseBody)
                        // Only the lowercase success flag is read here, unlike the other calls,
                        // and a false or missing flag still ends in onSuccess.
                        val success = jsonResponse.optBoolean("success", false)
                        
                        if (success) {
                            val data = jsonResponse.optJSONObject("data")
                            if (data != null) {
                                val list = data.optJSONArray("list")
                                
                                // 检查 list 是否为空或长度为 0
                                if (list != null && list.length() > 0) {
                                    // 进一步验证：检查 list 中是否包含该号码且类型为 outBlackNum
                                    var isBlacklisted = false
                                    // Blocks only when both the number string and the type match
                                    // exactly, e.g. number 12345 with type outBlackNum; an entry
                                    // 012345, or one with another type, lets the call continue,
                                    // and entries that are not objects are skipped.
                                    for (i in 0 until list.length()) {
                                        val item = list.optJSONObject(i)
                                        if (item != null) {
                                            val listNumber = item.optString("number", "")
                                            val listType = item.optString("type", "")
                                            if (phoneNum == listNumber && "outBlackNum" == listType) {
                                                isBlacklisted = true
                                                break
                                            }
                                        }
                                    }
                                    
                                    if (isBlacklisted) {
                                        listener.onFailed("该号码在黑名单中，无法拨打")
                                        // The return leaves onResponse so that onSuccess below is
                                        // not also called.
                                        return
                                    }
                                }
                            }
                            
                            // list 为空或未找到匹配项，允许继续拨打
                            listener.onSuccess(responseBody)
                        } else {
                            // success 为 false，允许继续拨打
                            listener.onSuccess(responseBody)
                        }
                    } catch (e: Exception) {
                        // A parse error still ends in onSuccess, which receives the raw body.
                        Loger.eTag("HttpManager", "checkBlackNumList parse error: ${e.message}")
                        e.printStackTrace()
                        // 解析失败时，允许继续拨打
                        listener.onSuccess(responseBody)
                    }
                } else {
                    // 请求失败时，允许继续拨打
                    listener.onSuccess("{\"success\":true, \"data\":{\"list\":[]}}")
                }
            }
        })
    }

    /**
     * 风险查询
     */
    internal fun riskQuery(phoneNum: String, listener: OnResponseListener) {
        val json = JSONObject().apply {
            put("number", phoneNum)
        }

        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/call/api/risk/query", requestBody)
        val loggedRequest = logRequest(request, "riskQuery")

        // Outcomes depend on the kind of failure. A network error, a non-2xx status or a missing
        // body gives onSuccess with an empty string. A parsed response without both the flag and
        // code 200 gives onFailed with its message. An unparseable body also gives onFailed.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "riskQuery failed: ${e.message}")
                // 网络请求失败时，允许继续拨打
                listener.onSuccess("")
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()?.string()
                logResponse(response, responseBody, "riskQuery")

                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        val success = jsonResponse.optBoolean("success", false) || 
                                    jsonResponse.optBoolean("Succeed", false)
                        // code is read as text, so a numeric 200 and the string "200" both pass
                        // the check below.
                        val code = jsonResponse.optString("code", "")
                        
                        // 成功时 success 为 true 且 code 为 "200"
                        if (success && code == "200") {
                            listener.onSuccess(responseBody)
                        } else {
                            // 其他情况，回调失败
                            val message = jsonResponse.optString("message", 
                                jsonResponse.optString("Message", "风险查询失败"))
                            listener.onFailed(message)
                        }
                    } catch (e: Exception) {
                        // 解析失败时，回调失败
                        listener.onFailed("风险查询解析失败: ${e.message}")
                    }
                } else {
                    // 请求失败时，允许继续拨打
                    listener.onSuccess("")
                }
            }
        })
    }

    /**
     * 查询编号组列表
     */
    internal fun queryNumberGroupList(page: Int = -1, pageSize: Int = 999, listener: OnResponseListener) {
        // The defaults page -1 and pageSize 999 are sent as given; because listener follows them,
        // a caller relying on both defaults must pass listener by name.
        val json = JSONObject().apply {
            put("page", page)
            put("pageSize", pageSize)
        }
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/call/web/call/action/config/number/group/v1/query", requestBody)
        executeRequest(request, listener, "queryNumberGroupList")
    }
    
    /**
     * 更新坐席的编号组（通过编号组 ID）
     */
    internal fun updateAgentNumberGroupById(agentId: String, numberGroupId: String, listener: OnResponseListener) {
        // This and the two update methods below post to the same agent/update endpoint, each with
        // _id plus an agentCallConfig holding one key: numberGroup, numberGroupName or
        // selectNumber.
        val json = JSONObject().apply {
            put("_id", agentId)
            put("agentCallConfig", JSONObject().apply {
                put("numberGroup", numberGroupId)
            })
        }
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/platform/action/agent/update", requestBody)
        executeRequest(request, listener, "updateAgentNumberGroupById")
    }
    
    /**
     * 更新坐席的编号组（通过编号组名称）
     */
    internal fun updateAgentNumberGroupByName(agentId: String, numberGroupName: String, listener: OnResponseListener) {
        val json = JSONObject().apply {
            put("_id", agentId)
            put("agentCallConfig", JSONObject().apply {
                put("numberGroupName", numberGroupName)
            })
        }
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/platform/action/agent/update", requestBody)
        executeRequest(request, listener, "updateAgentNumberGroupByName")
    }
    
    /**
     * 获取显示号码列表
     */
    internal fun queryDisplayNumberList(listener: OnResponseListener) {
        // Authenticated GET through the shared executeRequest path, so success is decided by
        // HttpParser.getSuccess.
        val url = baseUrl + "/api/call/web/config/number/display/cache"
        val request = buildGetRequest(url)
        executeRequest(request, listener, "queryDisplayNumberList")
    }
    
    /**
     * 更新坐席的 selectNumber
     */
    internal fun updateAgentSelectNumber(agentId: String, selectNumber: String, listener: OnResponseListener) {
        val json = JSONObject().apply {
            put("_id", agentId)
            put("agentCallConfig", JSONObject().apply {
                put("selectNumber", selectNumber)
            })
        }
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest(baseUrl + "/api/platform/action/agent/update", requestBody)
        executeRequest(request, listener, "updateAgentSelectNumber")
    }
    
    /**
     * 获取完整的坐席信息
     */
    internal fun getFullAgent(agentId: String, listener: OnResponseListener) {
        // agentId is placed into the query string as given.
        val url = baseUrl + "/api/platform/action/agent/getFullAgent?agentId=$agentId"
        val request = buildGetRequest(url)
        executeRequest(request, listener, "getFullAgent")
    }
    
}
