/*
 * Runs a debounced chip-suggestion search: text passed to search goes into a PublishSubject, and
 * the one pipeline that initState subscribes turns each settled filter into either a user-skill or
 * a team-specialty query. It removes results already held as chips and sends the remaining names
 * to the attached view. The givenChips list is shared by addToList, removeFromList and the
 * filtering step, so results are always checked against the chips present when they arrive.
 * onViewDetached clears the pipeline, and attaching again does not restart it unless initState
 * runs again.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent

import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.teams.model.Specialty
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils

class FlexSearchViewModel(private val app: PrilatiaApplication, private val teamRepository: TeamRepository, private val userRepository: UserRepository) : FlexSearchLifecycle.ViewModel {

    private var view: FlexSearchLifecycle.View? = null
    /**
     * A PublishSubject replays nothing, so any filter sent before initState subscribes a pipeline
     * is lost.
     */
    private var bus: PublishSubject<String> = PublishSubject.create()
    override var givenChips = ArrayList<String>()
        private set
    override val searchType: Int
        get() = flexSearchType

    /**
     * The value 1 selects user skills and any other value selects team specialties; it stays 1
     * when the intent lacks the key.
     */
    private var flexSearchType = 1

    private val disposable: CompositeDisposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as FlexSearchLifecycle.View?
    }

    //Call All your unsubscription here
    override fun onViewDetached() {
        RxUtils.clear(disposable)
        this.view = null
    }

    override fun initState(intent: Intent?) {
        // With no intent or no extras, no pipeline is subscribed, so later calls to search produce
        // no suggestions.
        val bundle = intent?.extras ?: return

        if(bundle.containsKey("current_chips")){
            // This replaces the list outright; a null array list becomes an empty one.
            this.givenChips = bundle.getStringArrayList("current_chips") ?: ArrayList()
        }
        if(bundle.containsKey("flex_search_type")){
            this.flexSearchType = bundle.getInt("flex_search_type", 1)
        }

        if(flexSearchType == 1){
            initiateUserSkillBus()
        }
        else{
            initiateTeamSpecialtyBus()
        }

        // The empty filter fills the suggestions when the screen opens, and it arrives after the
        // 400 ms debounce.
        search("")

    }

    override fun removeFromList(title: String) {
        // Removing with a one-item list drops every copy of the title. No new search runs here, so
        // the freed title only shows up in suggestions after the next search.
        givenChips.removeAll(listOf(title))
        view?.buildFlexLayout(givenChips)
    }

    override fun addToList(title: String) {
        // Duplicates are ignored. The search that follows uses an empty filter so the new chip
        // leaves the suggestion list.
        if(!givenChips.contains(title)) {
            givenChips.add(title)
            view?.buildFlexLayout(givenChips)
            search("")
        }
    }

    override fun search(filter: String) {
        bus.onNext(filter)
    }

    private fun initiateTeamSpecialtyBus(){
        // Typing "a", "an" and "and" with less than 400 ms between them sends one query, for
        // "and". switchMap drops a query still running for an older filter. doOnError reports the
        // failure to the view, and retry then resubscribes to the bus so that later searches still
        // run.
        disposable.add(
            bus.toFlowable(BackpressureStrategy.BUFFER)
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap { filter -> teamRepository.searchTeamSpecialities(filter) }
                .map { results ->
                    // Drop suggestions that are already selected as chips
                    val filteredResults = ArrayList<Specialty>()
                    for (r in results) {
                        // This is an exact, case-sensitive string match against the chip titles.
                        if (!givenChips.contains(r.specialty)) {
                            filteredResults.add(r)
                        }
                    }
                    return@map filteredResults
                }
                .doOnError {
                    view?.showError(-999, "Error on location services",
                        "Error occurred while searching for address")
                }
                .retry()
                .subscribe({
                    // Only the specialty names reach the view, in the order the repository
                    // returned them.
                    val filteredResults = ArrayList<String>()
                    for (filteredResult in it) {
                        filteredResults.add(filteredResult.specialty)
                    }

                    view?.showSuggestions(filteredResults)
                }, {
                    view!!.showError(-999, "Error on location services",
                        "Error occurred while searching for address")
                }))
    }

    /**
     * This builds the same pipeline as the specialty search, but against userRepository. Each call
     * adds one more subscriber to the bus, so each filter is then queried one more time.
     */
    override fun initiateUserSkillBus() {
        disposable.add(
            bus.toFlowable(BackpressureStrategy.BUFFER)
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap { filter -> userRepository.searchUserSkills(filter) }
                .map { results ->
                    // Drop suggestions that are already selected as chips
                    val filteredResults = ArrayList<Skill>()
                    for (r in results) {
                        if (!givenChips.contains(r.skill)) {
                            filteredResults.add(r)
                        }
                    }
                    return@map filteredResults
                }
                .doOnError {
                    view?.showError(-999, "Error on location services",
                        "Error occurred while searching for address")
                }
                .retry()
                .subscribe({
                    val filteredResults = ArrayList<String>()
                    for (filteredResult in it) {
                        filteredResults.add(filteredResult.skill)
                    }

                    view?.showSuggestions(filteredResults)
                }, {
                    view?.showError(-999, "Error on location services",
                        "Error occurred while searching for address")
                }))
    }
}
