package kim.jeonghyeon.auth

/**
 * getNonce answers 401 with the Digest challenge, which the caller reads from the recorded
 * response.
 */
interface SignDigestApi {
    suspend fun signUpHashed(signId: String, ha1: String, extra: String?)
    suspend fun getNonce()
    suspend fun signIn(authorization: String)
    suspend fun signOut()
}
