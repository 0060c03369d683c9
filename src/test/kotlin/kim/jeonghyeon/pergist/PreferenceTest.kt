/*
 * Robolectric tests for Preference and for the token headers built from it. Before each test,
 * setUp registers SimpleInitProvider. Most tests write through one Preference instance and read
 * through a new one. The token test also reads the raw database row. The flow test collects
 * updates into an unbounded channel. The header test calls the SignRequestResponseAdapterInternal
 * extensions, first on bare request builders and then on a response from a local SimpleBackend.
 */
package kim.jeonghyeon.pergist

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import kim.jeonghyeon.androidlibrary.SimpleInitProvider
import kim.jeonghyeon.annotation.SimpleArchInternal
import kim.jeonghyeon.db.PreferenceForAllQueries
import kim.jeonghyeon.net.SignRequestResponseAdapterInternal
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SimpleBackend
import zaldadex.generated.db.dbSimpleFramework

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {
    @Before
    fun setUp() {
        // Robolectric builds and registers the provider before every test, which runs its onCreate
        // as app startup would, before any Preference is built.
        Robolectric.setupContentProvider(SimpleInitProvider::class.java)
    }

    @Test
    fun encryptedTokenReadsBackFromSameDatabaseFile() {
        // The write goes through a throwaway instance and the read through a new one.
        Preference().setEncryptedString(Preference.KEY_USER_TOKEN, "secret-token")
        val preference = Preference()
        assertEquals("secret-token", preference.userToken)
        // executeAsOne throws unless exactly one row matches the key, and the !! fails the test if
        // the stored value is null.
        val row = preference.db.preferenceForAllQueries.select(Preference.KEY_USER_TOKEN).executeAsOne().value!!
        assertFalse(row.contains("secret-token"))
    }

    @Test
    fun flowGivesCurrentThenEachNewValue() = runBlocking<Unit> {
        withTimeout(10_000) {
            val preference = Preference()
            preference.setString("color", "red")
            // With an unlimited buffer, send inside the collector never suspends, and the test
            // takes one value at a time.
            val values = Channel<String?>(Channel.UNLIMITED)
            val job = launch { preference.getStringFlow("color").collect { values.send(it) } }
            assertEquals("red", values.receive())
            // A separate instance writes here, yet the collector started on preference still
            // receives the new value.
            Preference().setString("color", "blue")
            assertEquals("blue", values.receive())
            // withTimeout waits for its children, so without this cancel the endless collector
            // would run until the 10-second limit and throw.
            job.cancel()
            assertEquals(null, preference.getStringFlow("unset").first())
        }
    }

    @Test
    fun dbSimpleFrameworkRefusesOtherTransacters() {
        // runCatching keeps the exception so its message can be compared; if nothing is thrown,
        // the message is null and the check fails.
        val error = runCatching { dbSimpleFramework<PreferenceForAllQueries>("other.db", emptyMap()) }.exceptionOrNull()
        assertEquals("can not create database name PreferenceForAllQueries", error?.message)
    }

    @OptIn(SimpleArchInternal::class)
    @Test
    fun tokenHeadersFollowStoredToken() = runBlocking {
        // This brings the object's extension members into scope: putTokenHeader on
        // HttpRequestBuilder and saveToken on HttpResponse.
        with(SignRequestResponseAdapterInternal) {
            Preference().setEncryptedString(Preference.KEY_USER_TOKEN, "t1")
            val signed = HttpRequestBuilder().apply { putTokenHeader() }.headers
            assertEquals("t1", signed["simple-user-token"])
            assertEquals("Bearer t1", signed[HttpHeaders.Authorization])
            // An Authorization header that is already set stays the only one, and
            // simple-user-token is left out too.
            val own = HttpRequestBuilder().apply { header(HttpHeaders.Authorization, "Basic abc"); putTokenHeader() }.headers
            assertEquals(listOf("Basic abc"), own.getAll(HttpHeaders.Authorization))
            assertEquals(null, own["simple-user-token"])

            val backend = SimpleBackend().start()
            // SimpleBackend turns "/none" into route "none", which answers 404 with no token
            // header. expectSuccess = false returns that response instead of throwing, so the
            // stored "t1" must survive saveToken.
            HttpClient(CIO) { expectSuccess = false }.request<HttpResponse>(backend.baseUrl + "/none").saveToken()
            backend.stop()
            assertEquals("t1", Preference().userToken)

            Preference().setEncryptedString(Preference.KEY_USER_TOKEN, "")
            // Once the stored token is empty, putTokenHeader adds no header at all.
            assertEquals(0, HttpRequestBuilder().apply { putTokenHeader() }.headers.entries().size)
        }
    }
}
