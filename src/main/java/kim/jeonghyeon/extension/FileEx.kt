/*
 * Reads a file line by line as UTF-8, or writes to it through a FileWriter; readLines throws if
 * the file is absent, while write first creates the file and any missing parent directories, and
 * both close the stream after the callback.
 */
package kim.jeonghyeon.extension

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader

fun File.readLines(action: (String) -> Unit) {
    if (!this.exists()) {
        throw RuntimeException("file not exists")
    }

    // The stream closes even if action throws.
    BufferedReader(InputStreamReader(FileInputStream(this), Charsets.UTF_8)).use { reader ->
        reader.lineSequence().forEach {
            action.invoke(it)
        }
    }
}

fun File.write(action: (FileWriter) -> Unit) {
    if (!this.exists()) {
        // a bare file name has no parent directory to create
        this.parentFile?.mkdirs()
        this.createNewFile()
    }

    // FileWriter truncates any existing content and encodes with the platform default charset.
    FileWriter(this).use { writer ->
        action.invoke(writer)
    }
}
