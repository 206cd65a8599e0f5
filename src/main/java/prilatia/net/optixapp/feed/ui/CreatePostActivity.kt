/*
 * Screen for writing a feed post. A CreatePostPresenter holds the draft: the text, a base64 photo
 * and the chosen location ids. Button taps and the results of the location picker and the gallery
 * write into the presenter, and the post button asks it to submit. The presenter's callbacks
 * arrive through the View methods, and onPostCreated ends the screen with RESULT_OK.
 */
package prilatia.net.optixapp.feed.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.feed.FeedRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.loadUrlCenterCrop
import prilatia.net.optixapp.venue.VenueRepository

/** Writes a post to the feed: its text, a photo from the gallery, and the locations it goes to. */
class CreatePostActivity : GenericActivity(), CreatePostLifecycle.View {

    @Inject lateinit var userRepo: UserRepository

    @Inject lateinit var venueRepository: VenueRepository

    @Inject lateinit var feedRepo: FeedRepository

    private lateinit var presenter: CreatePostPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the presenter is built below, because the lateinit fields passed to
        // it are unset until Dagger fills them and throw if read first.
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_create_post)
        setupDefaultToolbar(getString(R.string.feed_create_post_title))
        presenter = CreatePostPresenter(PrilatiaApplication.instance(this), userRepo, venueRepository, feedRepo)

        findViewById<View>(R.id.locationsTextView).setOnClickListener {
            // The picker is started with the presenter's current ids, so it receives any earlier
            // choice.
            startActivityForResult(LocationSelectionActivity.getStartingIntent(this, presenter.selectedLocationIds), REQUEST_LOCATIONS)
        }
        findViewById<View>(R.id.addPhotoButton).setOnClickListener {
            // This accepts any image type the device's content pickers offer; the chosen Uri comes
            // back in onActivityResult.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO)
        }
        findViewById<View>(R.id.postButton).setOnClickListener {
            // The text is copied only when the button is tapped; typing alone never updates the
            // presenter.
            presenter.message = findViewById<EditText>(R.id.messageEditText).text.toString()
            presenter.submit()
        }
    }

    // Attached while resumed, so that a picked selection is in place before the locations load.
    override fun onResume() {
        super.onResume()
        presenter.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.onViewDetached()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no Intent, leaves the earlier locations and
        // photo as they were.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == REQUEST_LOCATIONS) {
            // Nothing ticked is no choice: the post goes to the selected location again, as at the start.
            presenter.selectedLocationIds = data.getIntegerArrayListExtra(LocationSelectionActivity.SELECTED_LOCATION_IDS)
                ?.takeIf { it.isNotEmpty() }?.toIntArray()
        } else if (requestCode == REQUEST_PHOTO) {
            val uri = data.data ?: return
            // The photo goes to the server as base64 data.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            // NO_WRAP keeps the whole string on one line, with no newline every 76 characters.
            presenter.photo = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The same bytes give the preview. decodeByteArray returns null for data it can't
            // decode, which clears the image view while the base64 photo stays set.
            findViewById<ImageView>(R.id.photoImageView).setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        }
    }

    override fun postContentEmpty() {
        Toast.makeText(this, R.string.feed_post_empty, Toast.LENGTH_LONG).show()
    }

    override fun showLoading(show: Boolean, animate: Boolean) {
        if (show) showLoadingScreen(animate) else hideLoadingScreen(animate)
    }

    override fun onPostCreated() {
        // Tells the screen that started this one for a result that a post was made.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showError(error: Throwable) {
        // genericErrorMessage turns an HTTP error into the server's message, and anything else
        // into code 999 with the throwable's own message; the toast shows that detail.
        Toast.makeText(this, ApiRequestException.genericErrorMessage(error).detail, Toast.LENGTH_LONG).show()
    }

    override fun showProfilePicture(url: String?) {
        findViewById<ImageView>(R.id.avatarImageView).loadUrlCenterCrop(url)
    }

    override fun showVenueLocations(locations: CreatePostLifecycle.LocationSelection) {
        val text = findViewById<TextView>(R.id.locationsTextView)
        // With one location there is nothing to pick.
        text.visibility = if (locations.selection.isEmpty()) View.GONE else View.VISIBLE
        // joinToString puts ", " between the location names.
        text.text = if (locations.allSelected) getString(R.string.feed_all_locations)
        else locations.selection.joinToString { it.name }
    }

    companion object {
        /**
         * These request codes tell the two picker results apart in onActivityResult.
         */
        private const val REQUEST_LOCATIONS = 7302
        private const val REQUEST_PHOTO = 7303
    }
}
