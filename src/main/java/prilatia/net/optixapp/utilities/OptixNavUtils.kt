package prilatia.net.optixapp.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity
import prilatia.net.optixapp.activities.more.CustomExtensionsActivity
import prilatia.net.optixapp.activities.more.CustomTermsActivity
import prilatia.net.optixapp.activities.more.TermsUpdateActivity
import prilatia.net.optixapp.activities.more.UpgradeRequiredActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.bookings.activity.BookingDetailActivity
import prilatia.net.optixapp.bookings.activity.BookingInviteesActivity
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity
import prilatia.net.optixapp.connect.chat.ChatActivity
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.LoginOnboardingActivity
import prilatia.net.optixapp.login.LoginPasswordActivity
import prilatia.net.optixapp.login.RequestAccessActivity
import prilatia.net.optixapp.login.VenueListActivity
import prilatia.net.optixapp.onboarding.OnboardingActivatingAccountActivity
import prilatia.net.optixapp.onboarding.OnboardingLocationActivity
import prilatia.net.optixapp.onboarding.OnboardingNotificationActivity
import prilatia.net.optixapp.onboarding.OnboardingSectionsOverviewActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.teams.ui.TeamProfileActivity
import prilatia.net.optixapp.venue.venueLocation.VenueLocationProfileActivity
import prilatia.net.optixapp.plans.allowance.AllowanceWalletsActivity
import prilatia.net.optixapp.services.EmailDeepLinkService
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity
import androidx.appcompat.app.AlertDialog
import prilatia.net.optixapp.R
import prilatia.net.optixapp.venue.feedback.Issue
import prilatia.net.optixapp.venue.feedback.ReportFeedbackSummaryActivity

/** How the app's screens open each other. */
object OptixNavUtils {

    /**
     * Hands the link that the app was opened with (an e-mail or app link) to EmailDeepLinkService,
     * which opens its screen, and tells whether there was one.
     */
    @JvmStatic
    fun navigateFromDeepLink(activity: Activity, intent: Intent?): Boolean {
        val link = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return false
        EmailDeepLinkService.sync(activity, link)
        return true
    }

    /** Opens the home screen as the only screen of the app. */
    @JvmStatic
    fun navigateToHomeAndClearStack(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** Back to the screen this one was opened from. */
    @JvmStatic
    fun navigateUpToParentActivity(activity: Activity) {
        activity.finish()
    }

    /** Back to the home screen that is already open, closing the screens above it. */
    @JvmStatic
    fun navigateBackToHomeAndClearTop(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** Directions to the coordinates in the device's maps app. */
    @JvmStatic
    fun openGoogleMapDirection(context: Context, latitude: Float, longitude: Float, name: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(name)})")))
    }

    /** Directions to the address in the device's maps app. */
    @JvmStatic
    fun openGoogleMapDirection(context: Context, address: String, name: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode("$name, $address")}")))
    }

    /** The web page in the browser. */
    @JvmStatic
    fun openChromeTab(context: Context, url: String?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** The dialler with the number; false when there is no number to call. */
    @JvmStatic
    fun openPhoneIntent(context: Context, phoneNumber: String?): Boolean {
        if (!phoneNumber.isNotNull()) return false
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber))))
        return true
    }

    /** A new e-mail to the address, with the subject if any. */
    @JvmStatic
    fun openEmailIntent(context: Context, email: String, subject: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email)))
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        context.startActivity(intent)
    }

    /** The screens of the log-in. */
    object Login {

        @JvmStatic
        fun showPasswordInputPage(context: Context, email: String) {
            context.startActivity(Intent(context, LoginPasswordActivity::class.java).putExtra("email", email))
        }

        /** The registration of a user who has no account yet, or none with a password. */
        @JvmStatic
        fun showLoginOnboardingPage(context: Context, user: User) {
            context.startActivity(Intent(context, LoginOnboardingActivity::class.java).putExtra("user", user))
        }

        @JvmStatic
        fun showRequestAccessPage(context: Context, email: String) {
            context.startActivity(Intent(context, RequestAccessActivity::class.java).putExtra("email", email))
        }

        /** The organisations of the signed-in user. */
        @JvmStatic
        fun showUserVenueList(context: Context) {
            context.startActivity(Intent(context, VenueListActivity::class.java))
        }

        /**
         * Where a signed-in user finds an organisation: one who belongs to none yet (register)
         * asks this organisation for access, the others pick from their organisations.
         */
        @JvmStatic
        fun showVenueSelectorOnboarding(context: Context, register: Boolean) {
            if (register) showRequestAccessPage(context, APIAuthService.getCachedEmailAddress(context)) else showUserVenueList(context)
        }
    }

    /**
     * The onboarding screens, in order: location, notifications, sections overview, then the
     * account activation (page 2), which ends onboarding.
     */
    object OnBoarding {

        /** Page 0 opens the first onboarding screen, page 2 the activation; skip assets end onboarding at once. */
        @JvmStatic
        fun nextOnBoardingPage(context: Context, page: Int, onBoardingAssets: OnBoardingAssets?) {
            if (onBoardingAssets != null && !onBoardingAssets.onBoardingNeeded) {
                onBoardingFinished(context, onBoardingAssets)
                return
            }
            context.startActivity(if (page == 0) {
                OnboardingLocationActivity.getStartingIntent(context, onBoardingAssets)
            } else {
                OnboardingActivatingAccountActivity.getStartingIntent(context, onBoardingAssets)
            })
        }

        @JvmStatic
        fun openOnBoardingNotification(context: Context, onBoardingAssets: OnBoardingAssets?) {
            context.startActivity(OnboardingNotificationActivity.getStartingIntent(context, onBoardingAssets))
        }

        @JvmStatic
        fun openOnBoardingSectionsOverviewPage(context: Context, onBoardingAssets: OnBoardingAssets?) {
            context.startActivity(OnboardingSectionsOverviewActivity.getStartingIntent(context, onBoardingAssets))
        }

        /** Records that onboarding is done, so that the next start goes straight home, and goes home. */
        @JvmStatic
        fun onBoardingFinished(context: Context, onBoardingAssets: OnBoardingAssets) {
            PersistenceUtil.setOnBoardingDone(context, true)
            navigateToHomeAndClearStack(context)
        }
    }

    /** The start's side screens: terms, the required update and web pages. */
    object Misc {

        /** The organisation's custom terms; accepting them answers CUSTOM_TERMS_RESULT with RESULT_OK. */
        @JvmStatic
        fun openCustomTerms(activity: Activity, venueId: Int) {
            activity.startActivityForResult(CustomTermsActivity.getStartingIntent(activity, venueId),
                    CustomTermsActivity.CUSTOM_TERMS_RESULT)
        }

        /** The venue's updated terms, in place of every other screen until they are accepted. */
        @JvmStatic
        fun openUpdatedTermsAndConditionsScreen(activity: Activity) {
            activity.startActivity(Intent(activity, TermsUpdateActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }

        @JvmStatic
        fun openUpgradeRequiredScreen(activity: Activity) {
            activity.startActivity(Intent(activity, UpgradeRequiredActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }

        /** A web page under the title; one that is not closable can't be left. */
        @JvmStatic
        @JvmOverloads
        fun openCustomExtensions(context: Context, url: String?, title: String?, closable: Boolean = true) {
            context.startActivity(CustomExtensionsActivity.getStartingIntent(context, url, title, closable))
        }
    }

    /** Invoices and payment methods. */
    object Payments {

        @JvmStatic
        fun showInvoices(context: Context) {
            context.startActivity(Intent(context, InvoiceListActivity::class.java))
        }
    }

    /** The venue's screens. */
    object Venue {

        /** The location's profile. */
        @JvmStatic
        fun showVenueLocationProfile(context: Context, locationId: Int) {
            context.startActivity(Intent(context, VenueLocationProfileActivity::class.java).putExtra("location_id", locationId))
        }
    }

    /** The bookings' screens (named by class: they are not yet in the build). */
    object Bookings {

        /** One booking, as it is on the server; newBooking when it has just been made. */
        @JvmStatic
        fun showBooking(context: Context, booking: BookingInfo?, newBooking: Boolean) {
            context.startActivity(BookingDetailActivity.getStartingIntent(context, booking, newBooking))
        }

        /** The invitees of a booking, read only, the organizer marked. */
        @JvmStatic
        fun showInvitees(context: Context, participants: ArrayList<Participant>, organizerUserId: Int) {
            context.startActivity(Intent(context, BookingInviteesActivity::class.java)
                    .putParcelableArrayListExtra(BookingInviteesActivity.PARTICIPANTS, participants)
                    .putExtra(BookingInviteesActivity.ORGANIZER_USER_ID, organizerUserId))
        }

        @JvmStatic
        fun showMyBookings(context: Context) {
            context.startActivity(MyBookingsActivity.getStartingIntent(context))
        }
    }

    /** Chat (its screen is named by class, as it is not yet built). */
    object Connect {

        /** The conversation with the member, or with the host (isSupport, the default), the message typed in already. */
        @JvmStatic
        @JvmOverloads
        fun openChat(context: Context, userId: Int, name: String?, image: String?, isSupport: Boolean = true, message: String? = null) {
            context.startActivity(ChatActivity.getStartingIntent(context, userId, name, image, isSupport, message))
        }
    }

    /** Products. */
    object Products {

        /** The products of one collection, with its name, description and image on top. */
        @JvmStatic
        fun openProductsCollectionHome(context: Context, collectionId: String, collectionType: ProductType, name: String,
                                       description: String?, imageUrl: String?) {
            context.startActivity(ProductsCollectionActivity.getStartingIntent(context, collectionId, collectionType, name, description, imageUrl))
        }
    }

    /** Teams and accounts. */
    object Organizations {

        /** The allowance balances of the member's and their teams' accounts. */
        @JvmStatic
        fun showAllowanceWallets(context: Context?) {
            context?.startActivity(AllowanceWalletsActivity.getStartingIntent(context))
        }

        /** The team's public profile. */
        @JvmStatic
        fun showTeamProfilePage(context: Context, organizationId: Int) {
            context.startActivity(TeamProfileActivity.getStartingIntent(context, organizationId))
        }
    }

    /** Reporting an issue at a location. */
    object ReportIssue {

        /** Asks what the issue is about, then reports it at that location, about that resource. */
        @JvmStatic
        fun selectIssue(context: Context, locationId: Int, workspaceId: Int) {
            AlertDialog.Builder(context)
                    .setTitle(R.string.more_report_issue)
                    .setItems(Issue.ALL_ISSUES.map { it.title }.toTypedArray()) { _, position ->
                        context.startActivity(ReportFeedbackSummaryActivity.getStartingIntent(context, position)
                                .putExtra("workspace_id", workspaceId).putExtra("override_location_id", locationId))
                    }
                    .show()
        }
    }
}
