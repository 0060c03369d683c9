/*
 * Client-side implementation of PreferenceApi that turns each call into an HTTP POST through a
 * Ktor HttpClient. Each method builds an ApiCallInfo describing the target (base URL, mainPath,
 * method name, parameters) and lets a RequestResponseAdapter prepare the request and decode the
 * reply. The adapter is the one passed in or, if that is null, the architecture default. After a
 * call, successful or not, any HttpResponse that was received is passed to setResponse. Failures
 * other than ApiError and DeeplinkError go to the adapter's handleException.
 */
package kim.jeonghyeon.api

import io.ktor.client.HttpClient
import io.ktor.client.call.typeInfo
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.ApiCallInfo
import kim.jeonghyeon.net.ApiParameterInfo
import kim.jeonghyeon.net.DeeplinkError
import kim.jeonghyeon.net.RequestResponseAdapter
import kim.jeonghyeon.net.SimpleApiUtil
import kim.jeonghyeon.net.error.ApiError
import kim.jeonghyeon.net.getDefaultRequestResponseAdapterForArchitecture
import kim.jeonghyeon.net.setResponse

class PreferenceApiImpl(
    val client: HttpClient,
    val baseUrl: String,
    val requestResponseAdapter: RequestResponseAdapter?
) : PreferenceApi {
    /**
     * Path segment passed to every ApiCallInfo, so all three calls share one route prefix under
     * baseUrl.
     */
    val mainPath: String = "kim/jeonghyeon/api/PreferenceApi"
    val retrofitPath: String = ""

    override suspend fun getStringPerUser(key: String): String? {
        // Each argument gets a raw value and a JSON element; when the client uses the kotlinx
        // serializer the raw value is left null, so only the JSON form is carried. The boolean
        // flag is true here, unlike in getString.
        val res = ApiCallInfo(
            baseUrl,
            mainPath,
            "getStringPerUser",
            "kim.jeonghyeon.api.PreferenceApi",
            "getStringPerUser",
            HttpMethod.Post,
            true,
            listOf(
                ApiParameterInfo(
                    ApiParameterType.NONE,
                    "key",
                    null,
                    null,
                    if (SimpleApiUtil.isKotlinXSerializer(client)) null else key,
                    with(SimpleApiUtil) { key.toJsonElement(client) }
                ),
            )
        )
        // Resolved on every call rather than once, so a null constructor argument always falls
        // back to the current default.
        val adapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
        // Runs before requestApi so the adapter can see or adjust the call description before the
        // request is built.
        adapter.beforeBuildRequest(res, client)
        // Declared outside the try so the catch block can still record a response that arrived
        // before decoding failed.
        var requestResult: HttpResponse? = null
        try {
            requestResult = SimpleApiUtil.requestApi(client, res, adapter)
            val transformedResponse: String? =
                adapter.transformResponse(requestResult, res, typeInfo<String?>())
            // Recorded only after transformResponse succeeds; if decoding throws, the catch block
            // records the same response instead.
            setResponse(requestResult)
            return transformedResponse
        } catch (e: Exception) {
            requestResult?.let {
                setResponse(it)
            }
            // These two error types pass through unchanged; every other exception goes to the
            // adapter, which either returns a fallback String? or throws.
            if (e is ApiError || e is DeeplinkError)
                throw e
            return adapter.handleException(e, res, typeInfo<String?>())
        }
    }

    /**
     * Sends two arguments, and value may be null; both go through the same raw-or-JSON choice as
     * in getStringPerUser.
     */
    override suspend fun setStringPerUser(key: String, value: String?) {
        val res = ApiCallInfo(
            baseUrl,
            mainPath,
            "setStringPerUser",
            "kim.jeonghyeon.api.PreferenceApi",
            "setStringPerUser",
            HttpMethod.Post,
            true,
            listOf(
                ApiParameterInfo(
                    ApiParameterType.NONE,
                    "key",
                    null,
                    null,
                    if (SimpleApiUtil.isKotlinXSerializer(client)) null else key,
                    with(SimpleApiUtil) { key.toJsonElement(client) }
                ),
                ApiParameterInfo(
                    ApiParameterType.NONE,
                    "value",
                    null,
                    null,
                    if (SimpleApiUtil.isKotlinXSerializer(client)) null else value,
                    with(SimpleApiUtil) { value.toJsonElement(client) }
                ),
            )
        )
        val adapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
        adapter.beforeBuildRequest(res, client)
        var requestResult: HttpResponse? = null
        try {
            requestResult = SimpleApiUtil.requestApi(client, res, adapter)
            // Decoded as Unit, so the reply body carries no value for the caller; only success or
            // failure matters.
            val transformedResponse: Unit =
                adapter.transformResponse(requestResult, res, typeInfo<Unit>())
            setResponse(requestResult)
            return transformedResponse
        } catch (e: Exception) {
            requestResult?.let {
                setResponse(it)
            }
            if (e is ApiError || e is DeeplinkError)
                throw e
            // The fallback handed back from handleException is Unit, so a handled failure ends the
            // call normally.
            return adapter.handleException(e, res, typeInfo<Unit>())
        }
    }

    override suspend fun getString(key: String): String? {
        // Same request shape as getStringPerUser, except that the boolean flag here is false.
        val res = ApiCallInfo(
            baseUrl,
            mainPath,
            "getString",
            "kim.jeonghyeon.api.PreferenceApi",
            "getString",
            HttpMethod.Post,
            false,
            listOf(
                ApiParameterInfo(
                    ApiParameterType.NONE,
                    "key",
                    null,
                    null,
                    if (SimpleApiUtil.isKotlinXSerializer(client)) null else key,
                    with(SimpleApiUtil) { key.toJsonElement(client) }
                ),
            )
        )
        val adapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
        adapter.beforeBuildRequest(res, client)
        var requestResult: HttpResponse? = null
        try {
            requestResult = SimpleApiUtil.requestApi(client, res, adapter)
            val transformedResponse: String? =
                adapter.transformResponse(requestResult, res, typeInfo<String?>())
            setResponse(requestResult)
            return transformedResponse
        } catch (e: Exception) {
            requestResult?.let {
                setResponse(it)
            }
            if (e is ApiError || e is DeeplinkError)
                throw e
            return adapter.handleException(e, res, typeInfo<String?>())
        }
    }

}
