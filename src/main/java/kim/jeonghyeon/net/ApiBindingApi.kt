package kim.jeonghyeon.net

/**
 * Sends several calls in one request; each result comes back as a JSON string.
 */
interface ApiBindingApi {
    suspend fun call(apiCallInfos: List<ApiBindingCallInfo>): List<String>
    suspend fun callWithAuth(apiCallInfos: List<ApiBindingCallInfo>): List<String>
}
