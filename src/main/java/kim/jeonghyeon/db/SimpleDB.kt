package kim.jeonghyeon.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What SQLDelight would generate for one table of keys and values; written by hand, as no
 * generator runs in this build.
 */
class SimpleDB(driver: SqlDriver) : TransacterImpl(driver) {
    val preferenceForAllQueries = PreferenceForAllQueries(driver)

    object Schema : SqlDriver.Schema {
        override val version = 1

        override fun create(driver: SqlDriver) {
            driver.execute(null, "CREATE TABLE PreferenceForAll (key TEXT NOT NULL PRIMARY KEY, value TEXT)", 0)
        }

        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {}
    }
}

data class PreferenceForAll(val key: String, val value: String?)

class PreferenceForAllQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    private val selectQueries = CopyOnWriteArrayList<Query<*>>()

    fun select(key: String): Query<PreferenceForAll> = SelectQuery(key)

    fun insertOrReplace(key: String, value: String?) {
        driver.execute(1, "INSERT OR REPLACE INTO PreferenceForAll (key, value) VALUES (?, ?)", 2) {
            bindString(1, key)
            bindString(2, value)
        }
        notifyQueries(1) { selectQueries }
    }

    private inner class SelectQuery(private val key: String) :
        Query<PreferenceForAll>(selectQueries, { PreferenceForAll(it.getString(0)!!, it.getString(1)) }) {
        override fun execute() = driver.executeQuery(2, "SELECT key, value FROM PreferenceForAll WHERE key = ?", 1) {
            bindString(1, key)
        }
    }
}
