package zaldadex.generated.db

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.android.AndroidSqliteDriver
import kim.jeonghyeon.androidlibrary.SimpleInitProvider
import kim.jeonghyeon.db.SimpleDB

inline fun <reified T : Transacter> dbSimpleFramework(path: String, properties: Map<String, String>): T {
    // Chosen by the reified class: any Transacter other than SimpleDB fails through error.
    return when(T::class) {
        SimpleDB::class -> {
            // The database file is named by path, with SimpleInitProvider.instance as the Context.
            val driver = AndroidSqliteDriver(schema = SimpleDB.Schema, context = SimpleInitProvider.instance, name = path)
            SimpleDB(driver) as T
        }
        else -> error("can not create database name ${T::class.simpleName}")
    }
}
