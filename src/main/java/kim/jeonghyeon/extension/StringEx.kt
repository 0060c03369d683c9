/*
 * Extensions for parsing numbers leniently, comparing a string with several values, replacing its
 * last match, and converting to and from JSON with kotlinx serialization.
 */
package kim.jeonghyeon.extension

import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.http.content.TextContent
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun String?.toDouble(defValue: Double): Double {
    return try {
        // A null string gives 0.0, not defValue; only unparseable text falls back to defValue.
        this?.toDouble() ?: 0.0
    } catch (e: NumberFormatException) {
        return defValue
    }
}

/**
 * With no arguments this returns false.
 */
fun String.equalsAny(vararg string: String): Boolean {
    return string.any { it == this }
}

/**
 * With no arguments this returns true, since all holds for an empty set.
 */
fun String.equalsAll(vararg string: String): Boolean {
    return string.all { it == this }
}

fun CharSequence?.isNotEmpty(): Boolean {
    return this != null && this.length != 0
}

fun String.replaceLast(oldValue: String, newValue: String, ignoreCase: Boolean = false): String {
    val index = lastIndexOf(oldValue, ignoreCase = ignoreCase)

    return if (index < 0) {
        this
    } else {
        // "a.b.c".replaceLast(".", "-") finds index 3 and gives "a.b-c".
        this.replaceRange(index, index + oldValue.length, newValue)
    }
}

inline fun <T> T.toJsonString(): String {
    val serializer = KotlinxSerializer()

    // A null receiver gives the literal "null"; any other value goes through the Ktor serializer,
    // whose result is cast to TextContent.
    return if (this != null) {
        (serializer.write(data = this) as TextContent).text
    } else {
        "null"
    }
}

inline fun <reified T> String.fromJsonString(): T {
    // Keys missing from T are skipped instead of making decoding fail.
    return Json { ignoreUnknownKeys = true }.decodeFromString(this)
}
