package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import io.ktor.client.call.typeInfo
import io.ktor.client.features.expectSuccess
import io.ktor.client.features.feature
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.error.ApiError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The response that arrived last, recorded for the caller of the API.
 */
@Volatile
var lastResponse: HttpResponse? = null
    private set

fun setResponse(response: HttpResponse) {
    lastResponse = response
}

@JvmName("setResponseOf")
fun HttpResponse.setResponse() = setResponse(this)

object SimpleApiUtil {
    fun isKotlinXSerializer(client: HttpClient): Boolean = client.feature(JsonFeature)?.serializer is KotlinxSerializer

    inline fun <reified T> T.toJsonElement(client: HttpClient): JsonElement = Json.encodeToJsonElement(this)

    fun Any?.toParameterString(client: HttpClient): String? = this?.toString()

    suspend fun requestApi(client: HttpClient, callInfo: ApiCallInfo, adapter: RequestResponseAdapter): HttpResponse =
        client.requestApi(callInfo, adapter)

    @JvmName("requestApiOf")
    suspend fun HttpClient.requestApi(callInfo: ApiCallInfo, adapter: RequestResponseAdapter): HttpResponse {
        val client = this
        return request {
            url("${callInfo.baseUrl.trimEnd('/')}/${callInfo.mainPath}/${callInfo.subPath}")
            method = callInfo.method
            // a failed status reaches transformResponse as a response
            expectSuccess = false
            val bodyParameters = callInfo.parameters.filter { it.type == ApiParameterType.NONE }
            callInfo.parameters.forEach {
                when (it.type) {
                    ApiParameterType.HEADER -> it.value?.let { value -> header(it.headerKey!!, value) }
                    ApiParameterType.QUERY -> it.value?.let { value -> parameter(it.headerKey!!, value) }
                    ApiParameterType.NONE -> Unit
                }
            }
            if (bodyParameters.isNotEmpty()) {
                contentType(ContentType.Application.Json)
                body = if (isKotlinXSerializer(client)) {
                    JsonObject(bodyParameters.associate { it.name to (it.kotlinxSerializationJsonJsonElementValue ?: JsonNull) })
                } else {
                    bodyParameters.associate { it.name to it.nonKotlinxSerializationJsonJsonElementValue }
                }
            }
            adapter.buildRequest(this, callInfo)
        }
    }

    suspend inline fun <reified T> HttpClient.callApi(callInfo: ApiCallInfo, adapter: RequestResponseAdapter): T {
        adapter.beforeBuildRequest(callInfo, this)
        var response: HttpResponse? = null
        try {
            response = requestApi(callInfo, adapter)
            return adapter.transformResponse<T>(response, callInfo, typeInfo<T>()).also { setResponse(response) }
        } catch (e: Exception) {
            response?.setResponse()
            if (e is ApiError || e is DeeplinkError) throw e
            return adapter.handleException(e, callInfo, typeInfo<T>())
        }
    }
}
