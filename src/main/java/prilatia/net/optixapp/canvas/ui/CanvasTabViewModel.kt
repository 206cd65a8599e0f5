/*
 * Loads canvases for the canvas tab and hands them to the view that is attached, if any. Every
 * subscription goes into one CompositeDisposable. Attaching a view subscribes to the bus and
 * starts a load, and detaching clears them and drops the view, so late results go nowhere.
 */
package prilatia.net.optixapp.canvas.ui

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

class CanvasTabViewModel(
        private val app: PrilatiaApplication,
        private val venueRepository: VenueRepository,
        disableInitialLoading: Boolean)
    : CanvasTabLifecycle.ViewModel {

    private var view: CanvasTabLifecycle.View? = null
    private val disposable = CompositeDisposable()
    private var presenceDisposable: Disposable? = null
    private var screenInitialized = false

    init {
        screenInitialized = disableInitialLoading
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as CanvasTabLifecycle.View
        subscribeOnDataChanges()
        getTabCanvas()
        screenInitialized = true
    }

    override fun onViewDetached() {
        // clear, unlike dispose, leaves the composite usable, so a later onViewAttached can add
        // subscriptions again.
        disposable.clear()
        view = null
    }

    private fun subscribeOnDataChanges() {
        disposable.add(RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }))
    }

    fun getTabCanvas() {
        disposable.add(venueRepository.getCanvasList()
                .observeOnMain()
                .subscribe({
                    for(canvas in it) {
                        // For a list [A tab item, B other, C tab item], showCanvas runs for A and
                        // then C, and C's page replaces A's. An empty list shows nothing, so the
                        // empty state stays.
                        if(canvas.type() == "MOBILE_TAB_BAR_ITEM") {
                            view?.showCanvas(canvas)
                        }
                    }
                }, {
                    view?.showError(it)
                }))
    }
}
