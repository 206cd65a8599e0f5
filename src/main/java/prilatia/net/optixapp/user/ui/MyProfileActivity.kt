/*
 * Shows and edits the signed-in member's profile through a MyProfileViewModel built in onCreate
 * with the member id stored by APIAuthService. The view model calls back updateUserDetailListView
 * or updatedUserInfo with a ProfileInfo. That ProfileInfo fills the six text fields in a fixed
 * order, the avatar, the home location row and one row per custom property. Saves and picks are
 * passed back to the view model, and a picked picture arrives through onActivityResult. Each
 * refresh reloads the locations from VenueRepository, and onDestroy clears those subscriptions and
 * detaches the view model.
 */
package prilatia.net.optixapp.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.loadSquareAvatar
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The signed-in member's own profile: name, phone, company, title and city, edited and saved; the
 * picture, the home location and the custom properties, each saved as it is picked.
 */
class MyProfileActivity : GenericActivity(), MyProfileLifeCycle.View {

    companion object {
        /**
         * Matched in onActivityResult to tell the picture picker's result apart from others.
         */
        private const val PICTURE_REQUEST = 7401

        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, MyProfileActivity::class.java)
    }

    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    private lateinit var viewModel: MyProfileLifeCycle.ViewModel
    private lateinit var fields: List<EditText>
    private lateinit var pictureView: ImageView
    private lateinit var homeLocationView: TextView
    private lateinit var propertiesLayout: LinearLayout
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_my_profile)
        setupDefaultToolbar(getString(R.string.my_profile_title))
        // The position in this list is the contract: 0 first name, 1 last name, 2 city, 3 phone, 4
        // company, 5 title. Both the save click and updateUserDetailListView index by it.
        fields = listOf(R.id.firstNameEditText, R.id.lastNameEditText, R.id.cityEditText, R.id.phoneEditText,
            R.id.companyEditText, R.id.titleEditText).map { findViewById<EditText>(it) }
        // Built by hand instead of injected, with the member id kept by APIAuthService and the
        // injected repositories.
        viewModel = MyProfileViewModel(PrilatiaApplication.instance(this), APIAuthService.getMemberId(this), false,
            userRepository, venueRepository)
        viewModel.onViewAttached(this)
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            val values = fields.map { it.text.toString() }
            // The values follow the order in fields, which is also the order of updateUserInfo's
            // parameters.
            viewModel.updateUserInfo(values[0], values[1], values[2], values[3], values[4], values[5])
        }
        pictureView = findViewById(R.id.pictureImageView)
        findViewById<Button>(R.id.pictureButton).setOnClickListener {
            // The user can pick any image; the result returns to onActivityResult under
            // PICTURE_REQUEST.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICTURE_REQUEST)
        }
        homeLocationView = findViewById(R.id.homeLocationTextView)
        propertiesLayout = findViewById(R.id.propertiesLayout)
        // Called last, once every view field is set, because updateUserDetailListView reads them
        // all.
        viewModel.getProfileInfo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, cancelled picks and results without a Uri are ignored.
        if (requestCode != PICTURE_REQUEST || resultCode != RESULT_OK || uri == null) return
        // When decoding gives null, nothing is shown or sent.
        val bitmap = PhotoUtil.decodeSampledBitmapFromUri(this, uri, 1280, 1280) ?: return
        // Setting the drawable here makes the avatar check in updateUserDetailListView skip
        // reloading over the new picture.
        pictureView.setImageBitmap(bitmap)
        viewModel.setProfilePic(bitmap)
    }

    override fun onDestroy() {
        disposable.clear()
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun finishWithError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        // instant is passed through unchanged to the loading screen calls.
        if (refreshing) showLoadingScreen(instant) else hideLoadingScreen(instant)
    }

    override fun updateUserDetailListView(profileInfo: MyProfileViewModel.ProfileInfo) {
        val detail = profileInfo.userDetail
        listOf(detail.name, detail.surname, detail.city, detail.phone, detail.company, detail.title)
            .forEachIndexed { index, value -> fields[index].setText(value) }
        // Loaded once, so that a picture picked here stays shown over the reloads that follow.
        if (pictureView.drawable == null) {
            pictureView.loadSquareAvatar(detail.largeImage, pictureView.layoutParams.width, detail.userId, detail.name, detail.surname, detail.email)
        }
        // take(1) uses only the first list of locations, so the subscription ends after one
        // result. Each refresh or save adds another such request to disposable.
        disposable.add(venueRepository.getLocations(false).take(1).observeOnMain()
            .subscribe({ locations ->
                val home = locations.firstOrNull { it.locationId.toString() == detail.homeLocationId }
                // Location ids are compared as strings, so locationId 42 matches homeLocationId
                // "42". No match shows the not-set text.
                homeLocationView.text = getString(R.string.my_profile_home_location, home?.name ?: getString(R.string.my_profile_not_set))
                // The listener is replaced on each refresh, so the dialog lists the latest
                // locations.
                homeLocationView.setOnClickListener {
                    AlertDialog.Builder(this).setTitle(R.string.my_profile_home_location_pick)
                        .setItems(locations.map { it.name }.toTypedArray()) { _, which ->
                            viewModel.updateHomeLocation(null, detail, locations[which].locationId)
                        }.show()
                }
            }, { error ->
                Toast.makeText(this, error.localizedMessage ?: error.toString(), Toast.LENGTH_LONG).show()
            }))
        // Rows are cleared first so that a reload does not add the properties twice.
        propertiesLayout.removeAllViews()
        // Properties of all groups appear in group order, and a group whose properties are null
        // adds no rows.
        for (property in profileInfo.customPropertyGroups.flatMap { it.properties ?: arrayListOf() }) {
            val row = layoutInflater.inflate(android.R.layout.simple_list_item_2, propertiesLayout, false)
            row.findViewById<TextView>(android.R.id.text1).text = property.name
            // joinToString uses ", ", so values A and B show "A, B". No values gives "", which is
            // replaced by the not-set text.
            row.findViewById<TextView>(android.R.id.text2).text =
                property.values.joinToString { it.value }.ifEmpty { getString(R.string.my_profile_not_set) }
            row.setOnClickListener { editProperty(property) }
            propertiesLayout.addView(row)
        }
    }

    /** A choice or choices from the property's options, or text; saved on OK. */
    private fun editProperty(property: Property) {
        // Cancel closes without saving; each input type adds its own way to confirm.
        val dialog = AlertDialog.Builder(this).setTitle(property.name).setNegativeButton(android.R.string.cancel, null)
        // The option's value text, not an id, is what setCustomProperty receives.
        val options = property.options.map { it.value }.toTypedArray()
        when (property.inputType()) {
            // A tap on an item saves at once and closes the list, so there is no OK button.
            Property.Companion.PropertyInputType.SINGLE_SELECTION -> dialog.setItems(options) { _, which ->
                viewModel.setCustomProperty(null, property, options[which])
            }
            Property.Companion.PropertyInputType.MULTI_SELECTION -> {
                // Options already among the property's values start checked. For example, options
                // [A, B, C] with value B give [false, true, false].
                val checked = options.map { option -> property.values.any { it.value == option } }.toBooleanArray()
                // checked is updated in place on each toggle. On OK, the checked options are sent
                // in option order, and an empty list is sent when none are checked.
                dialog.setMultiChoiceItems(options, checked) { _, which, isChecked -> checked[which] = isChecked }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        viewModel.setCustomProperty(null, property, options.filterIndexed { i, _ -> checked[i] }.toCollection(ArrayList()))
                    }
            }
            else -> {
                // Any other input type gets free text, prefilled with the current values joined by
                // ", ".
                val input = EditText(this)
                input.setText(property.values.joinToString { it.value })
                dialog.setView(input).setPositiveButton(android.R.string.ok) { _, _ ->
                    viewModel.setCustomProperty(null, property, input.text.toString())
                }
            }
        }
        dialog.show()
    }

    override fun updatedUserInfo(profileInfo: MyProfileViewModel.ProfileInfo) {
        // Refreshes every view from the saved profile before confirming the save.
        updateUserDetailListView(profileInfo)
        Toast.makeText(this, R.string.my_profile_saved, Toast.LENGTH_SHORT).show()
    }

    override fun dismissDialog(dialog: DialogFragment?) {
        // A null dialog is ignored.
        dialog?.dismiss()
    }

    override fun showError(code: Int, message: String, detail: String) {
        // The message and detail are shown together, separated by a space.
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }
}
