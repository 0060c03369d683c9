/*
 * Holds one API call's description in serializable form, built from an ApiCallInfo by copying its
 * fields and converting each parameter through ApiBindingParameterInfo.parse.
 */
package kim.jeonghyeon.net

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class ApiBindingCallInfo(
    val baseUrl: String,
    val mainPath: String,
    val subPath: String,
    val className: String,
    val functionName: String,
    @Serializable(with = HttpMethodSerializer::class)
    val method: HttpMethod,
    val isAuthRequired: Boolean,
    val parameters: List<ApiBindingParameterInfo>,
    val parameterBinding: Map<Int, String> = emptyMap()
) {
    companion object {
        /**
         * The parameter list keeps the source's order and length, and parameterBinding is passed
         * on as is, so its default empty map applies only when the constructor is called directly.
         */
        fun parse(callInfo: ApiCallInfo): ApiBindingCallInfo {
            return ApiBindingCallInfo(
                callInfo.baseUrl,
                callInfo.mainPath,
                callInfo.subPath,
                callInfo.className,
                callInfo.functionName,
                callInfo.method,
                callInfo.isAuthRequired,
                callInfo.parameters.map { ApiBindingParameterInfo.parse(it) },
                callInfo.parameterBinding
            )
        }
    }
}
