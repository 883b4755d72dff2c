/*
 * 呼叫中心平台的替代服务（stubs/）：真实平台在此无法获得，它不属于 SDK。
 * 在本机以 HTTPS 提供 HttpManager 调用的接口，按 stubs/seed.json 的种子数据和自身状态计算应答。
 * 证书由构建步骤用 keytool 生成在 target/stub-keystore.p12（密码 changeit）。
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 平台替代服务
 * @param port 监听端口，0 表示任选空闲端口
 */
class PlatformStub(port: Int = 0, seedFile: String = "stubs/seed.json") {
    private val seed = JSONObject(File(seedFile).readText())
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    /** loginPre 返回的公钥（Base64 X.509） */
    val publicKey: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    /** "loginToken:sessionId" -> 已登录的坐席 */
    private val sessions = HashMap<String, JSONObject>()
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    private val hostPort get() = "localhost:${server.address.port}"
    val url get() = "https://$hostPort"

    fun start(): PlatformStub {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12")).use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            fail(500, "服务异常: ${e.message}")
        }
        val status = reply.optInt("code").takeIf { it == 401 || it == 404 } ?: 200
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        when (path) {
            "/api/platform/public/cloudConfig" ->
                return if (list("accounts").any { it.getString("name") == query["accountName"] }) {
                    ok(JSONObject().put("baseURL", hostPort))
                } else fail(1002, "账户不存在")
            "/api/platform/public/loginPre" -> return ok(JSONObject().put("pk", publicKey))
            "/api/platform/public/login" -> return login(body)
        }
        val headers = exchange.requestHeaders
        val agent = sessions["${headers.getFirst("logintoken")}:${headers.getFirst("sessionid")}"]
            ?: return fail(401, "未登录或登录已失效")
        return when (path) {
            "/api/platform/action/loginInfo" -> ok(JSONObject()
                .put("pushServer", JSONArray().put(JSONObject().put("url", seed.getString("pushServer"))))
                .toString())
            "/api/platform/action/refreshWsToken/" -> ok(JSONObject()
                .put("wsToken", UUID.randomUUID().toString())
                .put("timestamp", System.currentTimeMillis().toString()))
            "/api/call/api/sip/webrtc/config/query/" ->
                ok(JSONObject(seed.getJSONObject("webRtc").toString()).put("sipUser", agent.getString("agentNumber")))
            "/api/call/api/call/call/out" -> callOut(body)
            "/api/call/web/blackNum/list" -> page(list("blackNums").filter {
                body.optString("number") in listOf("", it.getString("number")) &&
                    body.optString("type") in listOf("", it.getString("type"))
            }, body)
            "/api/call/api/risk/query" -> if (strings("riskNumbers").contains(body.optString("number"))) {
                JSONObject().put("success", true).put("code", 1006).put("message", "该号码为风险号码，禁止外呼")
            } else ok(JSONObject().put("number", body.optString("number")))
            "/api/call/web/call/action/config/number/group/v1/query" -> page(list("numberGroups"), body)
            "/api/platform/action/agent/update" -> updateAgent(body)
            "/api/call/web/config/number/display/cache" -> ok(seed.getJSONArray("displayNumbers"))
            "/api/platform/action/agent/getFullAgent" ->
                agentById(query["agentId"])?.let { ok(view(it)) } ?: fail(1007, "坐席不存在")
            "/api/platform/action/apppush/remove" -> {
                val tokens = seed.getJSONArray("deviceTokens")
                val index = strings("deviceTokens").indexOf(body.optString("deviceToken"))
                if (index < 0) return fail(1010, "设备 token 未注册")
                ok(JSONObject().put("deviceToken", tokens.remove(index)))
            }
            else -> fail(404, "接口不存在")
        }
    }

    /** 解密 RSA 密码并比对，签发 loginToken 和 sessionId */
    private fun login(body: JSONObject): JSONObject {
        val agent = list("agents").firstOrNull { it.getString("account") == body.optString("loginName") }
            ?: return fail(1001, "用户名或密码错误")
        val password = try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keyPair.private) }
            cipher.doFinal(Base64.getDecoder().decode(body.optString("password"))).decodeToString()
        } catch (e: Exception) {
            null
        }
        if (password != agent.getString("password")) return fail(1001, "用户名或密码错误")
        val loginToken = UUID.randomUUID().toString()
        val sessionId = UUID.randomUUID().toString()
        agent.put("loginTime", System.currentTimeMillis())
        sessions["$loginToken:$sessionId"] = agent
        return ok(JSONObject().put("loginToken", loginToken).put("sessionId", sessionId).put("agent", view(agent)))
    }

    /** 外呼：坐席、坐席号码和账户须一致 */
    private fun callOut(body: JSONObject): JSONObject {
        val agent = agentById(body.optString("agentId"))
        if (agent == null || agent.getString("agentNumber") != body.optString("agentNumber") ||
            agent.getString("accountId") != body.optString("accountId")) {
            return fail(1004, "坐席信息不匹配，无法外呼")
        }
        return ok(JSONObject(body.toString()).put("callId", UUID.randomUUID().toString()))
    }

    /** 更新坐席呼叫配置：编号组（按 ID 或名称）或显示号码 */
    private fun updateAgent(body: JSONObject): JSONObject {
        val agent = agentById(body.optString("_id")) ?: return fail(1007, "坐席不存在")
        val change = body.optJSONObject("agentCallConfig") ?: JSONObject()
        val config = agent.getJSONObject("agentCallConfig")
        if (change.has("selectNumber")) {
            val number = change.getString("selectNumber")
            if (!strings("displayNumbers").contains(number)) return fail(1009, "显示号码不存在")
            config.put("selectNumber", number)
        } else {
            val group = list("numberGroups").firstOrNull {
                it.getString("_id") == change.optString("numberGroup") || it.getString("name") == change.optString("numberGroupName")
            } ?: return fail(1008, "编号组不存在")
            config.put("numberGroup", group.getString("_id")).put("numberGroupName", group.getString("name"))
        }
        return ok(view(agent))
    }

    private fun page(items: List<JSONObject>, body: JSONObject): JSONObject {
        val page = body.optInt("page", 1)
        val size = body.optInt("pageSize", 20)
        val shown = if (page < 1) items else items.drop((page - 1) * size).take(size)
        return ok(JSONObject().put("list", JSONArray(shown)).put("total", items.size))
    }

    private fun list(name: String) = seed.getJSONArray(name).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun strings(name: String) = seed.getJSONArray(name).let { a -> List(a.length()) { a.getString(it) } }

    private fun agentById(id: String?) = list("agents").firstOrNull { it.getString("_id") == id }

    /** 对外的坐席对象（不含密码） */
    private fun view(agent: JSONObject) = JSONObject(agent.toString()).apply { remove("password") }

    private fun ok(data: Any) = JSONObject().put("success", true).put("code", 200).put("message", "成功").put("data", data)

    private fun fail(code: Int, message: String) =
        JSONObject().put("success", false).put("code", code).put("message", message)
}

/** 单独启动：端口取自 -Dstub.port（默认 8443） */
fun main() {
    val stub = PlatformStub(System.getProperty("stub.port", "8443").toInt()).start()
    println("平台替代服务已启动: ${stub.url}")
}
