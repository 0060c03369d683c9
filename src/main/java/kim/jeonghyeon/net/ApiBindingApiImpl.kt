/*
 * Implements ApiBindingApi by sending two POST requests that each carry a list of
 * ApiBindingCallInfo and return a list of strings. Each method wraps its argument as a single body
 * parameter in an ApiCallInfo and picks an adapter. It calls beforeBuildRequest, sends with
 * SimpleApiUtil.requestApi, converts the response with transformResponse, and passes the response
 * to setResponse. Exceptions other than ApiError and DeeplinkError go to the adapter's
 * handleException, whose result is returned. The two methods differ only in subPath, functionName
 * and isAuthRequired.
 */
package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import io.ktor.client.call.typeInfo
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.error.ApiError
import kotlinx.serialization.json.JsonElement

class ApiBindingApiImpl(
    val client: HttpClient,
    val baseUrl: String,
    val requestResponseAdapter: RequestResponseAdapter?,
) : ApiBindingApi {
    /**
     * Passed as mainPath in every ApiCallInfo built here, paired with a subPath named after the
     * calling method.
     */
    val mainPath: String = "kim/jeonghyeon/net/ApiBindingApi"

    val retrofitPath: String = ""

    override suspend fun call(
        apiCallInfos: List<ApiBindingCallInfo>
    ): List<String> {
        // With a kotlinx serializer the plain list is dropped, so that form is supplied only as
        // the JsonElement; otherwise the list is passed as is.
        val body: List<ApiBindingCallInfo>? =
            if (SimpleApiUtil.isKotlinXSerializer(client)) null
            else apiCallInfos
        // Computed whatever the serializer; toJsonElement decides whether a value results.
        val rawBody: JsonElement? =
            with(SimpleApiUtil) { apiCallInfos.toJsonElement(client) }
        val apiCallInfo: ApiCallInfo = ApiCallInfo(
            baseUrl = baseUrl,
            mainPath = mainPath,
            subPath = "call",
            className = "kim.jeonghyeon.net.ApiBindingApi",
            functionName = "call",
            method = HttpMethod.Post,
            isAuthRequired = false,
            parameters = listOf(
                ApiParameterInfo(
                    type = ApiParameterType.NONE,
                    name = "apiCallInfos",
                    headerKey = null,
                    value = null,
                    nonKotlinxSerializationJsonJsonElementValue = body,
                    kotlinxSerializationJsonJsonElementValue = rawBody,
                )
            ),
        )
        // An adapter given to the constructor takes precedence; otherwise a default one is fetched
        // on every call.
        val adapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
        adapter.beforeBuildRequest(apiCallInfo, client)
        // Declared outside try so the catch block can still hand over a response that arrived
        // before a later step, such as transformResponse, threw.
        var response: HttpResponse? = null
        try {
            response = SimpleApiUtil.requestApi(client, apiCallInfo, adapter)
            val returnValue: List<String> = adapter.transformResponse(response, apiCallInfo, typeInfo<List<String>>())
            setResponse(response)
            return returnValue
        } catch (e: Exception) {
            response?.let { setResponse(it) }
            // These two types are rethrown unchanged; any other exception is handled by the
            // adapter, which may supply a fallback value or throw.
            when (e) {
                is ApiError -> throw e
                is DeeplinkError -> throw e
            }
            return adapter.handleException(e, apiCallInfo, typeInfo<List<String>>())
        }
    }

    /**
     * Same flow as call, but the request is marked as requiring authentication and uses
     * "callWithAuth" as subPath and function name.
     */
    override suspend fun callWithAuth(
        apiCallInfos: List<ApiBindingCallInfo>
    ): List<String> {
        val body: List<ApiBindingCallInfo>? =
            if (SimpleApiUtil.isKotlinXSerializer(client)) null
            else apiCallInfos
        val rawBody: JsonElement? =
            with(SimpleApiUtil) { apiCallInfos.toJsonElement(client) }
        val apiCallInfo: ApiCallInfo = ApiCallInfo(
            baseUrl = baseUrl,
            mainPath = mainPath,
            subPath = "callWithAuth",
            className = "kim.jeonghyeon.net.ApiBindingApi",
            functionName = "callWithAuth",
            method = HttpMethod.Post,
            isAuthRequired = true,
            parameters = listOf(
                ApiParameterInfo(
                    type = ApiParameterType.NONE,
                    name = "apiCallInfos",
                    headerKey = null,
                    value = null,
                    nonKotlinxSerializationJsonJsonElementValue = body,
                    kotlinxSerializationJsonJsonElementValue = rawBody,
                )
            ),
        )
        val adapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
        adapter.beforeBuildRequest(apiCallInfo, client)
        var response: HttpResponse? = null
        try {
            response = SimpleApiUtil.requestApi(client, apiCallInfo, adapter)
            val returnValue: List<String> = adapter.transformResponse(response, apiCallInfo, typeInfo<List<String>>())
            setResponse(response)
            return returnValue
        } catch (e: Exception) {
            response?.let { setResponse(it) }
            when (e) {
                is ApiError -> throw e
                is DeeplinkError -> throw e
            }
            return adapter.handleException(e, apiCallInfo, typeInfo<List<String>>())
        }
    }

}
