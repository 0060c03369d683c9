package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kim.jeonghyeon.annotation.SimpleArchInternal
import kim.jeonghyeon.net.SignRequestResponseAdapterInternal.putTokenHeader
import kim.jeonghyeon.net.SignRequestResponseAdapterInternal.saveToken
import kim.jeonghyeon.net.error.ApiError
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * The steps of every API call, in order: beforeBuildRequest, buildRequest (on the request that
 * requestApi builds), then transformResponse, or handleException when the call failed.
 */
interface RequestResponseAdapter {
    suspend fun beforeBuildRequest(callInfo: ApiCallInfo, client: HttpClient) {}

    fun buildRequest(builder: HttpRequestBuilder, callInfo: ApiCallInfo) {}

    suspend fun <T> transformResponse(response: HttpResponse, callInfo: ApiCallInfo, returnTypeInfo: TypeInfo): T

    suspend fun <T> handleException(e: Throwable, callInfo: ApiCallInfo, returnTypeInfo: TypeInfo): T
}

fun getDefaultRequestResponseAdapterForArchitecture(): RequestResponseAdapter = DefaultRequestResponseAdapter

@OptIn(SimpleArchInternal::class)
private object DefaultRequestResponseAdapter : RequestResponseAdapter {
    override fun buildRequest(builder: HttpRequestBuilder, callInfo: ApiCallInfo) {
        if (callInfo.isAuthRequired) builder.putTokenHeader()
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T> transformResponse(response: HttpResponse, callInfo: ApiCallInfo, returnTypeInfo: TypeInfo): T {
        if (callInfo.isAuthRequired) response.saveToken()
        if (!response.status.isSuccess()) throw ApiError(response.status.value, response.readText())
        if (returnTypeInfo.type == Unit::class) return Unit as T
        return Json.decodeFromString(serializer(returnTypeInfo.kotlinType!!), response.readText()) as T
    }

    override suspend fun <T> handleException(e: Throwable, callInfo: ApiCallInfo, returnTypeInfo: TypeInfo): T = throw e
}
