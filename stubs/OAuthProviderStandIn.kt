/*
 * A plain stand-in for an OAuth provider (a sign-in service that can't be had here): it signs the
 * device's account in at once, with no consent page and no network.
 */
package stubs

class OAuthProviderStandIn(private val account: String = "oauth-user") {
    /** Signs in on [oAuthServer] and answers the account's id there. */
    fun signIn(oAuthServer: String, redirectUrl: String): String = "$oAuthServer:$account"
}
