package prilatia.net.optixapp.services

import android.content.Context
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.utilities.PersistenceUtil
import timber.log.Timber

/** Keeps PersistenceUtil's flag of whether the member has a stored payment method not yet verified. */
object UnverifiedPaymentService {

    @JvmStatic
    fun sync(context: Context) {
        PrilatiaApplication.appComponent(context).paymentRepository().getCard(-1, APIAuthService.getMemberId(context))
                .subscribe({ info -> PersistenceUtil.setUnverifiedPaymentMethod(context, info.cards.any { !it.verified }) }, { Timber.w(it) })
    }
}
