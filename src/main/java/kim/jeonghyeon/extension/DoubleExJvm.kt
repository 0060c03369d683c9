/*
 * Rounds a double up to a given number of decimal places by formatting it with a ceiling-mode
 * DecimalFormat and parsing the text back.
 */
package kim.jeonghyeon.extension

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun Double.ceil(decimalPlace: Int): Double {
    val df = DecimalFormat(
        if (decimalPlace == 0) "#" else "#." + "#".repeat(decimalPlace),
        DecimalFormatSymbols(Locale.ROOT)
    ).apply { roundingMode = RoundingMode.CEILING }

    return df.format(this).toDouble()
}
