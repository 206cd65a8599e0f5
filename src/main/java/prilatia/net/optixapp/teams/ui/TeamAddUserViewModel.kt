/*
 * Keeps a working copy of a team's member list while the user adds, removes, promotes and demotes
 * members, then sends those pending changes to TeamRepository in one chained save. initState seeds
 * the lists from the launching intent, or getTeamMember reloads them from the repository.
 * returnedFromInviteeSelection, setAdmin and removeMemberFromParticipantsList then edit several
 * parallel lists that record which server calls are still owed. addParticipantsToTeam replays
 * those lists as add, remove, grant-admin and revoke-admin requests, in that order. onViewAttached
 * creates the disposable container, so it must run before getTeamMember or addParticipantsToTeam.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

/**
 *  handles the interaction between the views and the data repositories
 * when adding or editing users attached to the business team
 *
 */
@Suppress("LocalVariableName")
class TeamAddUserViewModel(private val app: PrilatiaApplication,
                           private val teamRepository: TeamRepository) : TeamAddUserLifecycle.ViewModel {

    /**
     * current type of activity using the view model
     */
    override var activityType = TeamAddUserActivity.TYPE_CREATE
        private set

    /**
     * business team used by the view model
     */
    private var team: Organization? = null

    /**
     * authenticated user of the view model
     */
    private var user: User? = null

    /**
     * List of participants currently as members of the team
     */
    override var newParticipants = ArrayList<Participant>()
        private set
    /**
     * Holds every member the screen shows except the authenticated user: the loaded members plus
     * newly selected contacts, minus removed ones. newParticipants holds only the selected
     * contacts still to be sent to addTeamMembers.
     */
    override var addedParticipants = ArrayList<Participant>()
        private set
    /**
     * Loaded members that the user deleted; each one becomes a removeTeamMembers call keyed by
     * peopleId.
     */
    private var removedParticipants = ArrayList<Participant>()
    /**
     * Pending admin grants (adminedParticipants) and revokes (revokedParticipants); setAdmin moves
     * an entry between the two so only the last choice for a member stays queued.
     */
    private var adminedParticipants = ArrayList<Participant>()
    private var revokedParticipants = ArrayList<Participant>()
    /**
     * Snapshot of the members as loaded, so that removing someone queues a server delete only if
     * the member already belonged to the team.
     */
    private var originalParticipants = ArrayList<Participant>()
    /**
     * Holds the authenticated user as an admin, kept apart from the editable member lists.
     */
    override val hostParticipants = ArrayList<Participant>()

    /**
     * Target of setAdmin and removeMemberFromParticipantsList; set it through
     * setSelectedParticipant before calling either.
     */
    private var selectedParticipant: Participant? = null

    /**
     * Becomes true only when the whole save chain emits without error; any error resets it to
     * false.
     */
    override var saved = false
        private set

    /**
     * Created in onViewAttached; using it before then throws because it is lateinit.
     */
    private lateinit var disposable: CompositeDisposable

    private var view: TeamAddUserLifecycle.View? = null

    override fun initState(intent: Intent?) {

        // With no intent or no extras this returns at once, leaving user, team and all lists empty
        // or null.
        val bundle = intent?.extras ?: return

        user = APIAuthService.getAuthenticatedUser(app)
        team = bundle.getParcelable("team")

        // A missing "type" extra or a value of 0 selects create mode; any other value selects edit
        // mode.
        activityType = when  {
            bundle.getInt("type", 0) == 0 -> TeamAddUserActivity.TYPE_CREATE
            else -> TeamAddUserActivity.TYPE_EDIT
        }

        if (bundle.containsKey("members")) {
            val addedMembers:ArrayList<User>? = bundle.getParcelableArrayList("members")
            addedMembers?.forEach {
                // The authenticated user is skipped here because it lives in hostParticipants.
                // Each member is converted separately for the original and added lists.
                if (it.userId != user!!.userId) {
                    originalParticipants.add(Participant.changeUsertoParticipant(it))
                    addedParticipants.add(Participant.changeUsertoParticipant(it))
                }
            }
        }

        // The flag is set before conversion so that the host entry is shown as an admin.
        user!!.teamAdmin = true
        hostParticipants.add(Participant.changeUsertoParticipant(user))
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as TeamAddUserLifecycle.View
        // A fresh container is made on each attach because onViewDetached clears the previous one.
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        // Clearing disposes in-flight requests, and nulling the view makes any late callbacks
        // no-ops.
        disposable.clear()
        view = null
    }

    override fun getTeam(): Organization? = team

    override fun getUser(): User? = user

    override fun setSelectedParticipant(participant: Participant) {
        selectedParticipant = participant
    }

    override fun getTeamMember() {

        // A successful reload replaces every list, discarding unsaved edits, and rebuilds
        // added/original from the server's users minus the authenticated user. Completion, but not
        // error, hides the refresh indicator here; handleErrors hides it on failure.
        disposable.add(teamRepository.getTeamMember(team!!.organizationId).subscribe({

            newParticipants = ArrayList<Participant>()
            addedParticipants = ArrayList<Participant>()
            removedParticipants = ArrayList<Participant>()
            adminedParticipants = ArrayList<Participant>()
            revokedParticipants = ArrayList<Participant>()
            originalParticipants = ArrayList<Participant>()

            it.forEach {
                if (it.userId != user!!.userId) {
                    originalParticipants.add(Participant.changeUsertoParticipant(it))
                    addedParticipants.add(Participant.changeUsertoParticipant(it))
                }
            }

            view?.setParticipantsList()

        },{
            handleErrors(it)
        },{
            view?.showRefreshing(false, false)
        }))
    }

    override fun returnedFromInviteeSelection(data: Intent) {
        // Deselected contacts are handled before new selections and are dropped only from the
        // added and new lists; no server removal is queued for them.
        val removedContacts = data.getParcelableArrayExtra("REMOVED_CONTACTS") ?: arrayOf()
        removedContacts.forEach {
            // A Participant is built from the contact so that checkIfUserExist can match it by
            // userId and email.
            val selectedParticipant = Participant( (it as ContactItem).userId)
            selectedParticipant.imageThumbPath = it.imagePath
            selectedParticipant.imagePath = it.imagePath
            selectedParticipant.firstname = it.firstname
            selectedParticipant.lastname = it.lastname
            selectedParticipant.email = it.emailAddress
            selectedParticipant.invitationStatus = Participant.InvitationStatus.NEW

            val addedIndex = checkIfUserExist(addedParticipants, selectedParticipant)
            if (addedIndex > -1) {
                addedParticipants.removeAt(addedIndex)
            }

            val newIndex = checkIfUserExist(newParticipants, selectedParticipant)
            if (newIndex > -1) {
                newParticipants.removeAt(newIndex)
            }
        }

        val selectedContacts = data.getParcelableArrayExtra("SELECTED_CONTACTS") ?: arrayOf()
        selectedContacts.forEach {
            val newParticipant = Participant( (it as ContactItem).userId)
            newParticipant.imageThumbPath = it.imagePath
            newParticipant.imagePath = it.imagePath
            newParticipant.firstname = it.firstname
            newParticipant.lastname = it.lastname
            newParticipant.email = it.emailAddress
            newParticipant.invitationStatus = Participant.InvitationStatus.NEW

            var exists = false
            // Example: a contact with userId 42 duplicates any listed userId 42, while a contact
            // with userId 0 duplicates a listed userId 0 only if the emails match too.
            addedParticipants.forEach {
                // An entry with no account (userId 0 or -1) only counts as a duplicate when the
                // email also matches.
                if (it.userId == newParticipant.userId && (it.userId > 0 || (it.email == newParticipant.email) )) {
                    exists = true
                }
            }

            if (!exists) {
                //check if it should be removed from removedParticipants
                val removedIndex = checkIfUserExist(removedParticipants, newParticipant)
                if (removedIndex > -1) {
                    removedParticipants.removeAt(removedIndex)
                }

                newParticipants.add(newParticipant)
                addedParticipants.add(newParticipant)
            }
        }
    }

    override fun setAdmin(setAdmin: Boolean) {
        // Only entries in the displayed list can be changed. Granting and then revoking the same
        // member leaves adminedParticipants without the entry and revokedParticipants holding it.
        val adminIndex = checkIfUserExist(addedParticipants, selectedParticipant)

        if (adminIndex > -1) {
            addedParticipants[adminIndex].teamAdmin = setAdmin
            if (setAdmin) {
                revokedParticipants.remove(addedParticipants[adminIndex])
                adminedParticipants.add(addedParticipants[adminIndex])
            }else {
                adminedParticipants.remove(addedParticipants[adminIndex])
                revokedParticipants.add(addedParticipants[adminIndex])
            }
        }
    }

    /**
     * Drops the selected member from the display, queues a server removal only if the member was
     * loaded from the team, and cancels any pending add or admin change for that member.
     */
    override fun removeMemberFromParticipantsList() {
        val addIndex = checkIfUserExist(addedParticipants, selectedParticipant)
        if (addIndex > -1) {
            addedParticipants.removeAt(addIndex)
        }

        val removeIndex = checkIfUserExist(originalParticipants, selectedParticipant)
        if (removeIndex > -1) {
            removedParticipants.add(originalParticipants[removeIndex])
        }

        val newIndex = checkIfUserExist(newParticipants, selectedParticipant)
        if (newIndex > -1) {
            newParticipants.removeAt(newIndex)
        }

        val adminIndex = checkIfUserExist(adminedParticipants, selectedParticipant)
        if (adminIndex > -1) {
            adminedParticipants.removeAt(adminIndex)
        }

        val revokeIndex = checkIfUserExist(revokedParticipants, selectedParticipant)
        if (revokeIndex > -1) {
            revokedParticipants.removeAt(revokeIndex)
        }
    }

    /**
     * The save runs the stages one after another. takeLast(1) reduces the remove and admin stages
     * to a single emission, so each later stage is started once rather than once per member. The
     * first stage's emissions are not reduced. Edit mode passes false as the second showRefreshing
     * flag and create mode passes true.
     */
    override fun addParticipantsToTeam() {

        if (activityType == TeamAddUserActivity.TYPE_EDIT) {
            view?.showRefreshing(true, false)
        }else {
            view?.showRefreshing(true, true)
        }

        //participants forced to return true for successive observer to run
        disposable.add(addMembersFlowable()
                .flatMap { removeMembersFlowable().takeLast(1) }
                .flatMap { adminMembersFlowable().takeLast(1) }
                .flatMap { revokeMembersAdminFlowable() }
                .subscribe({
                    // Runs once for each result of the revoke stage, and that stage emits once per
                    // revoked member.
                    saved = true
                    AmplitudeAnalytics.trackEvent(app, "Team Add User - Full Update Success")
                },{
                    saved = false
                    handleErrors(it)
                    if (it is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app, "Team Add User - Full Update Failed", it.code, it.errorMessage, it.detail)
                    }
                },{
                    // onComplete is not called after an error, so the view moves on only after
                    // every stage has finished.
                    view?.moveToNextActivity()
                    view?.showRefreshing(false, false)
                }))
    }

    private fun addMembersFlowable(): Flowable<Boolean> {
        // When newParticipants is empty, this emits true without any request so that the next
        // stage still runs.
        return Flowable.just(newParticipants).flatMap {
            when {
                it.size > 0 -> {
                    val userIdList = ArrayList<Int>()
                    it.forEach {
                        userIdList.add(it.userId)
                    }

                    val param = HashMap<String, String>()
                    // The id list is logged in ArrayList.toString form, for example "[3, 7]".
                    param["participants"] = userIdList.toString()

                    AmplitudeAnalytics.trackEvent(app, "Team Add User - Add Member", param)
                    teamRepository.addTeamMembers(team!!.organizationId, it)
                }
                else -> Flowable.just(true)
            }
        }
    }

    private fun removeMembersFlowable(): Flowable<Boolean> {
        // flatMapIterable emits each removed participant. defaultIfEmpty supplies a
        // Participant(-1) marker so that an empty list still yields a single true.
        return Flowable.just(removedParticipants).flatMapIterable {

            return@flatMapIterable it

        }.defaultIfEmpty(Participant(-1)).flatMap {

            when {
                // The marker is recognised by userId -1 and turns into true without any request.
                it.userId == -1 -> return@flatMap Flowable.just(true)
                else -> {
                    val param = HashMap<String, String>()
                    // Removal is keyed by peopleId, whereas the admin stages send userId.
                    param["peopleId"] = it.peopleId.toString()

                    AmplitudeAnalytics.trackEvent(app, "Team Add User - Remove Member", param)
                    teamRepository.removeTeamMembers(it.peopleId)
                }
            }

        }
    }

    private fun adminMembersFlowable(): Flowable<Boolean> {
        // Same pattern as the removal stage: one setTeamAdmin call per queued member, or one true
        // from the -1 marker when none are queued.
        return Flowable.just(adminedParticipants).flatMapIterable {

            return@flatMapIterable it

        }.defaultIfEmpty(Participant(-1)).flatMap {

            when {
                it.userId == -1 -> return@flatMap Flowable.just(true)
                else -> {
                    val param = HashMap<String,String>()
                    param["peopleId"] = it.userId.toString()

                    AmplitudeAnalytics.trackEvent(app, "Team Add User - Set Admin", param)
                    teamRepository.setTeamAdmin(
                            team!!.organizationId,
                            it.userId)
                }
            }
        }
    }

    private fun revokeMembersAdminFlowable(): Flowable<Boolean> {
        // Same pattern for revocations. There is no takeLast downstream, so each revoke result
        // reaches the subscriber.
        return Flowable.just(revokedParticipants).flatMapIterable {

            return@flatMapIterable it

        }.defaultIfEmpty(Participant(-1)).flatMap {

            when {
                it.userId == -1 -> return@flatMap Flowable.just(true)
                else -> {

                    val param = HashMap<String,String>()
                    param["peopleId"] = it.userId.toString()

                    AmplitudeAnalytics.trackEvent(app, "Team Add User - Remove Admin", param)
                    teamRepository.revokeTeamAdmin(
                            team!!.organizationId,
                            it.userId)
                }
            }
        }
    }

    /**
     * API failures show their own code and detail; any other throwable is reported as code -999
     * with a generic message. Both paths hide the refresh indicator.
     */
    private fun handleErrors(t: Throwable) {
        if(t is ApiRequestException){
            view?.showError(t.code, "Error on updating team member.", t.detail)
        }else {
            view?.showError(-999, "Error on updating team member.", "Error occurred while update team members")
        }
        view?.showRefreshing(false, false)
    }

    /**
     * Checks if participant in list
     *
     * @param list the array of participants to check
     * @param given the participant to compare with
     *
     * @return index of the participant if it does exist otherwise return -1
     */
    private fun checkIfUserExist(list: ArrayList<Participant>, given: Participant?): Int {
        // For an empty list the range 0..-1 has no elements, so -1 is returned without reading
        // given. Otherwise the first matching index is returned.
        for (i in 0..(list.size -1)) {
            if (list[i].userId == given!!.userId) {
                // Entries with no account (userId 0 or -1) also need a matching email to count as
                // the same person.
                if (list[i].userId > 0 || list[i].email == given.email)
                    return i
            }
        }

        return -1
    }

}
