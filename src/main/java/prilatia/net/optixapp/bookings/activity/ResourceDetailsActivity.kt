/*
 * Shows the details of one bookable resource. The launching intent carries an id, a name and image
 * URLs, so the title and image pager are filled at once. A view model, built from that same intent
 * and the injected repositories, loads the full resource and reports back through
 * showResourceDetail, favoriteSuccess, favoriteFailed or showError. The favourites switch is
 * shared between its listener and those callbacks: it is disabled while a request is pending and
 * re-enabled by either result callback. Injection must run before the view model is created, and
 * the view model is detached in onDestroy.
 */
package prilatia.net.optixapp.bookings.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.dataModels.Resource
import prilatia.net.optixapp.dataModels.UnitType
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.feed.ui.FullscreenImageActivity
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.AreaUnitLocale
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.utilities.loadSVG
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class ResourceDetailsActivity : GenericActivity(), ResourceDetailsLifecycle.View {

    companion object {
        const val EXTRA_RESOURCE_DETAIL_RESOURCE_ID = "resource_id"
        const val EXTRA_RESOURCE_DETAIL_RESOURCE_NAME = "resource_name"
        const val EXTRA_RESOURCE_DETAIL_RESOURCE_IMAGE_URLS = "resource_image_urls"
        const val RESOURCE_DETAIL_RESULT_CODE = 1002

        @JvmStatic
        fun getStartingIntent(context: Context, resourceId: Int, resourceName: String, resourceImageUrls: ArrayList<String>): Intent {
            return Intent(context, ResourceDetailsActivity::class.java).apply {
                this.putExtra(EXTRA_RESOURCE_DETAIL_RESOURCE_ID, resourceId)
                this.putExtra(EXTRA_RESOURCE_DETAIL_RESOURCE_NAME, resourceName)
                this.putExtra(EXTRA_RESOURCE_DETAIL_RESOURCE_IMAGE_URLS, resourceImageUrls)
            }
        }
    }

    /**
     * The injected fields are filled by appComponent.inject in onCreate and must not be read
     * before that call.
     */
    @Inject
    lateinit var app: PrilatiaApplication
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var bookingsRepository: BookingsRepository

    private lateinit var viewModel: ResourceDetailsLifecycle.ViewModel

    /**
     * Large in-page title. The scroll listener checks whether it is visible to decide what the
     * toolbar title shows.
     */
    var titleTextView : TextView? = null
    /**
     * Set only when the favourites row is shown; otherwise it stays null and the favourite
     * callbacks do nothing through safe calls.
     */
    private var switchCompat : SwitchCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the flag is already set if the base class reads it
        // during its own onCreate.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_details)
        val appComponent = PrilatiaApplication.appComponent(this)
        // Must run before the view model is built below, because the repositories passed to it are
        // lateinit.
        appComponent.inject(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_dark)

        titleTextView = findViewById<View>(R.id.resource_details_resource_title) as TextView

        val scrollView = findViewById<NestedScrollView>(R.id.scrollView)
        // Once the content scrolls, the app bar gets an 8dp elevation; at scrollY 0 it goes flat
        // again. The toolbar title copies the resource title only while the large title is off
        // screen, so the title never shows twice.
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            val appBarLayout = findViewById<AppBarLayout>(R.id.appBar)
            if (scrollY > 0) {
                appBarLayout.elevation = AppUtil.dpToPixelFloat(8f)
                appBarLayout.translationZ = AppUtil.dpToPixelFloat(8f)
            } else {
                appBarLayout.elevation = 0f
                appBarLayout.translationZ = 0f
            }
            if (AppUtil.isVisible(this, titleTextView)) {
                toolbar.title = ""
            } else {
                toolbar.title = titleTextView?.text ?: ""
            }
        }

        // The detail section stays INVISIBLE, keeping its space in the layout, and the loading
        // screen stays up until showResourceDetail reveals the section.
        findViewById<LinearLayout>(R.id.resourceDetailLayout).visibility = View.INVISIBLE
        showLoadingScreen()
        val resourceName = intent.getStringExtra(EXTRA_RESOURCE_DETAIL_RESOURCE_NAME) ?: ""
        // Missing extras fall back to an empty name and an empty list. An empty list gives a pager
        // with zero pages and hides the dots.
        val imageUrls = intent.getStringArrayListExtra(EXTRA_RESOURCE_DETAIL_RESOURCE_IMAGE_URLS) ?: ArrayList()
        showResourceBasicDetail(resourceName, imageUrls)
        viewModel = ResourceDetailsViewModel(intent, venueRepository, userRepository, bookingsRepository)
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    /**
     * Called twice: once from the intent extras and again with the loaded resource, and each call
     * installs a new adapter. Dots and gradient appear only for more than one image; with one
     * image the dots are GONE and the gradient is INVISIBLE. Passing true to setupWithViewPager
     * keeps the dots in step with adapter changes.
     */
    fun showResourceBasicDetail(resourceName: String, resourceImages: ArrayList<String>) {
        val imageViewPager = findViewById<ViewPager>(R.id.resourceImageViewPager)
        val tabDots = findViewById<TabLayout>(R.id.tabDots)
        tabDots.visibility = if(resourceImages.size > 1) View.VISIBLE else View.GONE
        val imageAdapter =
            ImageAdapter(this, resourceImages)
        imageViewPager.adapter = imageAdapter
        findViewById<View>(R.id.gradientView).visibility = if (resourceImages.size > 1) View.VISIBLE else View.INVISIBLE
        tabDots.setupWithViewPager(imageViewPager, true)
        titleTextView?.text = resourceName
    }

    override fun showResourceDetail(resource: Resource) {
        hideLoadingScreen(false)
        findViewById<LinearLayout>(R.id.resourceDetailLayout).visibility = View.VISIBLE

        showResourceBasicDetail(resource.title, resource.images)

        val descriptionCell = findViewById<ViewGroup>(R.id.resource_details_description)
        val directionCell = findViewById<ViewGroup>(R.id.resource_details_direction)
        val costCell = findViewById<ViewGroup>(R.id.resource_details_cost)
        val customCostCell = findViewById<ViewGroup>(R.id.resource_details_custom_cost)
        val capacityCell = findViewById<ViewGroup>(R.id.resource_details_capacity)
        val sizeCell = findViewById<ViewGroup>(R.id.resource_details_size)
        val amenitiesCell = findViewById<ViewGroup>(R.id.resource_details_amenities)
        val locationCell = findViewById<ViewGroup>(R.id.resource_details_location)
        val favouritesCell = findViewById<ViewGroup>(R.id.resource_details_favourites)
        val cancellationCell = findViewById<ViewGroup>(R.id.resource_details_cancellation_policy)

        // Every detail cell reuses one layout with titleTextView and subtitleTextView, so headings
        // are set here and values are set below.
        descriptionCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_description)
        directionCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_direction)
        capacityCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_Capacity)
        sizeCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_Size)
        amenitiesCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_Amenities)
        locationCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_Location)
        favouritesCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_Favourites)
        cancellationCell.findTextView(R.id.titleTextView).setText(R.string.ResourceDetailsActivity_cancellation_policy)

        // A null or blank value hides the whole surrounding _layout row, not only the cell.
        if(resource.resDescription.isNullOrBlank()) {
            findViewById<ViewGroup>(R.id.resource_details_description_layout).visibility = View.GONE
        } else {
            descriptionCell.findTextView(R.id.subtitleTextView).text = resource.resDescription
        }
        if(resource.resDirection.isNullOrBlank()) {
            findViewById<ViewGroup>(R.id.resource_details_direction_layout).visibility = View.GONE
        } else {
            directionCell.findTextView(R.id.subtitleTextView).text = resource.resDirection
        }
        // Only exactly 1 uses the singular string. Any other value, including 0, becomes the
        // number plus the plural word, e.g. 4 gives "4 " followed by the people string.
        if (resource.capacity == 1) {
            capacityCell.findTextView(R.id.subtitleTextView).text = getString(R.string.RESOURCE_DETAILS_CAPACITY_1_PERSON)
        } else {
            capacityCell.findTextView(R.id.subtitleTextView).text =
                "${resource.capacity} ${getString(R.string.RESOURCE_DETAILS_CAPACITY_PEOPLE)}"
        }
        // A size of zero or less hides the row. For the imperial locale, the value goes through
        // sqMeterToSqFt and is rounded to a whole number. Otherwise "#.##" keeps at most two
        // decimals and drops trailing zeros, e.g. 12.5 gives "12.5 sq m" and 20.0 gives "20 sq m".
        if(resource.resSize <= 0) {
            findViewById<ViewGroup>(R.id.resource_details_size_layout).visibility = View.GONE
        } else {
            if (AreaUnitLocale.getDefault().distanceUnitLocale == AreaUnitLocale.LOCALE_IMPERIAL) {
                sizeCell.findTextView(R.id.subtitleTextView).text = "%.0f sq ft".format(AreaUnitLocale.getDefault().sqMeterToSqFt(resource.resSize))
            } else {
                val df = DecimalFormat("#.##")
                sizeCell.findTextView(R.id.subtitleTextView).text = "%s sq m".format(df.format(resource.resSize))
            }
        }
        // Cleared here; addAmenitiesIcons fills it later only when there are no amenities.
        amenitiesCell.findTextView(R.id.subtitleTextView).text = ""


        // editableBeforeStart is in seconds, and 0 hides the policy row. toHours drops partial
        // hours. For example, 93600 s is 26 h, which is 1 day and 2 hours and uses the days_hours
        // string. 172800 s is 2 days and 0 hours and uses the days string alone. 5400 s is 1 h, so
        // days is 0 and "1 hour" goes into the days string.
        if(resource.editableBeforeStart == 0) {
            findViewById<ViewGroup>(R.id.resource_details_cancellation_policy_layout).visibility = View.GONE
        } else {
            val totalHours = TimeUnit.SECONDS.toHours(resource.editableBeforeStart.toLong())
            val days = totalHours / 24
            val hours = totalHours % 24
            // The "s" suffix is added for every count except 1, so 0 gives "0 days".
            var daysStr = "$days day"
            if(days != 1L) {
                daysStr += "s"
            }
            var hoursStr = "$hours hour"
            if(hours != 1L) {
                hoursStr += "s"
            }
            if(days > 0) {
                cancellationCell.findTextView(R.id.subtitleTextView).text = getString(R.string.ResourceDetailsActivity_cancellation_policy_days, daysStr)
                // When both parts are non-zero, the days-only text set just above is overwritten
                // with the combined one.
                if (hours > 0) {
                    cancellationCell.findTextView(R.id.subtitleTextView).text = getString(R.string.ResourceDetailsActivity_cancellation_policy_days_hours, daysStr, hoursStr)
                }
            } else {
                cancellationCell.findTextView(R.id.subtitleTextView).text = getString(R.string.ResourceDetailsActivity_cancellation_policy_days, hoursStr)
            }
        }

        // The name is set only when the lookup finds the location; the cell may still be hidden
        // below when the venue has at most one location.
        val venueLocation = VenueLocation.getVenueLocation(resource.locationId)
        if (venueLocation != null) {
            locationCell.findTextView(R.id.subtitleTextView).text = venueLocation.name
        }

        if (resource.fromNonSpecificBookingResourceType) {
            findViewById<ViewGroup>(R.id.resource_details_favourites_layout).visibility = View.GONE
        } else {
            switchCompat = favouritesCell.findViewById(R.id.switchButton)

            // The initial state is applied before the listener is attached, so showing the saved
            // favourite does not send a request.
            switchCompat?.isChecked = resource.isFavorite
            switchCompat?.setOnCheckedChangeListener { _, isChecked ->
                // A change made while the switch is disabled is a programmatic revert, not a user toggle.
                if (switchCompat?.isEnabled == false) return@setOnCheckedChangeListener
                // Stays disabled until favoriteSuccess or favoriteFailed re-enables it, which
                // blocks a second toggle while a request is pending.
                switchCompat?.isEnabled = false
                val params = HashMap<String,String>()
                params["enabled"] = isChecked.toString()
                // Records the new state as the string "true" or "false" under "enabled".
                AmplitudeAnalytics.trackEvent(app, "Room Details Info Favourites", params)
                viewModel.favoriteResource(isChecked)
            }
        }

        // The id looked up is the cell's own id, and a view's findViewById matches itself first,
        // so this returns amenitiesCell itself.
        val amenitiesContent = amenitiesCell.findViewById<ViewGroup>(R.id.resource_details_amenities)
        // icons are laid out after measuring, so the available width is known
        amenitiesCell.post { addAmenitiesIcons(amenitiesContent, resource.amenities) }

        // Both cost rows start hidden, and a row is revealed only by a price above 0; a null price
        // or max counts as 0. When several prices share a unit type, each overwrites the row's
        // text, so the last positive one is shown. Unit types other than CURRENCY and CUSTOM are
        // ignored.
        val costLayout = findViewById<ViewGroup>(R.id.resource_details_cost_layout)
        val customCostLayout = findViewById<ViewGroup>(R.id.resource_details_custom_cost_layout)
        costLayout.visibility = View.GONE
        customCostLayout.visibility = View.GONE
        for (price in resource.prices) {
            val p = price.price ?: 0.0
            val pm = price.priceMax ?: 0.0
            when (price.unit.type) {
                UnitType.CURRENCY -> {
                    if (p > 0) {
                        costLayout.visibility = View.VISIBLE
                        // Falls back to "$" when there is no venue or no currency symbol.
                        val currency = APIVenueService.venue?.currencySymbol ?: "$"
                        val costText = AppUtil.formatCurrency(currency, p.toFloat()) + "/hr"
                        // A positive max is added through the daily-max format string; otherwise
                        // only the hourly text is shown. The title becomes the cost heading with
                        // the unit name in parentheses.
                        if (pm > 0) {
                            costCell.findTextView(R.id.subtitleTextView).text =
                                getString(R.string.resource_detail_cost_w_daily_max)
                                    .format(costText, AppUtil.formatCurrency(currency, pm.toFloat()))

                        } else {
                            costCell.findTextView(R.id.subtitleTextView).text = costText
                        }
                        costCell.findTextView(R.id.titleTextView).text =
                            getString(R.string.ResourceDetailsActivity_Cost) + " (${price.unit.name})"
                    }
                }
                UnitType.CUSTOM -> {
                    if (p > 0) {
                        customCostLayout.visibility = View.VISIBLE
                        // Custom units show a bare number with no currency symbol, passed through
                        // removeAllTrailingZeros.
                        val costText = AppUtil.removeAllTrailingZeros(p.toString()) + "/hr"
                        if (pm > 0) {
                            customCostCell.findTextView(R.id.subtitleTextView).text =
                                getString(R.string.resource_detail_cost_w_daily_max)
                                    .format(costText, AppUtil.removeAllTrailingZeros(pm.toString()))
                        } else {
                            customCostCell.findTextView(R.id.subtitleTextView).text = costText
                        }
                        customCostCell.findTextView(R.id.titleTextView).text =
                            getString(R.string.ResourceDetailsActivity_Cost) + " (${price.unit.name})"
                    }
                }
                else -> {

                }

            }
        }

        // no amenities found, so hide amenities category
        if(resource.amenities.isEmpty()) {
            findViewById<ViewGroup>(R.id.resource_details_amenities_layout).visibility = View.GONE
        }
        if ((APIVenueService.venueLocations?.size ?: 0) <= 1) { //only hide if there no other venue locations
            // Hides the cell itself rather than its _layout wrapper.
            locationCell.visibility = View.GONE
        }
    }

    /**
     * Runs from a posted call, so group.measuredWidth holds the laid-out width. Icons are placed
     * by hand through RelativeLayout margins in rows: each is 24dp and the next starts 44dp
     * further right. After an icon is placed, the row wraps if another icon would pass the width.
     * At density 1 and width 100: the first icon sits at 0, then 44+24=68 fits so the second sits
     * at 44, then 88+24=112 does not fit, so the third goes to (0,44). With width 0, every icon
     * gets its own row.
     */
    private fun addAmenitiesIcons(cell: ViewGroup, amenities: List<Amenity>) {
        val group = cell.findViewById<ViewGroup>(R.id.viewGroup)
        val amenitiesNotAvailableText = cell.findTextView(R.id.subtitleTextView)

        // setColorFilter tints the ImageView's drawable, which is where loadSVG puts its image;
        // the bundled icons are set as the background.
        val colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.black_secondary), PorterDuff.Mode.SRC_IN)

        if(amenities.isEmpty()) {
            amenitiesNotAvailableText.visibility = View.VISIBLE
            group.visibility = View.GONE
            amenitiesNotAvailableText.setText(R.string.activityResourceDetails_amenities_not_available)
        } else {
            amenitiesNotAvailableText.visibility = View.GONE
            group.visibility = View.VISIBLE

            val width = group.measuredWidth
            val size = AppUtil.dpToPixel(24F)
            val padding = AppUtil.dpToPixel(20F)
            var currentWidth = 0
            var currentHeight = 0
            amenities.forEach {
                val amenityImageView = ImageView(this)
                val backgroundIconResource = retrieveAmenityIconId(it.amenityId)
                amenityImageView.setColorFilter(colorFilter)
                // A return of 0 means there is no bundled icon. The amenity's image URL is then
                // loaded only when it is non-empty, not the literal "null", and http or https.
                if(backgroundIconResource != 0) {
                    amenityImageView.setBackgroundResource(backgroundIconResource)
                }
                else {
                    it.image?.let{ iconImageUrl ->
                        if (iconImageUrl.isNotEmpty() && iconImageUrl != "null") {
                            if (iconImageUrl.startsWith("http://") || iconImageUrl.startsWith("https://")) {
                                loadSVG(amenityImageView, iconImageUrl)
                            }
                        }
                    }
                }
                val params = RelativeLayout.LayoutParams(size, size)
                params.setMargins(currentWidth, currentHeight, 0, 0)
                group.addView(amenityImageView, params)

                currentWidth += size + padding
                if((currentWidth + size) > width) {
                    currentWidth = 0
                    currentHeight += size + padding
                }
            }

        }
    }

    /**
     * The home indicator, shown as a close icon, finishes the screen, which delivers any result
     * set by favoriteSuccess.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Re-enables the switch and sets RESULT_OK with the resource id under "fav_wsid", for the
     * caller to read when this screen finishes. A later success replaces the earlier result.
     */
    override fun favoriteSuccess(resourceId: Int) {
        switchCompat?.isEnabled = true
        val intent = Intent()
        intent.putExtra("fav_wsid", resourceId)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Flips the switch back while it is still disabled, so the listener returns early and sends no
     * request. Re-enabling it before the flip would start a new request for the reverted state.
     */
    override fun favoriteFailed() {
        val current = switchCompat?.isChecked ?: false
        switchCompat?.isChecked = !current
        switchCompat?.isEnabled = true
        Toast.makeText(this,"Cannot change favorites at this time. Please try again later.",Toast.LENGTH_SHORT).show()
    }

    /**
     * Hides the loading screen, then passes the error to the dialog helper with a single OK button
     * whose action is empty. Throwables other than ApiRequestException get code 999 with empty
     * message, detail and extra info, so fallbackMessage is the only text that goes with them.
     */
    override fun showError(
        t: Throwable,
        fallbackMessage: String?
    ) {
        hideLoadingScreen(false)
        val okButton = ApiErrorDialogButton(getString(R.string.apiError_OK)) {}

        val resultCode: Int
        val details: String
        val errorMessage : String
        val extraInfo : HashMap<String,String>
        if(t is ApiRequestException) {
            resultCode = t.code
            errorMessage = t.errorMessage
            details = t.detail
            extraInfo = t.extraInfo
        }
        else {
            resultCode = 999
            errorMessage = ""
            details = ""
            extraInfo = HashMap()
        }
        ApiErrorDialogUtil(
            this,
            resultCode,
            errorMessage,
            details,
            fallbackMessage,
            okButton,
            null,
            null,
            extraInfo
        )
    }

    /**
     * Has one page per URL. isViewFromObject compares by identity because instantiateItem returns
     * the inflated layout as its key, and destroyItem removes that same layout.
     */
    class ImageAdapter(
        val context: Context,
        val images: List<String>
    ): PagerAdapter() {


        override fun getCount(): Int {
            return images.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return obj == view
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater: LayoutInflater = context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout: ConstraintLayout = inflater.inflate(R.layout.include_image, container, false) as ConstraintLayout
            val imageView = layout.findViewById<ImageView>(R.id.imageView)
            val image = images[position]
            // Only non-empty, non-"null", http or https URLs are loaded and made tappable; any
            // other entry leaves a blank page. A tap opens the full-screen gallery at this
            // position over a copy of the whole list.
            if (image.isNullOrEmpty() == false && image != "null") {
                if (image.startsWith("http://") || image.startsWith("https://")) {
                    loadCenterCrop(imageView, image)
                    imageView.setOnClickListener {
                        FullscreenImageActivity.start(context, ArrayList(images), position, false)
                    }
                }
            }
            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as ConstraintLayout)
        }
    }

    /**
     * Maps five amenity ids to bundled drawables and returns 0 for any other id, which makes the
     * caller fall back to the amenity's own image URL.
     */
    private fun retrieveAmenityIconId(amenityId: Int): Int {
        when(amenityId) {
            13 -> return R.drawable.ic_details_whiteboard
            14 -> return R.drawable.ic_details_projector
            15 -> return R.drawable.ic_details_tv
            16 -> return R.drawable.ic_details_video
            17 -> return R.drawable.ic_details_printer
            else -> return 0
        }
    }

}
