package kim.jeonghyeon.net

import kim.jeonghyeon.type.ResourceError

/**
 * An error that sends the app to [deeplink]; API clients pass it to the caller unchanged.
 */
open class DeeplinkError(val deeplink: String, message: String? = null) : ResourceError(message)
