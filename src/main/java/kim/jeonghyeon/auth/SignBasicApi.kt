package kim.jeonghyeon.auth

interface SignBasicApi {
    suspend fun signUp(signId: String, password: String, extra: String?)
    suspend fun signIn(authorization: String)
    suspend fun signOut()
}
