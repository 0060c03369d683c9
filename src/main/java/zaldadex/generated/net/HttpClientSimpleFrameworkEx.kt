/*
 * Builds a client object for a requested API interface on top of this HttpClient, passing the base
 * URL and the optional request/response adapter to that interface's implementation. The requested
 * type is known through reified T and matched against a fixed set of interfaces.
 */
package zaldadex.generated.net

import io.ktor.client.HttpClient
import kim.jeonghyeon.api.PreferenceApi
import kim.jeonghyeon.api.PreferenceApiImpl
import kim.jeonghyeon.auth.SignBasicApi
import kim.jeonghyeon.auth.SignBasicApiImpl
import kim.jeonghyeon.auth.SignDigestApi
import kim.jeonghyeon.auth.SignDigestApiImpl
import kim.jeonghyeon.auth.SignOAuthApi
import kim.jeonghyeon.auth.SignOAuthApiImpl
import kim.jeonghyeon.net.ApiBindingApi
import kim.jeonghyeon.net.ApiBindingApiImpl
import kim.jeonghyeon.net.RequestResponseAdapter

inline fun <reified T> HttpClient.createSimpleFramework(baseUrl: String, requestResponseAdapter: RequestResponseAdapter? = null): T {
    // Matching compares exact KClass values, so T must be the interface itself: asking for an Impl
    // class or a subtype reaches the else branch.
    return when(T::class) {
        ApiBindingApi::class -> {
            ApiBindingApiImpl(this, baseUrl, requestResponseAdapter)  as T
        }
        SignOAuthApi::class -> {
            SignOAuthApiImpl(this, baseUrl, requestResponseAdapter)  as T
        }
        SignDigestApi::class -> {
            SignDigestApiImpl(this, baseUrl, requestResponseAdapter)  as T
        }
        SignBasicApi::class -> {
            SignBasicApiImpl(this, baseUrl, requestResponseAdapter)  as T
        }
        PreferenceApi::class -> {
            PreferenceApiImpl(this, baseUrl, requestResponseAdapter)  as T
        }
        else -> {
            // An unlisted type throws IllegalStateException rather than returning null.
            error("can not create ${T::class.simpleName}")
        }
    }
}
