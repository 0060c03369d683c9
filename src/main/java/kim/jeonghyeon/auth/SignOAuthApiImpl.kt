/*
 * Implements SignOAuthApi on top of a Ktor HttpClient. Each call turns its four arguments into
 * query-type ApiParameterInfo entries and puts them, with the URL parts and the HTTP method, into
 * an ApiCallInfo. A RequestResponseAdapter then drives the call in a fixed order:
 * beforeBuildRequest, then requestApi, then transformResponse, then setResponse on the raw
 * response. ApiError and DeeplinkError reach the caller unchanged. Every other exception is passed
 * to the adapter's handleException, and whatever that returns becomes the method's result.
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

@Suppress(
    "USELESS_CAST",
    "EXPERIMENTAL_API_USAGE",
    "REDUNDANT_PROJECTION",
    "RemoveRedundantBackticks",

)
/**
 * Client for SignOAuthApi. signUp and signIn build the same four query parameters and differ only
 * in subPath and functionName, so a change to one normally belongs in the other too.
 */
public class SignOAuthApiImpl(
    public val client: HttpClient,
    public val baseUrl: String,
    public val requestResponseAdapter: RequestResponseAdapter?,
) : SignOAuthApi {
    /**
     * Slash-separated form of the className given to ApiCallInfo. Each call passes it next to
     * baseUrl and its own subPath.
     */
    public val mainPath = "kim/jeonghyeon/auth/SignOAuthApi"
    public val retrofitPath = ""

    @OptIn(ExperimentalStdlibApi::class)
    public override suspend fun signUp(
        platform: ClientPlatform,
        oAuthServerName: OAuthServerName,
        redirectUrl: String,
        packageName: String?,
    ): Unit {
        SimpleApiUtil.run {
            // The order here matches the declared parameters. The oAuthServerName entry uses the
            // headerKey "oAuthServer", which differs from its name. packageName is passed to
            // toParameterString even when it is null; that conversion comes from the SimpleApiUtil
            // receiver scope.
            val urlInfoList = listOf<ApiParameterInfo>(
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "platform",
                    headerKey = "platform",
                    value = platform.toParameterString(client),
                ),
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "oAuthServerName",
                    headerKey = "oAuthServer",
                    value = oAuthServerName.toParameterString(client),
                ),
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "redirectUrl",
                    headerKey = "redirectUrl",
                    value = redirectUrl.toParameterString(client),
                ),
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "packageName",
                    headerKey = "packageName",
                    value = packageName.toParameterString(client),
                ),
            )
            // A GET with isAuthRequired set to true. So every argument travels as a query
            // parameter and none goes in a body.
            val info: ApiCallInfo = ApiCallInfo(
                baseUrl = baseUrl,
                mainPath = mainPath,
                subPath = "signUp",
                className = "kim.jeonghyeon.auth.SignOAuthApi",
                functionName = "signUp",
                method = HttpMethod.Get,
                parameters = urlInfoList,
                isAuthRequired = true,
            )
            // The constructor adapter wins when it is non-null. Otherwise the architecture default
            // is fetched again on every call, not cached.
            val adapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
            adapter.beforeBuildRequest(info, client)
            // Declared outside the try so the catch can see it. It stays null if requestApi
            // throws, and holds the response if only transformResponse throws.
            var originalResponse: HttpResponse? = null
            try {
                originalResponse = client.requestApi(info, adapter)
                val returnValue: Unit = adapter.transformResponse(originalResponse, info, typeInfo<Unit>())
                // This runs only after transformResponse succeeds. When the transform fails, the
                // catch makes the same setResponse call instead, so a received response gets it on
                // both paths.
                originalResponse.setResponse()
                return returnValue
            } catch (e: Exception) {
                originalResponse?.setResponse()
                // These two error types are rethrown as they are and never reach handleException.
                // That lets them travel to the caller with their own meaning.
                if(e is ApiError || e is DeeplinkError) {
                    throw e
                }
                // Any other exception is only surfaced if handleException throws. Otherwise its
                // Unit result is returned and the call looks like it succeeded.
                return adapter.handleException(e, info, typeInfo<Unit>())
            }
        }
    }
    @OptIn(ExperimentalStdlibApi::class)
    public override suspend fun signIn(
        platform: ClientPlatform,
        oAuthServerName: OAuthServerName,
        redirectUrl: String,
        packageName: String?,
    ): Unit {
        SimpleApiUtil.run {
            val urlInfoList = listOf<ApiParameterInfo>(
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "platform",
                    headerKey = "platform",
                    value = platform.toParameterString(client),
                ),
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "oAuthServerName",
                    headerKey = "oAuthServer",
                    value = oAuthServerName.toParameterString(client),
                ),
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "redirectUrl",
                    headerKey = "redirectUrl",
                    value = redirectUrl.toParameterString(client),
                ),
                ApiParameterInfo(
                    type = ApiParameterType.QUERY,
                    name = "packageName",
                    headerKey = "packageName",
                    value = packageName.toParameterString(client),
                ),
            )
            val info: ApiCallInfo = ApiCallInfo(
                baseUrl = baseUrl,
                mainPath = mainPath,
                subPath = "signIn",
                className = "kim.jeonghyeon.auth.SignOAuthApi",
                functionName = "signIn",
                method = HttpMethod.Get,
                parameters = urlInfoList,
                isAuthRequired = true,
            )
            val adapter = requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture()
            // Runs before the request is built, so changes it makes to the shared client or to
            // info apply to this call.
            adapter.beforeBuildRequest(info, client)
            var originalResponse: HttpResponse? = null
            try {
                originalResponse = client.requestApi(info, adapter)
                val returnValue: Unit = adapter.transformResponse(originalResponse, info, typeInfo<Unit>())
                originalResponse.setResponse()
                return returnValue
            } catch (e: Exception) {
                // The safe call skips setResponse when requestApi itself failed and no response
                // exists.
                originalResponse?.setResponse()
                if(e is ApiError || e is DeeplinkError) {
                    throw e
                }
                // Same fallback as signUp. Exceptions other than ApiError and DeeplinkError are
                // decided by the adapter, with info telling it this was signIn.
                return adapter.handleException(e, info, typeInfo<Unit>())
            }
        }
    }
}
