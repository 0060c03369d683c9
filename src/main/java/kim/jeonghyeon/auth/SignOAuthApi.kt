package kim.jeonghyeon.auth

interface SignOAuthApi {
    suspend fun signUp(platform: ClientPlatform, oAuthServerName: OAuthServerName, redirectUrl: String, packageName: String?)
    suspend fun signIn(platform: ClientPlatform, oAuthServerName: OAuthServerName, redirectUrl: String, packageName: String?)
}

enum class ClientPlatform {
    ANDROID,
}

enum class OAuthServerName {
    GOOGLE,
}
