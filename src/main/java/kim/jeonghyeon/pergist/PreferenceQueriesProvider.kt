/*
 * Returns the preferenceForAllQueries of the given Preference's db on each invoke, as a function
 * value.
 */
package kim.jeonghyeon.pergist

import kim.jeonghyeon.db.PreferenceForAllQueries

internal class PreferenceQueriesProvider(private val preference: Preference) : () -> PreferenceForAllQueries {

    override fun invoke(): PreferenceForAllQueries {
        return preference.db.preferenceForAllQueries
    }
}
