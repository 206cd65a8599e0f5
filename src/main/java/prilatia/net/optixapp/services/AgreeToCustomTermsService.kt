/*
 * Runs as queued background work that, for the stored user, sends the agreement to custom terms
 * only when the user's entry for the current venue has a membership whose requireCustomTerms
 * equals 1. sync enqueues the work with no extras. onHandleWork injects the repositories, reads
 * the user synchronously, then subscribes to the user's venue list and flat-maps it to either the
 * agreement request or a constant false. Emitted values are ignored, and failures are only logged.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.venue.VenueRepository
import timber.log.Timber

class AgreeToCustomTermsService : JobIntentService() {

    /**
     * Holds the venue-list subscription started in onHandleWork.
     */
    internal var disposable: CompositeDisposable = CompositeDisposable()

    @Inject
    internal lateinit var userRepository: UserRepository

    @Inject
    internal lateinit var venueRepository: VenueRepository

    override fun onHandleWork(intent: Intent) {
        PrilatiaApplication.appComponent(this).inject(this)
        // Blocks the worker thread until the first user emission. The injection on the line above
        // must run first, or the lateinit repositories throw.
        val userOptional = userRepository.getUser().blockingFirst()
        // With no user present, nothing is subscribed and the work ends.
        userOptional.get()?.let { user ->
            disposable.addAll(
                venueRepository.getUserVenueList(user.email).flatMap {
                    // Agree only when the membership at the current venue requires custom terms
                    var hasCustomTerms = false
                    // Every list entry is scanned, so duplicates for the same venue only need one
                    // flagged membership.
                    it.forEach { item ->
                        if (item.venueId == venueRepository.getVenueId()) {
                            item.membership?.let { membership ->
                                if (membership.requireCustomTerms == 1) {
                                    hasCustomTerms = true
                                }
                            }
                        }
                    }
                    // Both branches yield Flowable<Boolean>, which keeps flatMap's result type
                    // uniform when no request is needed.
                    val observable: Flowable<Boolean> = if (hasCustomTerms) {
                        userRepository.agreeToCustomTerms(venueRepository.getVenueId(), user.memberId)
                    } else {
                        Flowable.just(false)
                    }
                    observable
                }.subscribe({ }, { error ->
                    Timber.e(error, "Agreeing to custom terms failed")
                })
            )
        }
    }

    companion object {
        internal val JOB_ID = 1112

        @JvmStatic
        fun sync(context: Context) {
            val work = Intent(context, AgreeToCustomTermsService::class.java)
            // The same JOB_ID is used on every enqueue, so all requests for this service share one
            // job queue.
            JobIntentService.enqueueWork(context, AgreeToCustomTermsService::class.java, JOB_ID, work)
        }
    }
}
