/*
 * Property delegate that holds its value only weakly and rebuilds it with get once collected.
 */
package kim.jeonghyeon.type

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * e.g.
 * ```
 * public val activityTaskLifecycleCallbacks by weak {
 *     ActivityTaskLifecycleCallbacks()
 * }
 * ```
 */
class weak<T>(val get: () -> T) {

    /**
     * Null until the first read, then the last value built.
     */
    var reference: WeakReference<T>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        var weakValue = reference?.get()
        // If get returns null, it runs again on every read.
        if (weakValue == null) {
            weakValue = get()
            this.reference = WeakReference(weakValue)
        }
        @Suppress("UNCHECKED_CAST")
        return weakValue as T
    }
}
