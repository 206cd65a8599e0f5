/*
 * Lets the user pick booking invitees by typing a name, choosing from a suggestion list, and
 * collecting the picks as chip views in a flexbox. Each text change goes to the view model through
 * search(), and the view model pushes results back via showContactList() and reloadData().
 * selectedContactItems mirrors the chips in order, and each chip is tagged with its ContactItem so
 * it can be found again. The suggestion adapter is told which items are selected or excluded.
 * done() returns the final selection, plus the items dropped since the activity opened, as the
 * activity result.
 */
package prilatia.net.optixapp.bookings.activity.comfirmation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.flexbox.FlexboxLayout

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactView
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactViewFactory
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.widgets.ModifiedEditText
import prilatia.net.optixapp.widgets.ScrollViewWithMaxHeight

class SearchInviteesActivity : GenericActivity(), SearchInviteesLifecycle.View {

    @Inject
    lateinit var app: PrilatiaApplication

    @Inject
    lateinit var teamRepository: TeamRepository

    @Inject
    lateinit var userRepository: UserRepository

    private lateinit var viewModel: SearchInviteesLifecycle.ViewModel

    private lateinit var contactItemsDict: HashMap<String, ArrayList<ContactItem>>

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var contactViewFactory: ContactViewFactory
    private lateinit var contactNameEditText: EditText
    private lateinit var flexbox: FlexboxLayout
    private lateinit var containerScrollView: ScrollViewWithMaxHeight
    private lateinit var suggestionListView: ListView
    private lateinit var suggestionListAdapter: ContactSuggestionListAdapter
    private lateinit var drawInviteeImageView: ImageView

    /**
     * Kept in the same order as the chips in the flexbox. drawContact uses its size as the
     * insertion index, and the last element is treated as the most recently added chip.
     */
    private var selectedContactItems = ArrayList<ContactItem>()
    /**
     * Snapshot of the preselected items taken after they are drawn. done() compares it with the
     * final selection to work out REMOVED_CONTACTS.
     */
    private var initialContactItems = ArrayList<ContactItem>()
    /**
     * Field text as it was just before the latest edit, recorded by beforeTextChanged. The
     * backspace handler compares it with the current text to tell a first backspace on an already
     * empty field from one that has just emptied it.
     */
    private var editTextLastValue = ""

    companion object {
        /**
         * Passed to requestPermissions and matched again in onRequestPermissionsResult to
         * recognise the contacts permission reply.
         */
        val PRILATIA_PERMISSIONS_REQUEST_READ_CONTACTS = 32678
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionAndtitleBar()
        setContentView(R.layout.activity_add_invitees)

        val applicationContext = this
        // Injection must come before the next line, because the view model is built from the
        // lateinit fields filled here.
        PrilatiaApplication.appComponent(applicationContext).inject(this)
        viewModel = SearchInviteesViewModel(app, userRepository, teamRepository)
        viewModel.onViewAttached(this)

        selectedContactItems = ArrayList()
        contactViewFactory = ContactViewFactory(this)

        swipeRefreshLayout = findViewById(R.id.refreshLayout)
        // Kept disabled so the user cannot pull to refresh; setRefresh enables it only while a
        // search is running.
        swipeRefreshLayout.isEnabled = false

        // If the user has agreed before, go straight to the system permission flow. Otherwise the
        // explanation dialog comes first: OK stores the agreement and then asks, while "Not now"
        // searches with an empty filter without asking.
        if (PersistenceUtil.getContactPermissionAgreed(applicationContext)) askForReadContactsPermission() else {
            Dialogs.with(this)
                    .alert("Find Contacts Easily",
                    "To help find people to add as invitees to your booking that are not already a member of your organization, we can find contacts through your contact list. You can change your privacy settings in Profile > Settings > Contacts.")
                    .withOk { _, _ ->
                        PersistenceUtil.setContactPermissionAgreed(this, true)
                        askForReadContactsPermission()
                    }
                    .withNegative("Not now") { _, _ -> search("") }
                    .show()
        }

        // Must run before showAlreadySelectedContacts, which uses suggestionListAdapter, just as
        // setupUI must come first for the flexbox that drawContact fills.
        setupSuggestionListView()

        setupUI()
        showAlreadySelectedContacts()

        //Inorder to detect keyboard visibility
        val decorView = window.decorView
        // Detects the soft keyboard opening or closing by comparing the visible window height
        // between layout passes. A change of more than 150 px in either direction caps the chip
        // area at half the new height. For example, going from 2000 to 1200 gives 2000 > 1350, so
        // the max height becomes 600. The first pass only records the height.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private val windowVisibleDisplayFrame = Rect()
            private var lastVisibleDecorViewHeight: Int = 0
            private val minKeyboardHeightPx = 150

            override fun onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)
                val visibleDecorViewHeight = windowVisibleDisplayFrame.height()
                if (lastVisibleDecorViewHeight != 0) {
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + minKeyboardHeightPx) {
                        containerScrollView.setMaxHeight(visibleDecorViewHeight / 2)
                    } else if (lastVisibleDecorViewHeight + minKeyboardHeightPx < visibleDecorViewHeight) {
                        containerScrollView.setMaxHeight(visibleDecorViewHeight / 2)
                    }
                }
                lastVisibleDecorViewHeight = visibleDecorViewHeight
            }
        })
    }

    private fun showAlreadySelectedContacts() {
        // Both extras arrive as Parcelable arrays and are cast to ContactItem. Excluded contacts
        // are only marked in the adapter; they get no chip and are not returned.
        val selectedContacts = intent.getParcelableArrayExtra("SELECTED_CONTACTS")
        val excludeContacts = intent.getParcelableArrayExtra("EXCLUDE_CONTACTS")
        selectedContactItems.clear()

        excludeContacts?.let {
            if (it.isNotEmpty()) {
                it.forEach {
                    suggestionListAdapter.addSelectedSuggestion(it as ContactItem)
                }
            }
        }

        selectedContacts?.let {
            if (it.isNotEmpty()) {
                it.forEach {
                    drawContact(it as ContactItem)
                    selectedContactItems.add(it)
                    suggestionListAdapter.addSelectedSuggestion(it)
                }
            }
        }

        // Copied rather than shared, so later additions and removals in selectedContactItems leave
        // the snapshot unchanged.
        initialContactItems = ArrayList(selectedContactItems)
    }

    private fun setupUI() {
        /* Set main flexbox */
        flexbox = findViewById(R.id.activity_add_invitees_added_contacts)

        /* Set draw mode image view */
        drawInviteeImageView = findViewById(R.id.drawInviteeImageView)
        val colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_ATOP)
        drawInviteeImageView.colorFilter = colorFilter

        /* Set main scroll view*/
        containerScrollView = findViewById(R.id.container_scrollview)
        // Touching the chip area hides the keyboard. Returning false leaves the touch unconsumed
        // so the scroll view still scrolls.
        containerScrollView.setOnTouchListener { view, motionEvent ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            false
        }
        val relativeLayout = findViewById<RelativeLayout>(R.id.activity_add_invitees)
        // Posted so it runs after layout, when measuredHeight is known; a 1800 px layout gives a
        // max height of 700.
        relativeLayout.post {
            val height = relativeLayout.measuredHeight
            containerScrollView.setMaxHeight(height / 2 - 200)
        }

        /* Set contact name input field */
        contactNameEditText = findViewById<ModifiedEditText>(R.id.input_invitee_name)
        contactNameEditText.addTextChangedListener(InputTextWatcher())
        contactNameEditText.post { resizeContactNameEditText(null) }

        // The keyboard's Next action adds the top suggestion, and Done finishes. A hardware Enter
        // (IME_NULL with a positive device id) finishes on an empty field and otherwise adds the
        // top suggestion.
        contactNameEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                val contactItem = suggestionListAdapter.firstContactItem
                if (contactItem != null) {
                    addContactItem(contactItem)
                }
                true
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                done()
                true
            } else if (event.action == KeyEvent.ACTION_DOWN
                    && actionId == EditorInfo.IME_NULL
                    && event.deviceId > 0) {
                if (contactNameEditText.text.isEmpty()) {
                    done()
                } else {
                    val contactItem = suggestionListAdapter.firstContactItem
                    if (contactItem != null) {
                        addContactItem(contactItem)
                    }
                }
                true
            } else {
                false
            }
        }

        /* Handle back, delete and enter keys */
        contactNameEditText.setOnKeyListener { _, keyCode, event ->
            /* Finish on back click */
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back finishes with the current selection as the result. Returning false still
                // lets the key reach its default handling.
                done()
                return@setOnKeyListener false
            }

            /* For all other keys, only handle ACTION_DOWN */
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            // Backspace only affects chips when the field is empty. First, any highlighted chips
            // are removed. If none were and the text equals the pre-edit value (it was already
            // empty), the last chip is highlighted instead. So on an empty field, one backspace
            // highlights a chip and the next deletes it.
            if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                var searchForProviders = true
                if (contactNameEditText.text.toString().isEmpty()) {
                    if (!clearAllSelectedContactItems()) {
                        if (contactNameEditText.text.toString().compareTo(editTextLastValue) == 0) {
                            /* Hit backspace first time, highlight selected */
                            highlightLastAddedContactView()
                            searchForProviders = false
                        } else {
                            searchForProviders = true
                        }
                    }
                    // Reset so the next backspace on the empty field compares against an empty
                    // value.
                    editTextLastValue = ""
                }

                if (searchForProviders) {
                    unhighlightAll()
                }
                // The key is consumed only for negative device ids; for other devices the EditText
                // still receives the delete.
                return@setOnKeyListener event.deviceId < 0
            } else if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // An empty pattern matches only the empty string, so Enter finishes only when
                // nothing is typed.
                if (contactNameEditText.text.toString().matches(Regex(""))) {
                    done()
                }
            }

            false
        }

        contactNameEditText.requestFocus()
    }

    override fun showContactList(contactItems: ArrayList<ContactItem>) {
        this.suggestionListAdapter.showContactList(contactItems)
    }

    private fun setRefresh(refresh: Boolean) {
        // Enabled and refreshing are toggled together, so the spinner can only show while the
        // layout is enabled.
        swipeRefreshLayout.isEnabled = refresh
        swipeRefreshLayout.isRefreshing = refresh
    }

    private fun done() {
        val data = Intent()
        data.putExtra("SELECTED_CONTACTS", selectedContactItems.toTypedArray())
        // REMOVED_CONTACTS lists the initial items missing from the final selection; items added
        // during this session are not listed.
        data.putExtra("REMOVED_CONTACTS", findRemovedContactItems(initialContactItems, selectedContactItems).toTypedArray())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Compares every initial item against every final item, a match being an equal userId or an
     * equal non-null email. For example, initial [A id 1, B id 2 email x] against final [C id 3
     * email x] yields [A], since B matches C by email.
     */
    private fun findRemovedContactItems(initialContactItems: ArrayList<ContactItem>, endContactItems: ArrayList<ContactItem>): ArrayList<ContactItem> {
        val removedContactItems = ArrayList<ContactItem>()
        initialContactItems.forEach { preContactItem ->
            var found = false
            endContactItems.forEach { contactItem ->
                if (contactItem.userId == preContactItem.userId || contactItem.emailAddress != null && contactItem.emailAddress == preContactItem.emailAddress) {
                    found = true
                    // This return only skips to the next inner element and does not stop the loop.
                    // found stays true, so the result is unaffected.
                    return@forEach
                }
            }
            if (!found) {
                removedContactItems.add(preContactItem)
            }
        }
        return removedContactItems
    }

    /**
     * Remove all highlighted contact items. Returns whether any item was removed
     */
    private fun clearAllSelectedContactItems(): Boolean {
        var needsDismiss = false
        // An explicit iterator is used so items can be removed while the list is being walked.
        val removal = selectedContactItems.iterator()
        while (removal.hasNext()) {
            val contactItem = removal.next()
            // Each chip carries its ContactItem as its tag, so the chip is found by an equal tag.
            val contactView = flexbox.findViewWithTag<ContactView>(contactItem)
            if (contactView.isSelected) {
                flexbox.removeView(contactView)
                removal.remove()
                suggestionListAdapter.removeSelectedSuggestion(contactItem)
                needsDismiss = true
                // Runs once per removed chip, restarting the search with an empty filter each
                // time.
                search("")
            }
        }

        if (needsDismiss) {
            resizeContactNameEditText(null)
        }
        return needsDismiss

    }

    private fun highlightLastAddedContactView() {
        if (selectedContactItems.size > 0) {
            // The last element of the list is the last chip drawn, because drawContact inserts
            // chips in list order.
            val contactItem = selectedContactItems[selectedContactItems.size - 1]
            val contactView = flexbox.findViewWithTag<ContactView>(contactItem)
            contactView.isSelected = true
        }
    }

    private fun unhighlightAll() {
        val selectedItems = selectedContactItems.iterator()
        while (selectedItems.hasNext()) {
            val selectedItem = selectedItems.next()
            val selectedView = flexbox.findViewWithTag<ContactView>(selectedItem)
            if (selectedView.isSelected) {
                selectedView.isSelected = false
            }
        }
    }

    private fun removeLastAddedContactView() {
        val contactView = flexbox.getChildAt(flexbox.childCount - 1)
        flexbox.removeView(contactView)

        if (flexbox.childCount > 1) {
            resizeContactNameEditText(flexbox.getChildAt(flexbox.childCount - 1) as ContactView)
        } else {
            resizeContactNameEditText(null)
        }

        selectedContactItems.remove(contactView.tag)
        suggestionListAdapter.removeSelectedSuggestion(contactView.tag as ContactItem)
        flexbox.refreshDrawableState()
    }

    private fun setupSuggestionListView() {
        this.suggestionListView = findViewById(R.id.activity_add_invitees_suggestions_list)
        this.suggestionListAdapter = ContactSuggestionListAdapter(this)
        this.suggestionListView.adapter = this.suggestionListAdapter
        this.suggestionListView.onItemClickListener = SuggestionItemClickListener()

    }

    private inner class SuggestionItemClickListener : AdapterView.OnItemClickListener {
        override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
            // The item is read back from the list view so the position maps to whatever the
            // adapter is currently showing.
            val contactItem = suggestionListView.getItemAtPosition(position) as ContactItem
            addContactItem(contactItem)
        }
    }

    private inner class InputTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            this@SearchInviteesActivity.editTextLastValue = contactNameEditText.text.toString()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Clears chip highlighting once characters are inserted or the edited range moves.
            // That way a highlighted chip is not deleted after the user has started typing again.
            if (count > 0 || before != start) {
                unhighlightAll()
            }
            if (s.isEmpty()) {
                // An empty field offers Done and a non-empty one offers Next, which matches the
                // editor action handler. restartInput makes the keyboard pick up the changed
                // imeOptions.
                contactNameEditText.imeOptions = EditorInfo.IME_ACTION_DONE
            } else {
                contactNameEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
            }
            val imm = contactNameEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.restartInput(contactNameEditText)
            // Every text change, including clearing the field, starts a new search with the
            // current text as the filter.
            search(s.toString())
        }

        override fun afterTextChanged(editable: Editable) {

        }
    }

    private fun search(filter: String) {
        // Starts the view model lookup and shows the spinner; reloadData hides the spinner again.
        this@SearchInviteesActivity.viewModel.searchVenues(filter)
        setRefresh(true)
    }

    fun reloadData() {
        // Posted to the UI thread so it can be called from any thread. It stops the spinner and
        // redraws the list from the adapter's data.
        runOnUiThread {
            setRefresh(false)
            suggestionListView.invalidateViews()
            suggestionListView.refreshDrawableState()
            suggestionListAdapter.notifyDataSetChanged()
        }
    }

    private fun askForReadContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, no request is made and the search
            // runs without the contacts permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_CONTACTS)) {
                search("")
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        PRILATIA_PERMISSIONS_REQUEST_READ_CONTACTS)
            }
        } else {
            search("")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The search runs whatever the grant result is, so the list loads even if permission
            // was denied.
            PRILATIA_PERMISSIONS_REQUEST_READ_CONTACTS -> search("")
        }
    }

    private fun addContactItem(contactItem: ContactItem) {
        // Duplicate picks are ignored; this depends on ContactItem's equality.
        if (!this.selectedContactItems.contains(contactItem)) {
            this.drawContact(contactItem)
            this.selectedContactItems.add(contactItem)
            // Clearing the text fires the watcher, which switches to Done and searches with an
            // empty filter. The next line resets editTextLastValue because beforeTextChanged has
            // just stored the old text.
            this.contactNameEditText.setText("")
            this.editTextLastValue = ""
            this.suggestionListAdapter.addSelectedSuggestion(contactItem)
            this.suggestionListView.invalidateViews()
            this.suggestionListView.refreshDrawableState()
            // Empties the suggestion list right after a pick.
            this.suggestionListAdapter.showContactList(ArrayList())
        }
    }

    private fun drawContact(contactItem: ContactItem): ContactView {
        val view = contactViewFactory.createView(contactItem)
        view.tag = contactItem

        // Inserting at the current selection count places the chip after all existing chips, ahead
        // of any other flexbox children.
        flexbox.addView(view, selectedContactItems.size)

        view.post { resizeContactNameEditText(view) }
        return view
    }

    override fun showError(code: Int, message: String, detail: String) {
        // Errors arriving while the activity is not resumed are dropped rather than shown as a
        // toast.
        if (!isActivityResumed) return
        val toast = Toast.makeText(this, "$message. $detail", Toast.LENGTH_LONG)
        toast.show()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun resizeContactNameEditText(contactView: ContactView?) {

    }

}
