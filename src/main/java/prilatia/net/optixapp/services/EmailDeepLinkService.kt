/*
 * Turns a deep link from an email into the screen it names, as queued background work. The static
 * sync call puts the link Uri into the work intent. onHandleWork injects the repositories and, for
 * a network venue, refreshes venue info before routing by path. navigateToDeepLink picks the first
 * path fragment that matches. It then either starts an activity in a fresh task or, for schedule
 * and check-in links, hands off to a venue switch event or DeepLinkService. The invoice helpers
 * parse an id or token from the path and fall back to MainActivity when none is found.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.JobIntentService
import io.reactivex.disposables.CompositeDisposable
import java.util.regex.Pattern
import javax.inject.Inject
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity
import prilatia.net.optixapp.activities.more.SettingsActivity
import prilatia.net.optixapp.activities.plans.PlanActivity
import prilatia.net.optixapp.activities.plans.PlanListV2Activity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity
import prilatia.net.optixapp.connect.chat.ConversationsActivity
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManagerImpl
import prilatia.net.optixapp.venue.VenueRepository
import timber.log.Timber

class EmailDeepLinkService : JobIntentService() {
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var bookingsRepository: BookingsRepository

    val compositeDisposable = CompositeDisposable()

    override fun onHandleWork(intent: Intent) {
        // Injection must run before the lateinit repositories are read, since touching them
        // uninitialised throws.
        prilatia.net.optixapp.PrilatiaApplication.appComponent(this).inject(this)

        val data: Uri? = intent.getParcelableExtra("data")

        if (data != null) {
            // For a network venue the full venue info is refreshed before routing, so the target
            // screen sees current venue data; a failed refresh sends the user home instead of
            // following the link.
            if (venueRepository.isNetwork) {
                compositeDisposable.add(withDefaultThreading(venueRepository.getFullVenueInfo(true))
                        .subscribe({
                            navigateToDeepLink(data)
                        }
                        ) {
                            OptixNavUtils.navigateBackToHomeAndClearTop(applicationContext)
                        }
                )
            } else {
                navigateToDeepLink(data)
            }
        }
    }

    private fun navigateToDeepLink(data: Uri) {
        // A missing host or path becomes an empty string, so every contains check below fails and
        // MainActivity is opened.
        val host: String = data.host ?: ""
        val path: String = data.path ?: ""

        val map = HashMap<String, String>()
        map["host"] = host
        map["path"] = path

        AmplitudeAnalytics.trackEvent(this, "Email Deep Link Service - NavigateTo Deep Link", map)

        var intent = Intent(applicationContext, MainActivity::class.java)

        val isCorrectHost = "workspace.deeplink.example" == host

        // A host mismatch is only logged; the routing below looks at the path alone.
        if (!isCorrectHost) {
            Timber.w("Associated deep link %s is not pointing to the correct host.", host)
        }

        // Branches are tested in order and the first fragment found anywhere in the path wins, so
        // pending-invoice must come before invoice, which it contains; for example
        // /pending-invoice/x takes the token branch, not the numeric-id one.
        if (path.contains(PENDING_INVOICE_PATH)) {
            intent = resolvePendingInvoiceDeepLink(applicationContext, data)
        } else if (path.contains(INVOICE_PATH)) {
            intent = resolveInvoiceDeepLink(applicationContext, data)
        } else if (path.contains(BOOKINGS_PATH)) {
            intent = MyBookingsActivity.getStartingIntent(applicationContext)
        } else if (path.contains(TEAMS_PATH)) {
            intent = TeamOverviewActivity.getStartingIntent(applicationContext)
        } else if (path.contains(CHAT)) {
            intent = Intent(applicationContext, ConversationsActivity::class.java)
        } else if (path.contains(GENERAL_SETTINGS)) {
            intent = SettingsActivity.getStartingIntent(applicationContext)
        } else if(path.contains(PAYMENTS_SETTINGS)) {
            intent = MainPaymentMethodsActivity.getStartingIntent(applicationContext)
        } else if(path.contains(PLANS)) {
            // Any plan version value other than "1" selects the V2 plan list.
            val planV2 = FeaturesVersion.with(applicationContext).getFeatureVersion("features_version.plan_version") != "1"
            intent = if(planV2) PlanListV2Activity.getStartingIntent(applicationContext) else PlanActivity.getStartingIntent(applicationContext)
        } else if(path.contains(SCHEDULE) || path.contains(CHECKIN)) {
            // Numbers in the path are read in order as venue id, location id and booking id
            val pattern = Pattern.compile("-?\\d+")
            val matcher = pattern.matcher(path)
            // This test ignores case, unlike the case-sensitive CHECKIN match that chose this
            // branch.
            val isCheckIn = path.contains("checkin", true)
            var venueId = 0
            var locationId = 0
            var bookingId = 0
            // A slot is filled only while it still holds 0, so any number after the third is
            // ignored; for example /schedule/12/34/56/78 gives venue 12, location 34 and booking
            // 56, and drops 78.
            while(matcher.find()) {
                if(venueId == 0) {
                    venueId = AppUtil.parseStringToInt(matcher.group())
                } else if(locationId == 0) {
                    locationId = AppUtil.parseStringToInt(matcher.group())
                } else if(bookingId == 0) {
                    bookingId = AppUtil.parseStringToInt(matcher.group())
                }
            }
            val venueManager = VenueManagerImpl(getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE))
            // A switch is needed when the link points to another venue or location than the selected one
            var switchVenueOrLocation = false
            // Only network or container setups can need a switch; otherwise the link always goes
            // straight to DeepLinkService.
            if(venueManager.isNetwork || venueManager.isOptixContainer) {
                if(venueId == venueManager.venueId) {
                    // blockingFirst holds this worker thread until the selected location emits its
                    // first value.
                    val savedLocationId = venueRepository.selectedLocationId.blockingFirst()
                    if(savedLocationId == null || locationId != savedLocationId) {
                        switchVenueOrLocation = true
                    }
                } else {
                    switchVenueOrLocation = true
                }
            }
            if(switchVenueOrLocation) {
                // The event carries the parsed ids and the check-in flag, so its receiver has what
                // it needs to open the booking after switching.
                RxBus.instance().send(Events.SwitchVenueOrLocationEvent(venueId, locationId, true, isCheckIn, bookingId))
            } else {
                DeepLinkService.sync(this, bookingId, isCheckIn, true)
            }
            // Returning here skips startIntent, because these links start no activity from this
            // service.
            return
        }
        startIntent(intent)
    }

    private fun resolveInvoiceDeepLink(context: Context, data: Uri): Intent {
        var intent: Intent

        val defaultInvoiceId = -1
        var invoiceId = parseInvoiceId(data, defaultInvoiceId)
        val invoiceType = parseInvoiceType(data)

        // The main screen is used whenever the link has no numeric id, whatever its member or
        // organization type.
        if (invoiceId == defaultInvoiceId) {
            Timber.w("Cannot display invoice detail from %s deep link.", data.toString())
            intent = Intent(applicationContext, MainActivity::class.java)
        } else {
            intent = InvoiceDetailActivity.getStartingIntent(context, invoiceId, 0, 0)
        }
        return intent
    }

    private fun resolvePendingInvoiceDeepLink(context: Context, data: Uri): Intent {
        var intent: Intent

        val accessToken = parseAccessToken(data)

        // An empty token, as when the path has no segments, falls back to MainActivity.
        if (accessToken == "") {
            Timber.w("Cannot display invoice detail from %s deep link.", data.toString())
            intent = Intent(applicationContext, MainActivity::class.java)
        } else {
            intent = InvoiceDetailActivity.getStartingIntent(context, accessToken)
        }
        return intent
    }

    private fun parseInvoiceId(data: Uri, defaultInvoiceId: Int): Int {
        return try {
            var invoiceId = ""
            // The last segment that parses as an int wins, so /invoice/members/55 gives 55; a path
            // with no such segment leaves "", whose toInt throws and yields defaultInvoiceId.
            for (param in data.pathSegments) {
                if (AppUtil.isNumberParsableInt(param)) {
                    invoiceId = param
                }
            }
            invoiceId.toInt()
        } catch (e: Exception) {
            defaultInvoiceId
        }
    }

    /**
     * Checks "members" before "organizations", and returns null when neither is present or the
     * path is null.
     */
    private fun parseInvoiceType(data: Uri): PaymentRepository.InvoiceType? {
        return try {
            val path = data.path
            if (path!!.contains("members")) {
                PaymentRepository.InvoiceType.Member
            } else if (path!!.contains("organizations")) {
                PaymentRepository.InvoiceType.Organization
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun parseAccessToken(data: Uri?): String {
        return try {
            data?.lastPathSegment ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun startIntent(intent: Intent) {
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK removes
        // the existing task so the target becomes its root.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        startActivity(intent)
    }

    companion object {
        /**
         * enqueueWork must be given the same job id on every call for this class.
         */
        internal val JOB_ID = 1101

        private const val PENDING_INVOICE_PATH = "pending-invoice"
        private const val INVOICE_PATH = "invoice"
        private const val BOOKINGS_PATH = "bookings"
        private const val MEETINGS_PATH = "meetingConfirmation"
        private const val TEAMS_PATH = "organizations"
        private const val CHAT = "messages"
        private const val PLANS = "reviewPlan"
        private const val GENERAL_SETTINGS = "settings"
        private const val PAYMENTS_SETTINGS = "payments"
        private const val SCHEDULE = "schedule"
        private const val CHECKIN = "checkin"

        @JvmStatic
        fun sync(context: Context, data: Uri?) {
            // A null link sends the user home at once; the work is still enqueued, but
            // onHandleWork does nothing when the data is null.
            if (data == null) {
                OptixNavUtils.navigateBackToHomeAndClearTop(context)
            }

            val intent = Intent(context, EmailDeepLinkService::class.java)
            intent.putExtra("data", data)
            enqueueWork(context, EmailDeepLinkService::class.java, JOB_ID, intent)
        }
    }
}
