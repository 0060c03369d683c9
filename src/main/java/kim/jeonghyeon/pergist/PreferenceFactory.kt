/*
 * Builds a new Preference on each call, for code expecting a () -> Preference.
 */
package kim.jeonghyeon.pergist

internal object PreferenceFactory : () -> Preference {

    override fun invoke(): Preference = Preference()
}
