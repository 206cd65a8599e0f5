/*
 * Contract between the skills filter screen and its view model: the view draws chips, suggestions,
 * members and errors, while the view model keeps the chosen skills and location ids, edits the
 * skill list, searches for suggestions and loads members for given skills.
 */
package prilatia.net.optixapp.connect.directory

import prilatia.net.optixapp.utilities.Lifecycle

interface SkillsFilterLifecycle {
    interface View : Lifecycle.View {
        fun buildFlexLayout(chips: ArrayList<String>)
        fun showSuggestions(suggestions: List<String>)
        fun showErrorMessage(throwable: Throwable)
        fun showListOfMembers(members: List<Member>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getSelectedLocationIds(): MutableList<Int>
        fun getGivenChips(): ArrayList<String>
        fun clearList()
        fun removeFromList(title: String)
        fun addToList(title: String)
        fun search(filter: String)
        fun loadMembers(skills: List<String>)
    }
}
