/*
 * Reads a whole stream into one string, decoding it with the given charset, UTF-8 by default.
 */
package kim.jeonghyeon.extension

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

fun InputStream.readToString(charset: Charset = Charsets.UTF_8): String {
    val reader = InputStreamReader(this, charset)
    // use closes the reader and, through it, the wrapped stream.
    return reader.buffered().use(BufferedReader::readText)
}
