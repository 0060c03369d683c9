package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.statement.HttpResponse
import io.ktor.http.auth.HttpAuthHeader
import io.ktor.http.auth.parseAuthorizationHeader
import io.ktor.util.reflect.TypeInfo
import kim.jeonghyeon.androidlibrary.SimpleInitProvider
import kim.jeonghyeon.api.PreferenceApi
import kim.jeonghyeon.auth.ClientPlatform
import kim.jeonghyeon.auth.OAuthServerName
import kim.jeonghyeon.auth.SignBasicApi
import kim.jeonghyeon.auth.SignDigestApi
import kim.jeonghyeon.auth.SignOAuthApi
import kim.jeonghyeon.net.error.ApiError
import kim.jeonghyeon.pergist.Preference
import kim.jeonghyeon.pergist.userToken
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SimpleBackend
import zaldadex.generated.net.createSimpleFramework
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ApiJobsTest {
    private val backend = SimpleBackend(globalStrings = mapOf("notice" to "hello")).start()
    private val client = HttpClient(CIO) { install(JsonFeature) { serializer = KotlinxSerializer() } }
    private val url = backend.baseUrl

    /** Delegates to the default adapter; each step can be replaced, and handleException is counted. */
    private class CallerAdapter(
        val before: (ApiCallInfo) -> Unit = {},
        val transform: ((HttpResponse) -> Any?)? = null,
        val fallback: Any? = null,
    ) : RequestResponseAdapter by getDefaultRequestResponseAdapterForArchitecture() {
        var handled = 0

        override suspend fun beforeBuildRequest(callInfo: ApiCallInfo, client: HttpClient) = before(callInfo)

        @Suppress("UNCHECKED_CAST")
        override suspend fun <T> transformResponse(response: HttpResponse, callInfo: ApiCallInfo, returnTypeInfo: TypeInfo): T =
            transform?.invoke(response) as T ?: getDefaultRequestResponseAdapterForArchitecture().transformResponse(response, callInfo, returnTypeInfo)

        @Suppress("UNCHECKED_CAST")
        override suspend fun <T> handleException(e: Throwable, callInfo: ApiCallInfo, returnTypeInfo: TypeInfo): T {
            handled++
            return fallback as T
        }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(SimpleInitProvider::class.java)
    }

    @After
    fun tearDown() = backend.stop()

    private fun basic(id: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$id:$password".toByteArray())

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private suspend fun signedUpAndIn(api: SignBasicApi, id: String) {
        api.signUp(id, "pw-$id", null)
        api.signIn(basic(id, "pw-$id"))
    }

    @Test
    fun createSimpleFrameworkMakesEachListedApiOnly() {
        assertTrue(client.createSimpleFramework<SignBasicApi>(url) is kim.jeonghyeon.auth.SignBasicApiImpl)
        assertTrue(client.createSimpleFramework<ApiBindingApi>(url) is ApiBindingApiImpl)
        val error = runCatching { client.createSimpleFramework<Runnable>(url) }.exceptionOrNull()
        assertEquals("can not create Runnable", error?.message)
    }

    @Test
    fun basicSignInKeepsTokenAndPreferencesPerUser() = runBlocking {
        val sign = client.createSimpleFramework<SignBasicApi>(url)
        val preference = client.createSimpleFramework<PreferenceApi>(url)
        signedUpAndIn(sign, "ann")
        val annToken = Preference().userToken
        assertFalse(annToken.isNullOrEmpty())
        preference.setStringPerUser("color", "red")
        signedUpAndIn(sign, "bob")
        assertEquals(null, preference.getStringPerUser("color"))
        preference.setStringPerUser("color", "blue")
        sign.signIn(basic("ann", "pw-ann"))
        assertEquals("red", preference.getStringPerUser("color"))
        sign.signOut()
        assertEquals("", Preference().userToken)
        assertEquals(401, runCatching { preference.getStringPerUser("color") }.exceptionOrNull().let { (it as ApiError).status })
    }

    @Test
    fun wrongPasswordIsApiError401() = runBlocking {
        val sign = client.createSimpleFramework<SignBasicApi>(url)
        sign.signUp("ann", "right", "extra")
        val error = runCatching { sign.signIn(basic("ann", "wrong")) }.exceptionOrNull() as ApiError
        assertEquals(401, error.status)
        assertEquals(401, lastResponse!!.status.value)
    }

    @Test
    fun digestSignInWithNonceFromRecordedResponse() = runBlocking {
        val sign = client.createSimpleFramework<SignDigestApi>(url)
        sign.signUpHashed("dan", md5("dan:simple:secret"), null)
        val uri = "/kim/jeonghyeon/auth/SignDigestApi/signIn"
        suspend fun authorization(password: String): String {
            assertEquals(401, runCatching { sign.getNonce() }.exceptionOrNull().let { (it as ApiError).status })
            val challenge = parseAuthorizationHeader(lastResponse!!.headers["WWW-Authenticate"]!!) as HttpAuthHeader.Parameterized
            val nonce = challenge.parameter("nonce")!!
            return HttpAuthHeader.Parameterized("Digest", mapOf(
                "username" to "dan", "realm" to challenge.parameter("realm")!!, "nonce" to nonce, "uri" to uri,
                "response" to md5(md5("dan:simple:$password") + ":$nonce:" + md5("POST:$uri")),
            )).render()
        }
        assertEquals(401, runCatching { sign.signIn(authorization("guess")) }.exceptionOrNull().let { (it as ApiError).status })
        sign.signIn(authorization("secret"))
        assertFalse(Preference().userToken.isNullOrEmpty())
        sign.signOut()
        assertEquals("", Preference().userToken)
    }

    @Test
    fun oAuthSignUpAndSignInGiveToken() = runBlocking {
        val sign = client.createSimpleFramework<SignOAuthApi>(url)
        assertEquals(401, runCatching { sign.signIn(ClientPlatform.ANDROID, OAuthServerName.GOOGLE, "app://back", null) }
            .exceptionOrNull().let { (it as ApiError).status })
        sign.signUp(ClientPlatform.ANDROID, OAuthServerName.GOOGLE, "app://back", "kim.jeonghyeon.app")
        sign.signIn(ClientPlatform.ANDROID, OAuthServerName.GOOGLE, "app://back", "kim.jeonghyeon.app")
        assertFalse(Preference().userToken.isNullOrEmpty())
    }

    @Test
    fun getStringReadsGlobalValue() = runBlocking {
        val preference = client.createSimpleFramework<PreferenceApi>(url)
        assertEquals("hello", preference.getString("notice"))
        assertEquals(null, preference.getString("missing"))
    }

    @Test
    fun batchSendsCapturedCallsInOneRequest() = runBlocking {
        signedUpAndIn(client.createSimpleFramework(url), "ann")
        val captured = mutableListOf<ApiCallInfo>()
        val capturing = CallerAdapter(before = { captured += it; error("captured") })
        val preference = client.createSimpleFramework<PreferenceApi>(url, capturing)
        runCatching { preference.setStringPerUser("color", "red") }
        runCatching { preference.getStringPerUser("color") }
        assertEquals(0, capturing.handled)
        val batch = client.createSimpleFramework<ApiBindingApi>(url)
        val calls = captured.map { ApiBindingCallInfo.parse(it) }
        assertEquals(listOf("", "\"red\""), batch.callWithAuth(calls))
        assertEquals(401, runCatching { batch.call(calls) }.exceptionOrNull().let { (it as ApiError).status })
    }

    @Test
    fun callerAdapterDecidesErrorsExceptApiAndDeeplinkErrors() = runBlocking {
        val fallback = CallerAdapter(transform = { error("unreadable") }, fallback = "fallback")
        assertEquals("fallback", client.createSimpleFramework<PreferenceApi>(url, fallback).getString("notice"))
        assertNotNull(lastResponse)
        for (thrown in listOf(ApiError(418), DeeplinkError("app://sign-in"))) {
            val adapter = CallerAdapter(transform = { throw thrown })
            val caught = runCatching { client.createSimpleFramework<PreferenceApi>(url, adapter).getString("notice") }.exceptionOrNull()
            assertSame(thrown, caught)
            assertEquals(0, adapter.handled)
        }
    }
}
