package kim.jeonghyeon.extension

import kim.jeonghyeon.type.weak
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.math.BigDecimal
import java.util.Locale
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext

class ExtensionTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Serializable
    data class Item(val name: String, val count: Int)

    class Plain(val name: String?)

    @Test
    fun jsonHelpers() {
        assertEquals("""{"name":"a","count":1}""", Item("a", 1).toJsonString<Item>())
        assertEquals(Item("a", 1), """{"name":"a","count":1,"unknown":true}""".fromJsonString<Item>())
        assertEquals("null", null.toJsonString<Item?>())
        assertEquals("""{"name":"b"}""", Plain("b").toJsonString())
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out))
        try {
            Plain(null).printJson()
        } finally {
            System.setOut(console)
        }
        assertEquals("{\n  \"name\": null\n}", out.toString().trim())
    }

    @Test
    fun textAndNumberHelpers() {
        assertEquals(0.0, (null as String?).toDouble(5.0), 0.0)
        assertEquals(5.0, "five".toDouble(5.0), 0.0)
        assertEquals(1.5, "1.5".toDouble(5.0), 0.0)
        assertTrue("a".equalsAny("b", "a"))
        assertFalse("a".equalsAny())
        assertFalse("a".equalsAll("a", "b"))
        assertTrue("a".equalsAll())
        assertFalse((null as CharSequence?).isNotEmpty())
        assertEquals("a.b-c", "a.b.c".replaceLast(".", "-"))
        assertEquals("abc", "abc".replaceLast(".", "-"))
        assertEquals(2.0, 1.21.ceil(0), 0.0)
        assertEquals(1.24, 1.231.ceil(2), 0.0)
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(1.24, 1.231.ceil(2), 0.0)
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(BigDecimal("3.75"), listOf("1.5", "2.25").sumByBigDecimal { BigDecimal(it) })
    }

    @Test
    fun fileAndStreamHelpers() {
        val file = File(folder.root, "a/b/text.txt")
        file.write { it.write("first line that is longer") }
        file.write { it.write("one\n둘") }
        val lines = mutableListOf<String>()
        file.readLines { lines += it }
        assertEquals(listOf("one", "둘"), lines)
        assertEquals("file not exists", runCatching { File(folder.root, "none").readLines { } }.exceptionOrNull()?.message)
        assertEquals("one\n둘", file.inputStream().readToString())
    }

    @Test
    fun weakKeepsValueWhileHeld() {
        var made = 0
        val delegate = weak { Any().also { made++ } }
        val value by delegate
        var held: Any? = value
        assertSame(held, value)
        assertEquals(1, made)
        held = null
        repeat(20) { if (delegate.reference?.get() != null) System.gc() }
        assertNotNull(value)
        assertEquals(2, made)
    }

    @Test
    fun withIoDispatcherRunsOnIoUnlessCallerNamesAnother() = runBlocking {
        assertSame(Dispatchers.IO, withIoDispatcher { coroutineContext[ContinuationInterceptor] })
        assertSame(Dispatchers.Unconfined, withIoDispatcher(Dispatchers.Unconfined) { coroutineContext[ContinuationInterceptor] })
    }
}
