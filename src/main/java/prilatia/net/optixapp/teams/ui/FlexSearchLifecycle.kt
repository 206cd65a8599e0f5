/*
 * Defines how FlexSearchActivity and its view model talk. The view model holds the chip list and
 * the search type and takes the user's edits, and the view redraws the chips or the suggestions or
 * shows an error.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent
import prilatia.net.optixapp.utilities.Lifecycle

interface FlexSearchLifecycle {

    interface View : Lifecycle.View {
        fun buildFlexLayout(chips: ArrayList<String>)
        fun showSuggestions(suggestions: ArrayList<String>)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val givenChips: ArrayList<String>
        val searchType: Int
        fun initState(intent: Intent?)
        fun removeFromList(title: String)
        fun addToList(title: String)
        fun search(filter: String)
        fun initiateUserSkillBus()
    }
}
