/*
 * Checks in the background whether the signed-in member has been removed. sync enqueues the work,
 * and onHandleWork injects the repository before chaining the current user into a member fetch.
 * The last status seen is kept in a companion field that any caller can read. A removed status
 * also posts InvalidMemberStatus on the bus.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class MemberStatusCheckService : JobIntentService() {

    @Inject
    internal lateinit var userRepository: UserRepository

    internal var disposable: CompositeDisposable = CompositeDisposable()

    override fun onHandleWork(intent: Intent) {
        prilatia.net.optixapp.PrilatiaApplication.appComponent(this).inject(this)

        checkMemberStatus()
    }

    private fun checkMemberStatus() {
        disposable.add(
                withDefaultThreading(userRepository.user
                        .flatMap {
                            // When there is no user or member id, -1 is requested in place of a
                            // real id.
                            userRepository.getMember(it.get()?.memberId ?: -1, true)
                        })
                        .subscribe({
                            // The status is stored before the removed test, so the shared field
                            // records every successful result, removed included.
                            lastCheckedMemberStatus = it.status
                            if(it.status == Member.MemberStatus.REMOVED_MEMBER) {
                                RxBus.instance().send(Events.InvalidMemberStatus())
                            }
                        }, {
                            // Errors are ignored
                        })
        )
    }

    companion object {

        internal val JOB_ID = 3112
        /**
         * This stays UNKNOWN_MEMBER until a check succeeds; a failed check keeps whatever value
         * was there before.
         */
        var lastCheckedMemberStatus: Member.MemberStatus = Member.MemberStatus.UNKNOWN_MEMBER

        @JvmStatic
        fun sync(context: Context) {
            enqueueWork(context, MemberStatusCheckService::class.java, JOB_ID, Intent(context, MemberStatusCheckService::class.java))
        }
    }
}
