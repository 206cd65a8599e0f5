/*
 * Drives a skills filter screen: it keeps the skill chips the user has picked, suggests skills for
 * typed text, and loads members that match the picked skills and location ids. Text passed to
 * search goes into a subject. After onViewAttached subscribes, that text is debounced, sent to a
 * skill search, stripped of skills already picked, and shown as suggestions. Adding or removing a
 * chip rebuilds the chip layout and reruns an empty search, so the suggestions drop or can regain
 * that skill. Starting state comes from the optional bundle, and both subscriptions are cleared
 * when the view detaches.
 */
package prilatia.net.optixapp.connect.directory

import android.os.Bundle
import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils

class SkillsFilterViewModel(
    private val data: Bundle?,
    private val userRepository: UserRepository,
    private val connectRepository: ConnectRepository
) : SkillsFilterLifecycle.ViewModel {

    private var view: SkillsFilterLifecycle.View? = null

    private var bus: PublishSubject<String> = PublishSubject.create()
    /**
     * A missing bundle or key gives empty lists and an empty search string, so the screen starts
     * with nothing selected.
     */
    private val ids: MutableList<Int> = data?.getIntegerArrayList("selected_location_ids") ?: ArrayList()
    private var givenChips = data?.getStringArrayList("current_chips") ?: ArrayList()
    private var searchString = data?.getString("search_string", "") ?: ""
    private val disposable = CompositeDisposable()
    /**
     * This is kept apart from the suggestion subscription so that a new loadMembers call can
     * cancel only the earlier member load.
     */
    private var memberDisposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {

        view = callback as SkillsFilterLifecycle.View
        initiateUserSkillBus()
        // The subscription is made before this empty query is emitted, so the subject does not
        // drop it and the first suggestions appear about 400 ms later.
        search("")

    }

    override fun onViewDetached() {

        RxUtils.clear(disposable)
        memberDisposable.clear()
        view = null

    }

    override fun getSelectedLocationIds(): MutableList<Int> =  ids

    override fun getGivenChips(): ArrayList<String> = givenChips

    override fun clearList() = givenChips.clear()

    override fun removeFromList(title: String) {
        // Every copy of the title is removed, not just the first.
        givenChips.removeAll(listOf(title))
        view?.buildFlexLayout( givenChips )
        search("")
    }

    override fun addToList(title: String) {

        // Adding a title that is already a chip does nothing, so it does not rebuild the layout or
        // search again.
        if ( !givenChips.contains(title)) {
            givenChips.add(title)
            view?.buildFlexLayout( givenChips )
            search("")
        }

    }

    override fun search(filter: String) {  bus.onNext(filter)  }

    private fun initiateUserSkillBus() {
        // Typing "a", "an" and "and" within 400 ms sends only "and" to the search, and switchMap
        // drops the result of any older search still running. Picked skills are filtered out using
        // the chips as they are when each result arrives. retry subscribes again after an error,
        // so later queries keep working.
        disposable.add(
            bus.toFlowable(BackpressureStrategy.BUFFER)
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap { s: String -> userRepository.searchUserSkills(s, false) }
                .map { l: List<Skill> -> l.filter { skill -> !givenChips.contains(skill.skill) } }
                .doOnError { view?.showErrorMessage(it) }
                .retry()
                .subscribe ( {  view?.showSuggestions(it.map { skill -> skill.skill } )  },
                    { view!!.showErrorMessage(it)}
                ) //subscribe
        )
    }

    override fun loadMembers(skills: List<String>) {

        // A slow earlier load is disposed here, so it cannot overwrite the newer list.
        memberDisposable.clear()

        memberDisposable.add(
            connectRepository.listMembers(
                ids.isNotEmpty() || skills.isNotEmpty(), false, ids, skills
            )
                .map { list: List<Member> -> if (searchString.isNotEmpty())   list.filter { it.fullName.contains(searchString) || it.email.contains(searchString) }   else list }
                .subscribe(  {  list -> view?.showListOfMembers(list)  },  { view?.showErrorMessage(it) }  )
        )
    }
}
