package kim.jeonghyeon.type

sealed class Resource<out T> {
    data class Success<out T>(val value: T) : Resource<T>()
    data class Error(val resourceError: ResourceError) : Resource<Nothing>()

    fun error(): ResourceError = (this as Error).resourceError
}

open class ResourceError(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)

class UnknownResourceError(cause: Throwable) : ResourceError(cause.message, cause)
