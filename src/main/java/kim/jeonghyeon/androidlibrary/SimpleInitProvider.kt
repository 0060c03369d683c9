package kim.jeonghyeon.androidlibrary

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri

/**
 * Started by Android before the app, through the manifest, only to keep the application Context.
 */
class SimpleInitProvider : ContentProvider() {
    companion object {
        lateinit var instance: Context
    }

    override fun onCreate(): Boolean {
        instance = context!!.applicationContext
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
