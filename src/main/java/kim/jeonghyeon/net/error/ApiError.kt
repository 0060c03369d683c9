package kim.jeonghyeon.net.error

import kim.jeonghyeon.type.ResourceError

/**
 * A response with a failed [status]; [message] is its body.
 */
open class ApiError(val status: Int, message: String? = null) : ResourceError(message)
