package kim.jeonghyeon.extension

import com.google.gson.Gson
import com.google.gson.GsonBuilder

fun <T> T?.printJson() {
    // Pretty-printed and nulls written explicitly, so absent fields still show up as null keys.
    val gsonBuilder = GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls().create()

    println(gsonBuilder.toJson(this))
}

// Called without a type argument, toJsonString is this Gson one; toJsonString<T>() is the kotlinx one.
fun Any?.toJsonString(): String? {
    if (this == null) {
        return null
    }

    return Gson().toJson(this)
}
