/*
 * Attaches the stored user token to outgoing requests and saves any token a response sends back,
 * so the token passes between client and Preference through headers.
 */
package kim.jeonghyeon.net

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.auth.HttpAuthHeader
import kim.jeonghyeon.annotation.SimpleArchInternal
import kim.jeonghyeon.pergist.KEY_USER_TOKEN
import kim.jeonghyeon.pergist.Preference
import kim.jeonghyeon.pergist.userToken

@SimpleArchInternal
internal object SignRequestResponseAdapterInternal {

    fun HttpRequestBuilder.putTokenHeader() {
        // If the caller already set an Authorization header, neither token header is added.
        if (headers[HttpHeaders.Authorization] != null) return
        val tokenString = Preference().userToken
        // When the token is null or empty, the request goes out without either header.
        if (tokenString.isNullOrEmpty()) return
        header("simple-user-token", tokenString)
        // The same token goes out twice: raw in the custom header and as a Bearer credential.
        header(HttpHeaders.Authorization, HttpAuthHeader.Single("Bearer", tokenString).render())
    }

    fun HttpResponse.saveToken() {
        // Only responses with the custom header overwrite the stored token.
        val tokenString = headers["simple-user-token"] ?: return
        Preference().setEncryptedString(Preference.KEY_USER_TOKEN, tokenString)
    }

}
