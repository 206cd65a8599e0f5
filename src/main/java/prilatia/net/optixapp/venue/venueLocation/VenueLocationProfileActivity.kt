/*
 * Shows a venue location's profile screen: the activity builds a view model from the launching
 * intent, asks it for the location, and fills the screen through the two View callbacks.
 * buildInitialLayout needs only venue data and fills the name, description, photo pager, map card,
 * amenities and weekly hours. buildHostDetailLayout gets an optional host detail and decides which
 * contact buttons and which host card to show. The embedded MapView shares the activity's
 * lifecycle, so every lifecycle override forwards its event to the map after calling the
 * superclass.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.dataModels.AmenityResponse
import prilatia.net.optixapp.dataModels.OperationHour
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.feed.ui.FullscreenImageActivity
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.OptixViewUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.isNotNull
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.venue.VenueRepository

class VenueLocationProfileActivity : GenericActivity(), VenueLocationProfileLifecycle.View {

    // region injected attributes
    @Inject
    lateinit var app: PrilatiaApplication
    @Inject
    lateinit var authManager: AuthManager
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository
    // endregion

    // region attributes
    private lateinit var mapView: MapView

    private lateinit var viewModel: VenueLocationProfileLifecycle.ViewModel
    // endregion

    // region Superclass methods
    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so any read of this superclass flag during that call
        // already sees true.
        requireVenueInfo = true
        // Mapbox has to be initialised with the access token before the layout holding the MapView
        // is inflated by setContentView below.
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key))
        super.onCreate(savedInstanceState)
        // Injection must run before the view model is built, because the constructor reads the
        // lateinit fields app, venueRepository and userRepository, and reading an unassigned
        // lateinit field throws.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = VenueLocationProfileViewModel(app, intent, venueRepository, userRepository)
        viewModel.onViewAttached(this)
        setContentView(R.layout.activity_venue_location_profile)
        setupDefaultToolbar("")

        mapView = findViewById(R.id.mapView)
        // The MapView receives the same saved bundle so it can restore its own state, and it must
        // get onCreate before the later lifecycle calls forwarded below.
        mapView.onCreate(savedInstanceState)

        // The load starts only after mapView is assigned, because the callbacks reach
        // setLocationMap, which uses mapView.
        viewModel.getVenueLocation()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is detached before the map's own teardown.
        viewModel.onViewDetached()
        mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Called after the superclass so the map adds its state to the same bundle the activity
        // saves.
        mapView.onSaveInstanceState(outState)
    }
    // endregion

    // region VenueLocationProfileLifecycle.View methods
    override fun buildInitialLayout(venueLocation: VenueLocation) {
        // Set name
        val nameTextView = findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = venueLocation.name

        // Set description
        val aboutTextView = findViewById<TextView>(R.id.aboutTextView)
        // Null or empty descriptions hide both the text and its label; the text is still assigned
        // afterwards, which has no visible effect on a hidden view.
        if (venueLocation.description.isNullOrEmpty()) {
            aboutTextView.visibility = View.GONE
            findViewById<View>(R.id.aboutLabel).visibility = View.GONE
        }
        aboutTextView.text = venueLocation.description

        // Set Location photo
        setImages(venueLocation.gallery)

        // Set location map card info
        setLocationMap(venueLocation)

        // Set location amenities
        setAmenities(venueLocation.amenities)

        // Set location opening hours
        venueLocation.operationHours.forEach {
            setOpenHours(it.value)
        }
    }

    override fun buildHostDetailLayout(venueLocation: VenueLocation, hostDetail: UserDetail?) {
        // Set ClickListener on icons
        setIconActions(venueLocation, hostDetail)

        // Set location host card info
        setVenueHost(venueLocation, hostDetail)
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    /**
     * The code is not shown; the toast joins message and detail with one space.
     */
    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }
    // endregion

    // region private methods
    private fun setIconActions(venueLocation: VenueLocation, hostDetail: UserDetail?) {
        val webLinkButton = findViewById<ImageView>(R.id.webLinkBtn)
        val messageButton = findViewById<ImageView>(R.id.messageBtn)
        val voiceCallButton = findViewById<ImageView>(R.id.callBtn)
        val emailButton = findViewById<ImageView>(R.id.emailBtn)

        // The website must be non-null and pass isHttpUrl; a value failing either check hides the
        // button.
        if (venueLocation.website != null && isHttpUrl(venueLocation.website!!)) {
            webLinkButton.setOnClickListener {
                AmplitudeAnalytics.trackEvent(this, "Venue Location Profile Screen - Website Pressed")
                OptixNavUtils.openChromeTab(this, venueLocation.website)
            }
            webLinkButton.visibility = View.VISIBLE
        } else {
            webLinkButton.visibility = View.GONE
        }

        // Needs both the contact-admin feature and a host user id above zero; a null hostDetail
        // falls back to 0, so the button is hidden in that case.
        if(hasFeature("feature.enable_contact_admin") && (hostDetail?.userId ?: 0) > 0) {
            messageButton.setOnClickListener {
                AmplitudeAnalytics.trackEvent(this, "Venue Location Profile Screen - Message Pressed")
                OptixNavUtils.Connect.openChat(this, hostDetail?.userId ?: 0, hostDetail?.fullName, hostDetail?.roundImage, true)
            }
            messageButton.visibility = View.VISIBLE
        } else {
            messageButton.visibility = View.GONE
        }

        // This check only rejects null, so any non-null phone number shows the call button.
        if (venueLocation.phoneNumber.isNotNull()) {
            voiceCallButton.setOnClickListener {
                AmplitudeAnalytics.trackEvent(this, "Venue Location Profile Screen - Phone Pressed")
                OptixNavUtils.openPhoneIntent(this, venueLocation.phoneNumber)
            }
            voiceCallButton.visibility = View.VISIBLE
        } else {
            voiceCallButton.visibility = View.GONE
        }

        // The email must be non-blank and match Android's Patterns.EMAIL_ADDRESS; for example
        // "info@venue" fails the pattern and hides the button.
        if (venueLocation.email.isBlank() ||
            !Patterns.EMAIL_ADDRESS.matcher(venueLocation.email).matches()) {
            emailButton.visibility = View.GONE
        } else {
            emailButton.setOnClickListener {
                AmplitudeAnalytics.trackEvent(this, "Venue Location Profile Screen - Email Pressed")
                val user = authManager.authUser()
                // A signed-in user with a positive userId and a negative memberId, e.g. userId 12
                // and memberId -1, gets a prefilled subject "Request Access - name(email)"; any
                // other user, or no user, gets no subject.
                if (user != null && user.userId > 0 && user.memberId < 0) {
                    OptixNavUtils.openEmailIntent(this, venueLocation.email, "Request Access - ${user.fullName}(${user.email})")
                } else {
                    OptixNavUtils.openEmailIntent(this, venueLocation.email, null)
                }
            }
            emailButton.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the photo pager and its dot indicator; an empty gallery hides the whole hero container
     * and leaves the pager without an adapter.
     */
    private fun setImages(gallery: List<Gallery>) {
        val imagesViewPager = findViewById<ViewPager>(R.id.locationImages)
        val tabLayout = findViewById<TabLayout>(R.id.tabDots)
        val heroImageContainer = findViewById<View>(R.id.heroImageContainer) //Container of photos
        val nameTextView = findViewById<TextView>(R.id.nameTextView)

        if (gallery.isEmpty()) {
            heroImageContainer.visibility = View.GONE
            return
        }

        // With exactly one image the dot indicator is hidden, but the pager still gets its single
        // page.
        if (gallery.size == 1) {
            tabLayout.visibility = View.GONE
        }

        imagesViewPager.adapter = ImageAdapter(this, gallery)
        // The true flag tells TabLayout to rebuild its tabs whenever the adapter's data changes,
        // so one dot stays per image.
        tabLayout.setupWithViewPager(imagesViewPager, true)
    }


    private fun setLocationMap(venueLocation: VenueLocation) {
        val mapInstruction = findViewById<TextView>(R.id.mapInstructionsTextView)
        val mapFrame = findViewById<CardView>(R.id.mapCardView)
        val mapAddress = findViewById<TextView>(R.id.mapAddressTextView)

        // Blank or null directions hide the instruction line; otherwise the text is shown.
        if (venueLocation.directions.isNullOrBlank()) mapInstruction.visibility = View.GONE else mapInstruction.text = venueLocation.directions

        // The camera target is built now but applied only inside the async style callback below.
        val position = CameraPosition.Builder()
            .target(LatLng(venueLocation.latitude, venueLocation.longitude))
            .build()

        // getMapAsync and setStyle both run later; gestures are disabled once the style loads, so
        // the map acts as a fixed preview and taps go to the card listener instead.
        mapView.getMapAsync { mapboxMap ->
            mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11") {
                mapboxMap.uiSettings.setAllGesturesEnabled(false) //disable all gestures

                // Move the camera to the venue location
                mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
            }
        }

        // Set address
        mapAddress.text = venueLocation.fullAddress

        // Set click listener
        mapFrame.setOnClickListener {
            AmplitudeAnalytics.trackEvent(this, "Venue Location Profile Screen - Map Pressed")
            // Only when coordinatesOverridden equals 1 are the stored coordinates sent, as Floats;
            // any other value sends the address text instead.
            if(venueLocation.coordinatesOverridden == 1) {
                OptixNavUtils.openGoogleMapDirection(this, venueLocation.latitude.toFloat(), venueLocation.longitude.toFloat(), venueLocation.name)
            } else {
                OptixNavUtils.openGoogleMapDirection(this, venueLocation.fullAddress, venueLocation.name)
            }
        }
    }

    /**
     * Only the free amenities are shown; a null or empty list hides the label and the scroll view.
     */
    private fun setAmenities(amenityResponse: AmenityResponse) {
        val freeAmenity = amenityResponse.free
        if (freeAmenity.isNullOrEmpty()) {
            findViewById<View>(R.id.amenityLabel).visibility = View.GONE
            findViewById<View>(R.id.amenityScrollView).visibility = View.GONE
        }
        val amenityList = findViewById<LinearLayout>(R.id.amenityList)
        // Earlier rows are cleared first so a repeated call does not add duplicates.
        amenityList.removeAllViews()

        if (freeAmenity != null) {
            for (amen in freeAmenity) {
                setAmenity(amenityList, amen)
            }
        }
    }

    private fun setAmenity(layout: LinearLayout, amen: Amenity) {
        // Entries with amenityId 0 are skipped and add no row.
        if (amen.amenityId == 0) return

        // amenityIcon is used as a drawable resource id; the icon is tinted to the same
        // black_secondary colour as the text.
        val drawable = ContextCompat.getDrawable(this, amen.amenityIcon)
        OptixViewUtils.tintDrawable(drawable, ContextCompat.getColor(this, R.color.black_secondary))
        val textView = TextView(this)
        textView.setTextColor(ContextCompat.getColor(this, R.color.black_secondary))
        // Each cell is 90dp wide with 10dp side padding and sits as an icon above centred text
        // with a 6dp gap.
        textView.width = AppUtil.dpToPixel(90f)
        textView.setPadding(
            AppUtil.dpToPixel(10f),
            0,
            AppUtil.dpToPixel(10f),
            0
        )
        textView.text = amen.amenityName
        textView.gravity = Gravity.CENTER
        textView.compoundDrawablePadding = AppUtil.dpToPixel(6f)
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        layout.addView(textView)
    }


    private fun setOpenHours(operationHour: OperationHour) {
        // Weekday 1 through 7 maps Sunday through Saturday; any other value writes into the Sunday
        // row.
        val dayOfOperationWeek: View = when (operationHour.weekday) {
            1 -> findViewById(R.id.openHoursSun) // 1 = Sunday
            2 -> findViewById(R.id.openHoursMon) // 2 = Monday
            3 -> findViewById(R.id.openHoursTues) // 3 = Tuesday
            4 -> findViewById(R.id.openHoursWed) // 4 = Wednesday
            5 -> findViewById(R.id.openHoursThurs) // 5 = Thursday
            6 -> findViewById(R.id.openHoursFri) // 6 = Friday
            7 -> findViewById(R.id.openHoursSat) // 7 = Saturday
            else -> findViewById(R.id.openHoursSun) // Falls back to Sunday
        }
        val weekDay = dayOfOperationWeek.findViewById<TextView>(R.id.titleTextView)
        weekDay.text = AppUtil.dayOfWeekString(this, operationHour.weekday)

        val schedule = dayOfOperationWeek.findViewById<TextView>(R.id.subtitleTextView)
        schedule.text = operationHour.getOperationHourAsString(this)

        // When the weekday equals what AppUtil.getDayOfWeek returns here, both title and schedule
        // switch to medium-weight sans-serif.
        if (AppUtil.getDayOfWeek(this, -1) == operationHour.weekday) {
            val face = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            weekDay.typeface = face
            schedule.typeface = face

        }
    }

    /**
     * The host card and its help label are hidden unless the contact-admin feature is on and a
     * host detail exists.
     */
    private fun setVenueHost(venueLocation: VenueLocation, hostDetail: UserDetail?) {
        val helpText = findViewById<TextView>(R.id.helpLabel)
        val helpContactInformation = findViewById<ViewGroup>(R.id.helpContactInformation)
        val avatarImage = helpContactInformation.findViewById<ImageView>(R.id.avatarImageView)
        val managerName = helpContactInformation.findTextView(R.id.titleTextView)
        val managerWeb = helpContactInformation.findTextView(R.id.subtitleTextView)
        val voiceCall = helpContactInformation.findViewById<ImageView>(R.id.iconImageView2)
        val message = helpContactInformation.findViewById<ImageView>(R.id.iconImageView3)

        if (!hasFeature("feature.enable_contact_admin") || hostDetail == null) {
            helpContactInformation.visibility = View.GONE
            helpText.visibility = View.GONE
            return
        }

        // Avatar order: roundImage when it is an http URL, else image unless it is the default
        // photo, else a generated initials bitmap 40dp across.
        if (isHttpUrl(hostDetail.roundImage)) {
            avatarImage.loadCenterCrop(hostDetail.roundImage)
        } else {
            if (!User.isUsingDefaultPhoto(hostDetail.image)) {
                avatarImage.loadCenterCrop(hostDetail.image)
            } else {
                avatarImage.setImageBitmap(
                    InitialAvatarImage.getBitmapFromInitial(
                        this,
                        hostDetail.userId,
                        User.getInitial(hostDetail.name, hostDetail.surname, hostDetail.email),
                        AppUtil.dpToPixel(40f),
                        14
                    )
                )
            }
        }

        managerName.text = hostDetail.fullName
        managerWeb.text = getString(R.string.venue_location_profile_venue_admin)

        // An empty or null phone hides the call icon, but the listener is still attached below.
        if (venueLocation.phoneNumber.isNullOrEmpty()) {
            voiceCall.visibility = View.GONE
        }

        voiceCall.setBackgroundResource(R.drawable.ic_phone)
        voiceCall.setOnClickListener {
            AmplitudeAnalytics.trackEvent(this, "Venue Location Profile Screen - Phone Pressed")
            // openPhoneIntent's Boolean result is checked; false shows a toast instead of silently
            // doing nothing.
            if (!OptixNavUtils.openPhoneIntent(this, venueLocation.phoneNumber)) {
                Toast.makeText(this, "Incorrect phone number. Please contact the organization manager.", Toast.LENGTH_LONG).show()
            }
        }

        message.setBackgroundResource(R.drawable.ic_message)
        message.setOnClickListener {
            AmplitudeAnalytics.trackEvent(this, "Venue Location Profile Screen - Message Pressed")
            // Logged-in users open an in-app chat with the host; anyone else gets an email intent
            // addressed to the host's email.
            if (authManager.isLoggedIn()) {
                OptixNavUtils.Connect.openChat(this, hostDetail.userId, hostDetail.fullName, hostDetail.roundImage, true)
            } else {
                OptixNavUtils.openEmailIntent(this, hostDetail.email, null)
            }
        }
    }
    // endregion

    // region adapters
    class ImageAdapter(val context: Context, val images: List<Gallery>) : PagerAdapter() {
        /**
         * One pager page per gallery entry.
         */
        override fun getCount(): Int {
            return images.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the inflated layout itself as the page key, so the match is
            // simply that view.
            return obj == view
        }

        /**
         * Each page inflates a hero layout, loads the large image URL, and is added to the
         * container by hand, as PagerAdapter requires.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.include_hero_image, container, false) as androidx.constraintlayout.widget.ConstraintLayout
            val imageView = layout.findViewById<ImageView>(R.id.roomImageView)

            imageView.loadCenterCrop(images[position].imageUrl?.large ?: "")

            imageView.setOnClickListener {
                // A tap opens the fullscreen viewer with the large URLs of all gallery entries and
                // starts at this page's position.
                FullscreenImageActivity.start(context, images.map { gallery -> gallery.imageUrl?.large ?: "" }, position, false)
            }
            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The cast holds because instantiateItem always returns the inflated ConstraintLayout.
            container.removeView(obj as androidx.constraintlayout.widget.ConstraintLayout)
        }
    }
    // endregion
}
