/*
 * Sums BigDecimal values taken from each element; an empty iterable gives zero.
 */
package kim.jeonghyeon.extension

import java.math.BigDecimal

inline fun <T> Iterable<T>.sumByBigDecimal(selector: (T) -> BigDecimal): BigDecimal {
    var sum = BigDecimal(0)
    this.forEach {
        sum += selector.invoke(it)
    }
    return sum
}
