package kim.jeonghyeon.net

import io.ktor.http.HttpMethod
import kim.jeonghyeon.annotation.ApiParameterType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/**
 * The serializable form of [ApiParameterInfo]; only the JSON element of a body value is kept.
 */
@Serializable
data class ApiBindingParameterInfo(
    val type: ApiParameterType,
    val name: String,
    val key: String?,
    val value: String?,
    val jsonElement: JsonElement?,
) {
    companion object {
        fun parse(info: ApiParameterInfo): ApiBindingParameterInfo = ApiBindingParameterInfo(
            info.type,
            info.name,
            info.headerKey,
            info.value,
            info.kotlinxSerializationJsonJsonElementValue
        )
    }
}

object HttpMethodSerializer : KSerializer<HttpMethod> {
    override val descriptor = PrimitiveSerialDescriptor("HttpMethod", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: HttpMethod) = encoder.encodeString(value.value)
    override fun deserialize(decoder: Decoder): HttpMethod = HttpMethod.parse(decoder.decodeString())
}
