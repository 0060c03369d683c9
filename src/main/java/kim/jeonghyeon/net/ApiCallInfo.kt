package kim.jeonghyeon.net

import io.ktor.http.HttpMethod
import kim.jeonghyeon.annotation.ApiParameterType
import kotlinx.serialization.json.JsonElement

/**
 * One API call: the URL is baseUrl/mainPath/subPath; isAuthRequired marks the calls that need a
 * signed-in user.
 */
data class ApiCallInfo(
    val baseUrl: String,
    val mainPath: String,
    val subPath: String,
    val className: String,
    val functionName: String,
    val method: HttpMethod,
    val isAuthRequired: Boolean,
    val parameters: List<ApiParameterInfo>,
    val parameterBinding: Map<Int, String> = emptyMap(),
)

/**
 * headerKey is the header or query name. A body parameter is sent under its name and fills
 * nonKotlinxSerializationJsonJsonElementValue, or kotlinxSerializationJsonJsonElementValue when
 * the client uses the kotlinx serializer.
 */
data class ApiParameterInfo(
    val type: ApiParameterType,
    val name: String,
    val headerKey: String?,
    val value: String?,
    val nonKotlinxSerializationJsonJsonElementValue: Any? = null,
    val kotlinxSerializationJsonJsonElementValue: JsonElement? = null,
)
