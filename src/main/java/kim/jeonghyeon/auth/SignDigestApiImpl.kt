/*
 * Implements SignDigestApi over a Ktor HttpClient by describing each call as an ApiCallInfo (base
 * URL, mainPath, method name, POST, auth flag, parameters) and sending it through
 * SimpleApiUtil.requestApi. Every method follows the same order: resolve the adapter, call
 * beforeBuildRequest, send, transform the response into Unit, then call setResponse on the
 * response. On failure, setResponse is still called when a response exists. ApiError and
 * DeeplinkError are rethrown, while any other Exception goes to the adapter's handleException. The
 * class keeps no mutable state beyond its constructor values.
 */
package kim.jeonghyeon.auth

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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/**
 * When requestResponseAdapter is null, each method falls back to
 * getDefaultRequestResponseAdapterForArchitecture at call time rather than once at construction.
 */
class SignDigestApiImpl(val client: HttpClient, val baseUrl: String, val requestResponseAdapter : RequestResponseAdapter?): SignDigestApi {
    /**
     * Passed as the second ApiCallInfo argument in all four methods, next to baseUrl and ahead of
     * the method name.
     */
    val mainPath = "kim/jeonghyeon/auth/SignDigestApi"
    val retrofitPath = ""
override suspend fun signUpHashed(signId: String, ha1: String, extra: String?) {
    // The three body parameters use type NONE, and each value fills exactly one of two slots
    // depending on whether the client uses the kotlinx serializer, leaving the other slot null.
    val callInfo = ApiCallInfo(
        baseUrl,
        mainPath,
        "signUpHashed",
        "kim.jeonghyeon.auth.SignDigestApi",
        "signUpHashed",
        HttpMethod.Post,
        isAuthRequired = false,
        parameters = listOf(
            ApiParameterInfo(
                type = ApiParameterType.NONE,
                "signId",
                headerKey = null,
                value = null,
                kotlinxSerializationJsonJsonElementValue = if (SimpleApiUtil.isKotlinXSerializer(client)) {
                    // A Json instance with default configuration turns the plain String into a
                    // JsonElement, so the request builder receives an already-encoded value in the
                    // kotlinx case.
                    Json {
                    }
                        .encodeToJsonElement<String>(
                            signId
                        )
                } else {
                    null
                },
                nonKotlinxSerializationJsonJsonElementValue = if (SimpleApiUtil.isKotlinXSerializer(client)) {
                    null
                } else {
                    signId
                }
            ),
            ApiParameterInfo(
                type = ApiParameterType.NONE,
                "ha1",
                headerKey = null,
                value = null,
                kotlinxSerializationJsonJsonElementValue = if (SimpleApiUtil.isKotlinXSerializer(client)) {
                    Json {
                    }
                        .encodeToJsonElement<String>(
                            ha1
                        )
                } else {
                    null
                },
                nonKotlinxSerializationJsonJsonElementValue = if (SimpleApiUtil.isKotlinXSerializer(client)) {
                    null
                } else {
                    ha1
                }
            ),
            ApiParameterInfo(
                type = ApiParameterType.NONE,
                "extra",
                headerKey = null,
                value = null,
                kotlinxSerializationJsonJsonElementValue = if (SimpleApiUtil.isKotlinXSerializer(client)) {
                    // Because extra is encoded as String?, a null extra becomes JsonNull in the
                    // kotlinx slot, whereas the non-kotlinx slot simply holds a Kotlin null.
                    Json {
                    }
                        .encodeToJsonElement<String?>(
                            extra
                        )
                } else {
                    null
                },
                nonKotlinxSerializationJsonJsonElementValue = if (SimpleApiUtil.isKotlinXSerializer(client)) {
                    null
                } else {
                    extra
                }
            )
        )
    )
    // This local shadows the constructor property of the same name, so the property itself stays
    // null and the default lookup repeats on every call.
    val requestResponseAdapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
    // Runs before the try block, so an exception thrown here skips both setResponse and
    // handleException and reaches the caller directly.
    requestResponseAdapter.beforeBuildRequest(callInfo, client)
    // Declared outside the try block so the catch can tell whether requestApi returned a response
    // before the failure.
    var response: HttpResponse? = null
    try {
        response = SimpleApiUtil.requestApi(client, callInfo, requestResponseAdapter)
        // The also block calls setResponse only after transformResponse returns normally. If
        // transformResponse throws, the catch block makes that call instead.
        return requestResponseAdapter.transformResponse<Unit>(
            response,
            callInfo,
            typeInfo<Unit>()
        ).also {
            response.setResponse()
    }
    } catch (e: Exception) {
        // The response is still null when requestApi itself threw, and then there is nothing to
        // pass to setResponse.
        if (response != null) {

            response.setResponse()
    }
        // These two error types bypass the adapter and propagate unchanged to the caller.
        if (e is ApiError || e is DeeplinkError) {
            throw e
        }

        // Every other Exception is handed to the adapter, and its Unit result becomes this
        // method's return value, so the adapter decides whether the failure is swallowed or
        // rethrown.
        return requestResponseAdapter.handleException(
            e,
            callInfo,
            typeInfo<Unit>()
        )
    }
}

/**
 * Sends an empty parameter list but sets isAuthRequired to true, unlike signUpHashed. The rest of
 * the flow is identical.
 */
override suspend fun getNonce() {
    val callInfo = ApiCallInfo(
        baseUrl,
        mainPath,
        "getNonce",
        "kim.jeonghyeon.auth.SignDigestApi",
        "getNonce",
        HttpMethod.Post,
        isAuthRequired = true,
        parameters = listOf(
            
        )
    )
    val requestResponseAdapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
    requestResponseAdapter.beforeBuildRequest(callInfo, client)
    var response: HttpResponse? = null
    try {
        response = SimpleApiUtil.requestApi(client, callInfo, requestResponseAdapter)
        return requestResponseAdapter.transformResponse<Unit>(
            response,
            callInfo,
            typeInfo<Unit>()
        ).also {
            response.setResponse()
    }
    } catch (e: Exception) {
        if (response != null) {

            response.setResponse()
    }
        if (e is ApiError || e is DeeplinkError) {
            throw e
        }

        return requestResponseAdapter.handleException(
            e,
            callInfo,
            typeInfo<Unit>()
        )
    }
}

/**
 * The authorization string is sent as a HEADER parameter under the key "Authorization" with its
 * raw value. Both JSON slots are null because the value is not serialized.
 */
override suspend fun signIn(authorization: String) {
    val callInfo = ApiCallInfo(
        baseUrl,
        mainPath,
        "signIn",
        "kim.jeonghyeon.auth.SignDigestApi",
        "signIn",
        HttpMethod.Post,
        isAuthRequired = true,
        parameters = listOf(
            ApiParameterInfo(
                type = ApiParameterType.HEADER,
                "authorization",
                headerKey = "Authorization",
                value = authorization,
                null,
                null
            )
        )
    )
    val requestResponseAdapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
    requestResponseAdapter.beforeBuildRequest(callInfo, client)
    var response: HttpResponse? = null
    try {
        response = SimpleApiUtil.requestApi(client, callInfo, requestResponseAdapter)
        return requestResponseAdapter.transformResponse<Unit>(
            response,
            callInfo,
            typeInfo<Unit>()
        ).also {
            response.setResponse()
    }
    } catch (e: Exception) {
        if (response != null) {

            response.setResponse()
    }
        if (e is ApiError || e is DeeplinkError) {
            throw e
        }

        return requestResponseAdapter.handleException(
            e,
            callInfo,
            typeInfo<Unit>()
        )
    }
}

/**
 * Differs from getNonce only in the method name given to ApiCallInfo. It also sends no parameters
 * and requires auth.
 */
override suspend fun signOut() {
    val callInfo = ApiCallInfo(
        baseUrl,
        mainPath,
        "signOut",
        "kim.jeonghyeon.auth.SignDigestApi",
        "signOut",
        HttpMethod.Post,
        isAuthRequired = true,
        parameters = listOf(
            
        )
    )
    val requestResponseAdapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
    requestResponseAdapter.beforeBuildRequest(callInfo, client)
    var response: HttpResponse? = null
    try {
        response = SimpleApiUtil.requestApi(client, callInfo, requestResponseAdapter)
        return requestResponseAdapter.transformResponse<Unit>(
            response,
            callInfo,
            typeInfo<Unit>()
        ).also {
            response.setResponse()
    }
    } catch (e: Exception) {
        if (response != null) {

            response.setResponse()
    }
        if (e is ApiError || e is DeeplinkError) {
            throw e
        }

        return requestResponseAdapter.handleException(
            e,
            callInfo,
            typeInfo<Unit>()
        )
    }
}
}
