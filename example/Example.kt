/*
 * One short example: the library used as an Android app uses it. Robolectric is the Android host,
 * and the backend is its replacement from stubs/. Started by the README's command.
 */
package example

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.http.auth.HttpAuthHeader
import io.ktor.http.auth.parseAuthorizationHeader
import kim.jeonghyeon.androidlibrary.SimpleInitProvider
import kim.jeonghyeon.api.PreferenceApi
import kim.jeonghyeon.auth.ClientPlatform
import kim.jeonghyeon.auth.OAuthServerName
import kim.jeonghyeon.auth.SignBasicApi
import kim.jeonghyeon.auth.SignDigestApi
import kim.jeonghyeon.auth.SignOAuthApi
import kim.jeonghyeon.client.toShare
import kim.jeonghyeon.net.ApiBindingApi
import kim.jeonghyeon.net.ApiBindingCallInfo
import kim.jeonghyeon.net.ApiCallInfo
import kim.jeonghyeon.net.RequestResponseAdapter
import kim.jeonghyeon.net.error.ApiError
import kim.jeonghyeon.net.getDefaultRequestResponseAdapterForArchitecture
import kim.jeonghyeon.net.lastResponse
import kim.jeonghyeon.pergist.Preference
import kim.jeonghyeon.pergist.userToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SimpleBackend
import zaldadex.generated.net.createSimpleFramework
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class Example {
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun run() = runBlocking {
        Robolectric.setupContentProvider(SimpleInitProvider::class.java)
        val backend = SimpleBackend(globalStrings = mapOf("notice" to "Welcome")).start()
        val client = HttpClient(CIO) { install(JsonFeature) { serializer = KotlinxSerializer() } }
        val url = backend.baseUrl

        val basic = client.createSimpleFramework<SignBasicApi>(url)
        basic.signUp("ann", "secret", "likes red")
        println("Basic sign-up: ann")
        basic.signIn("Basic " + Base64.getEncoder().encodeToString("ann:secret".toByteArray()))
        println("Basic sign-in, saved token: ${Preference().userToken}")
        val captured = mutableListOf<ApiCallInfo>()
        val capturing = object : RequestResponseAdapter by getDefaultRequestResponseAdapterForArchitecture() {
            override suspend fun beforeBuildRequest(callInfo: ApiCallInfo, client: HttpClient) {
                captured += callInfo
            }
        }
        val preferenceApi = client.createSimpleFramework<PreferenceApi>(url, capturing)
        preferenceApi.setStringPerUser("color", "red")
        println("Per-user color: ${preferenceApi.getStringPerUser("color")}")
        println("Global notice: ${preferenceApi.getString("notice")}")
        val batch = client.createSimpleFramework<ApiBindingApi>(url)
        println("Batch of getStringPerUser and getString: " + batch.callWithAuth(captured.drop(1).map { ApiBindingCallInfo.parse(it) }))
        try {
            basic.signIn("Basic " + Base64.getEncoder().encodeToString("ann:guess".toByteArray()))
        } catch (e: ApiError) {
            println("Wrong password: ApiError ${e.status} ${e.message}")
        }
        basic.signOut()
        println("Basic sign-out, saved token: '${Preference().userToken}'")

        val digest = client.createSimpleFramework<SignDigestApi>(url)
        digest.signUpHashed("dan", md5("dan:simple:secret"), null)
        println("Digest sign-up: dan")
        runCatching { digest.getNonce() }
        val challenge = parseAuthorizationHeader(lastResponse!!.headers["WWW-Authenticate"]!!) as HttpAuthHeader.Parameterized
        val nonce = challenge.parameter("nonce")!!
        val uri = "/kim/jeonghyeon/auth/SignDigestApi/signIn"
        println("Digest challenge from the recorded response: ${challenge.render()}")
        digest.signIn(HttpAuthHeader.Parameterized("Digest", mapOf(
            "username" to "dan", "realm" to challenge.parameter("realm")!!, "nonce" to nonce, "uri" to uri,
            "response" to md5(md5("dan:simple:secret") + ":$nonce:" + md5("POST:$uri")),
        )).render())
        println("Digest sign-in, saved token: ${Preference().userToken}")

        val oAuth = client.createSimpleFramework<SignOAuthApi>(url)
        oAuth.signUp(ClientPlatform.ANDROID, OAuthServerName.GOOGLE, "example://signed-in", "example")
        oAuth.signIn(ClientPlatform.ANDROID, OAuthServerName.GOOGLE, "example://signed-in", "example")
        println("OAuth sign-in, saved token: ${Preference().userToken}")

        val preference = Preference()
        preference.setString("greeting", "hello")
        println("Local greeting through its flow: ${preference.getStringFlow("greeting").first()}")
        val scope = CoroutineScope(Dispatchers.Default)
        val shared = flow { delay(100); emit("one"); emit("two") }.toShare(scope)
        println("One shared flow collected twice: " + List(2) { async { shared.take(2).toList() } }.awaitAll())
        scope.cancel()
        backend.stop()
    }
}
