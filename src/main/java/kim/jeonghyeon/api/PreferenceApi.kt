package kim.jeonghyeon.api

/**
 * Strings kept on the server: one per key for the signed-in user, and global ones to read.
 */
interface PreferenceApi {
    suspend fun getStringPerUser(key: String): String?
    suspend fun setStringPerUser(key: String, value: String?)
    suspend fun getString(key: String): String?
}
