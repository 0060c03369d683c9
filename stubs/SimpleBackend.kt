/*
 * A small working replacement of the backend that the API clients call, for tests and the example:
 * users, tokens, Basic/Digest/OAuth sign-in, preferences and batched calls, kept in memory. It
 * listens on 127.0.0.1 with a free port.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.http.auth.HttpAuthHeader
import io.ktor.http.auth.parseAuthorizationHeader
import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.ApiBindingCallInfo
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SimpleBackend(
    private val globalStrings: Map<String, String> = emptyMap(),
    private val oAuthProvider: OAuthProviderStandIn = OAuthProviderStandIn(),
) {
    class Call(val method: String, val path: String, val headers: Map<String, String>, val query: Map<String, String>, val body: JsonObject)
    class Answer(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap())
    private class User(val password: String?, val ha1: String?)
    private class Failure(val answer: Answer) : Exception()

    private val realm = "simple"
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val stringsPerUser = ConcurrentHashMap<String, MutableMap<String, String?>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it, handle(read(it))) } }
    }

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun handle(call: Call): Answer = try {
        val route = call.path.trim('/').split('/').takeLast(2).joinToString("/")
        when (route) {
            "SignBasicApi/signUp" -> signUp(call.string("signId")!!, User(call.string("password"), null))
            "SignBasicApi/signIn" -> {
                val (id, password) = String(Base64.getDecoder().decode((credential(call, "Basic") as HttpAuthHeader.Single).blob)).split(':', limit = 2)
                if (users[id]?.password != password) fail(401, "wrong id or password")
                signedIn(id)
            }
            "SignDigestApi/signUpHashed" -> signUp(call.string("signId")!!, User(null, call.string("ha1")))
            "SignDigestApi/getNonce" -> {
                val nonce = UUID.randomUUID().toString().also { nonces.add(it) }
                val challenge = HttpAuthHeader.Parameterized("Digest", mapOf("realm" to realm, "nonce" to nonce))
                Answer(401, headers = mapOf("WWW-Authenticate" to challenge.render()))
            }
            "SignDigestApi/signIn" -> {
                val header = credential(call, "Digest") as HttpAuthHeader.Parameterized
                val id = header.parameter("username")!!
                val nonce = header.parameter("nonce")!!
                val ha1 = users[id]?.ha1
                val expected = md5("$ha1:$nonce:${md5("${call.method}:${header.parameter("uri")}")}")
                if (ha1 == null || !nonces.remove(nonce) || header.parameter("response") != expected) fail(401, "wrong digest")
                signedIn(id)
            }
            "SignBasicApi/signOut", "SignDigestApi/signOut" -> {
                userOf(call)
                tokens.remove(token(call))
                Answer(200, headers = mapOf("simple-user-token" to ""))
            }
            "SignOAuthApi/signUp", "SignOAuthApi/signIn" -> {
                val id = oAuthProvider.signIn(call.query["oAuthServer"]!!, call.query["redirectUrl"]!!)
                if (route.endsWith("signUp")) users.putIfAbsent(id, User(null, null))
                if (!users.containsKey(id)) fail(401, "not signed up")
                signedIn(id)
            }
            "PreferenceApi/setStringPerUser" -> {
                stringsPerUser.getOrPut(userOf(call)) { ConcurrentHashMap() }[call.string("key")!!] = call.string("value")
                Answer(200)
            }
            "PreferenceApi/getStringPerUser" -> json(stringsPerUser[userOf(call)]?.get(call.string("key")))
            "PreferenceApi/getString" -> json(globalStrings[call.string("key")])
            "ApiBindingApi/call" -> batch(call, emptyMap())
            "ApiBindingApi/callWithAuth" -> {
                userOf(call)
                batch(call, call.headers.filterKeys { it == "simple-user-token" || it == "authorization" })
            }
            else -> fail(404, "no route $route")
        }
    } catch (e: Failure) {
        e.answer
    }

    private fun batch(call: Call, authHeaders: Map<String, String>): Answer {
        val infos = Json.decodeFromJsonElement<List<ApiBindingCallInfo>>(call.body["apiCallInfos"]!!)
        val results = infos.map { info ->
            fun of(type: ApiParameterType) = info.parameters.filter { it.type == type }
            val headers = authHeaders + of(ApiParameterType.HEADER).associate { it.key!!.lowercase() to it.value!! }
            val query = of(ApiParameterType.QUERY).associate { it.key!! to it.value!! }
            val body = JsonObject(of(ApiParameterType.NONE).associate { it.name to (it.jsonElement ?: JsonNull) })
            val answer = handle(Call(info.method.value, "/${info.mainPath}/${info.subPath}", headers, query, body))
            if (answer.status !in 200..299) return answer
            answer.body
        }
        return Answer(200, Json.encodeToString(ListSerializer(String.serializer()), results))
    }

    private fun signUp(id: String, user: User): Answer {
        if (users.putIfAbsent(id, user) != null) fail(409, "$id is signed up already")
        return Answer(200)
    }

    private fun signedIn(id: String): Answer {
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        return Answer(200, headers = mapOf("simple-user-token" to token))
    }

    private fun token(call: Call): String? = call.headers["simple-user-token"]
        ?: call.headers["authorization"]?.removePrefix("Bearer ")

    private fun userOf(call: Call): String = token(call)?.let { tokens[it] } ?: fail(401, "sign in first")

    private fun credential(call: Call, scheme: String): HttpAuthHeader {
        val header = call.headers["authorization"]?.let { parseAuthorizationHeader(it) }
        if (header == null || !header.authScheme.equals(scheme, true)) fail(401, "$scheme authorization needed")
        return header
    }

    private fun Call.string(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull

    private fun json(value: String?) = Answer(200, Json.encodeToString(String.serializer().nullable, value))

    private fun fail(status: Int, message: String): Nothing = throw Failure(Answer(status, message))

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun read(exchange: HttpExchange): Call {
        val query = exchange.requestURI.rawQuery?.split('&')?.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        } ?: emptyMap()
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        return Call(exchange.requestMethod, exchange.requestURI.path, headers, query, body)
    }

    private fun answer(exchange: HttpExchange, answer: Answer) {
        answer.headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
