/*
 * Builds the list of people to invite by merging server member search results with device contacts
 * that match the typed text, and hands that list to an attached view. Text enters through
 * searchVenues into a subject, and onViewAttached subscribes a debounced pipeline that starts one
 * combined search per filter. Only the newest search's results reach the view, and a failed search
 * is shown through handleErrors without ending the pipeline. onViewDetached clears the
 * subscription and drops the view, so text pushed while no view is attached is lost.
 */
package prilatia.net.optixapp.bookings.activity.comfirmation

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItemType
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle

class SearchInviteesViewModel(
        private val app: PrilatiaApplication,
        private val userRepository: UserRepository,
        private val teamRepository: TeamRepository
) : SearchInviteesLifecycle.ViewModel {

    /**
     * Uses clear() rather than dispose(), so the same container can take the new subscription on a
     * later attach.
     */
    private val disposable = CompositeDisposable()
    private var view: SearchInviteesLifecycle.View? = null
    /**
     * A PublishSubject keeps nothing for late subscribers, so filters sent before initiateBus has
     * subscribed are dropped.
     */
    private val bus: PublishSubject<String> = PublishSubject.create()
    /**
     * Read once at construction; teamSearch uses its memberId.
     */
    private val user: User = APIAuthService.getAuthenticatedUser(app)

    /**
     * A callback that is not a SearchInviteesLifecycle.View throws ClassCastException. Each call
     * adds another subscription, so attaching twice without a detach runs two pipelines.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as SearchInviteesLifecycle.View
        initiateBus()
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    /**
     * debounce waits for 400 ms without new text, so typing "a", "ab", "abc" quickly starts only
     * the "abc" search. switchMap then cancels a running search as soon as a newer filter arrives.
     */
    private fun initiateBus() {
        disposable.add(
                bus
                        .toFlowable(BackpressureStrategy.BUFFER)
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .switchMap {
                            // Turning the error into an empty stream ends only this search, so the
                            // outer subscription keeps receiving later filters.
                            combineSearch(it)
                                    .doOnError { e -> handleErrors(e) }
                                    .onErrorResumeNext(Flowable.empty<ArrayList<ContactItem>>())
                        }
                        .subscribe({
                            view?.showContactList(it)
                        }, {
                            // A failed search is reported above and the subscription stays active;
                            // only errors outside a single search reach here.
                            handleErrors(it)
                        })
        )
    }

    /**
     * Only queues the text; the search itself starts after the debounce in the pipeline.
     */
    override fun searchVenues(filter: String) {
        bus.onNext(filter)
    }

    /**
     * Loads the signed-in member, takes the first organization's team members and maps them to
     * suggestion items. A member with no organization yields an empty list.
     */
    private fun teamSearch(): Flowable<ArrayList<ContactItem>> {
        return userRepository.getMember(user.memberId, true)
                .flatMap {
                    if (!it.organizationArrayList.isEmpty()) {
                        return@flatMap teamRepository.getTeamMember(it.organizationArrayList[0].organizationId)
                    }
                    Flowable.just(arrayListOf<User>())
                }
                .map {
                    val list = arrayListOf<ContactItem>()
                    it.forEach {
                        val user = ContactItem().apply {
                            type = ContactItemType.SUGGESTION_CONTACTS
                            firstname = it.firstname
                            lastname = it.lastname
                            emailAddress = it.email
                            imagePath = it.imagePath
                            phoneNumber = it.phone
                            userId = it.userId
                        }
                        list.add(user)
                    }
                    list
                }
    }

    /**
     * Runs synchronously on the calling thread; inside the pipeline that is the thread debounce
     * emits on. Without READ_CONTACTS permission it returns an empty list.
     */
    private fun contactSearch(filter: String): ArrayList<ContactItem> {
        val list = arrayListOf<ContactItem>()
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return list
        }

        // The filter URI matches contacts by name against the encoded text.
        val contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
        @SuppressLint("InlinedApi")
        val cursor = app.contentResolver.query(
                contactUri, PROJECTION,
                null, null, null)

        if (cursor == null)
            return list // Will not proceed if cursor is null

        if (filter.isEmpty())
            return list

        while (cursor.moveToNext()) {
            val contactId = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts._ID))

            val contactItem = ContactItem().apply {
                type = ContactItemType.PHONE_CONTACTS
            }

            // Reads the contact's structured-name data row; only the first matching row supplies
            // the names.
            val phoneCursor = app.contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    arrayOf(contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null)

            phoneCursor?.let {
                // The contact's name row gives the name columns.
                if (it.moveToNext()) {
                    contactItem.firstname = phoneCursor.getString(phoneCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                    contactItem.lastname = phoneCursor.getString(phoneCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
                }
                phoneCursor.close()
            }

            // Null names become empty strings, and the copies made for extra emails below carry
            // these values.
            if (contactItem.firstname ==  null)
                contactItem.firstname = ""

            if (contactItem.lastname ==  null)
                contactItem.lastname = ""

            // The photo URI comes from the outer cursor's projection and is kept only when
            // present.
            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI))

            id?.let { contactItem.imagePath = it }

            val emailCursor = app.contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    arrayOf(contactId),
                    null)

            // A contact is added once per email address: the first email fills contactItem, and
            // each later one gets a copy with the type and names but no image. A contact with two
            // emails gives two items, and a contact with no email gives none.
            emailCursor?.let {
                var index = 0
                while (it.moveToNext()) {
                    val emailAddress = emailCursor.getString(
                            emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                    if (index == 0) {
                        contactItem.emailAddress = emailAddress
                        list.add(contactItem)
                    } else {
                        val item = ContactItem().apply {
                            type = contactItem.type
                            firstname= contactItem.firstname
                            lastname= contactItem.lastname
                            this.emailAddress = emailAddress
                        }
                        list.add(item)
                    }
                    index++
                }
                emailCursor.close()
            }
        }

        cursor.close()
        return list
    }


    /**
     * Columns for the outer contacts query. As a property initializer it is set at construction,
     * before any search method can use it.
     */
    @SuppressLint("InlinedApi")
    private val PROJECTION = arrayOf(
            ContactsContract.Contacts._ID,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            )
                ContactsContract.Contacts.DISPLAY_NAME
            else
                ContactsContract.Data.DATA1,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.PHOTO_URI)

    /**
     * An empty filter emits one empty list, which clears the view's results without querying
     * anything.
     */
    private fun combineSearch(filter: String): Flowable<ArrayList<ContactItem>> {
        if (filter.isEmpty())
            return Flowable
                    .just(arrayListOf())

        // zip pairs one emission from each side, and the contact side emits a single list, so each
        // search emits at most one merged list, with server results first.
        return Flowable
                .zip(userRepository.searchMember(filter),
                Flowable.just(contactSearch(filter)),
                BiFunction<ArrayList<ContactItem>, ArrayList<ContactItem>, ArrayList<ContactItem>> { t1, t2 ->
                    val fullContactList = arrayListOf<ContactItem>()
                    fullContactList.addAll(t1)
                    fullContactList.addAll(t2)

                    if (AppUtil.validateEmailStringPattern(filter)) {
                        var alreadyFound = false
                        fullContactList.forEach {
                            if (it.emailAddress == filter) {
                                alreadyFound = true
                            }
                        }
                        if (!alreadyFound) {
                            val unregisterdUser = ContactItem().apply {
                                emailAddress = filter
                                userId = -1
                                type = ContactItemType.PHONE_CONTACTS
                            }
                            fullContactList.add(unregisterdUser)
                        }
                    }

                    return@BiFunction fullContactList
                })

    }

    /**
     * An ApiRequestException shows its own code, message and detail; any other error shows code
     * -999 with fixed text.
     */
    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException)
            view?.showError(
                    t.code,
                    t.errorMessage,
                    t.detail
            )
        else
            view?.showError(-999, "Error on setting retrieval", "Error occurred while retrieve user settings")
    }
}
