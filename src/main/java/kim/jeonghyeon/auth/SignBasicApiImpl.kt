/*
 * Implements the SignBasicApi calls over a Ktor HttpClient by describing each one as an
 * ApiCallInfo and passing it to callApi from SimpleApiUtil. All three methods build that
 * description from baseUrl, mainPath, their own name and HttpMethod.Post. They differ only in
 * their parameter list and one boolean flag. Each expects a Unit response, so a call either
 * completes or throws.
 */
package kim.jeonghyeon.auth

import io.ktor.http.HttpMethod
import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.ApiCallInfo
import kim.jeonghyeon.net.ApiParameterInfo
import kim.jeonghyeon.net.SimpleApiUtil
import kim.jeonghyeon.net.getDefaultRequestResponseAdapterForArchitecture

class SignBasicApiImpl(
    public val client: io.ktor.client.HttpClient,
    public val baseUrl: kotlin.String,
    public val requestResponseAdapter: kim.jeonghyeon.net.RequestResponseAdapter?,
): kim.jeonghyeon.auth.SignBasicApi {
    /**
     * Shared path passed into every ApiCallInfo built below, next to the method name.
     */
    val mainPath = "kim/jeonghyeon/auth/SignBasicApi"
    val retrofitPath = ""

    override suspend fun signUp(
        signId: kotlin.String,
        password: kotlin.String,
        extra: kotlin.String?
    ): kotlin.Unit = SimpleApiUtil.run {
        // Each of the three arguments goes as a NONE-type parameter carrying a plain value and a
        // JSON element. With the kotlinx serializer the plain value is null, so only the element
        // is sent.
        val callInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "signUp",
            "kim.jeonghyeon.auth.SignBasicApi",
            "signUp",
            HttpMethod.Post,
            false,
            listOf(
                // kotlinx clients send the json element instead of the plain string
                ApiParameterInfo(
                    ApiParameterType.NONE,
                    "signId",
                    null,
                    null,
                    if (isKotlinXSerializer(client)) null else signId,
                    signId.toJsonElement(client),
                ),
                ApiParameterInfo(
                    ApiParameterType.NONE,
                    "password",
                    null,
                    null,
                    if (isKotlinXSerializer(client)) null else password,
                    password.toJsonElement(client),
                ),
                ApiParameterInfo(
                    ApiParameterType.NONE,
                    "extra",
                    null,
                    null,
                    if (isKotlinXSerializer(client)) null else extra,
                    extra.toJsonElement(client),
                ),
            ),
        )

        // The adapter fallback is resolved on each call, so a null constructor adapter always
        // means the architecture default.
        client.callApi<kotlin.Unit>(
            callInfo,
            requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture(),
        )
    }

    /**
     * The credential travels only as the Authorization header, converted with toParameterString,
     * with no plain value or JSON element.
     */
    override suspend fun signIn(authorization: kotlin.String): kotlin.Unit = SimpleApiUtil.run {
        val callInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "signIn",
            "kim.jeonghyeon.auth.SignBasicApi",
            "signIn",
            HttpMethod.Post,
            true,
            listOf(
                ApiParameterInfo(
                    ApiParameterType.HEADER,
                    "authorization",
                    "Authorization",
                    authorization.toParameterString(client),
                    null,
                    null,
                ),
            ),
        )

        client.callApi<kotlin.Unit>(
            callInfo,
            requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture(),
        )
    }

    /**
     * There are no parameters, so the request carries only the call description.
     */
    override suspend fun signOut(): kotlin.Unit = SimpleApiUtil.run {
        val callInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "signOut",
            "kim.jeonghyeon.auth.SignBasicApi",
            "signOut",
            HttpMethod.Post,
            true,
            emptyList(),
        )

        client.callApi<kotlin.Unit>(
            callInfo,
            requestResponseAdapter ?: getDefaultRequestResponseAdapterForArchitecture(),
        )
    }
}
