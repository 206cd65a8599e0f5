/*
 * Loads one month of bookings page by page and turns them into a day-sectioned list for the
 * attached view. loadData(ymd) resets the month's state and starts page 1. Each page first
 * refetches the resource types and then requests 50 bookings. The next page is requested from the
 * subscriber until the reported total is reached. Responses for a month other than fetchingDateYMD
 * are ignored, so a superseded load cannot reach the view. buildBookingItems sorts, filters by the
 * selected resource type ids, inserts day and "today" headers and reports a scroll position.
 * filterBookings rebuilds from the cached items without any network call.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Context

import io.reactivex.disposables.CompositeDisposable

import java.util.Date

import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.adapters.MyBookingsAdapter
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.type.BookingAsType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DateYMD
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class MyBookingsViewModel(
    private val context: Context,
    private val bookAs: BookingAsType?,
    private val bookingsRepository: BookingsRepository,
    private val userRepository: UserRepository
) : MyBookingsLifecycle.ViewModel {

    /**
     * Holds every in-flight page chain; it is cleared on each new month load and on detach, so an
     * older chain stops instead of appending pages.
     */
    private val disposable = CompositeDisposable()

    private var view: MyBookingsLifecycle.View? = null

    /**
     * The month currently being fetched; callbacks whose ymd differs from it are dropped.
     */
    private var fetchingDateYMD: DateYMD? = null
    /**
     * Accumulates all pages of the current month and is replaced by a fresh list on every public
     * loadData call.
     */
    private var fetchingBookingItems = mutableListOf<BookingsQuery.Data1>()

    /**
     * Stays at DateYMD(0, 0, 0) until the first build, which sets it to the fetched month.
     */
    var selectedYMD = DateYMD(0, 0, 0)
    var displayList = arrayListOf<MyBookingsAdapter.Item>()

    /**
     * The selection outlives reloads: the final page of each load rebuilds with these lists.
     */
    private val selectedResourceTypeIds = arrayListOf<String>()
    private val selectedResourceTypeNames = arrayListOf<String>()
    private val resourceTypeIds = arrayListOf<String>()
    private val resourceTypeNames = arrayListOf<String>()

    override fun getResourceTypeIds(): ArrayList<String> = resourceTypeIds

    override fun getResourceTypeNames(): ArrayList<String> = resourceTypeNames

    override fun getSelectedResourceTypeIds(): ArrayList<String> = selectedResourceTypeIds

    override fun loadData(ymd: DateYMD) {
        // Clearing before setting the new month stops any earlier page chain from adding to the
        // new list.
        disposable.clear()

        fetchingDateYMD = ymd
        view?.showRefreshing(true, false)

        fetchingBookingItems = mutableListOf()

        loadData(ymd, 1)
    }

    /**
     * page is 1-based and grows by one for each recursive request of the same month.
     */
    private fun loadData(ymd: DateYMD, page: Int) {
        val properties = HashMap<String, String>()
        AmplitudeAnalytics.trackEvent(context, "My Bookings - Load Bookings", properties)

        val timezone = AppUtil.getDeviceTimezone()
        // The start passes ymd.month - 1 and day 1, and the end passes ymd.month with -1 seconds.
        // For month 5 these are (4, 1, 0:00:00) and (5, 1, 0:00:-1), so the window ends one second
        // before the next month index begins.
        val startTimestamp =
            AppUtil.getTimestamp(context, timezone, ymd.year, ymd.month - 1, 1, 0, 0, 0)
        val endTimestamp =
            AppUtil.getTimestamp(context, timezone, ymd.year, ymd.month, 1, 0, 0, -1)

        disposable.addAll(
            bookingsRepository.getResourceTypes(listOf())
                .flatMap { resourceTypes ->
                    resourceTypeIds.clear()
                    // The type lists are rebuilt on every page, so the last response wins.
                    resourceTypeNames.clear()

                    for (resourceType in resourceTypes) {
                        resourceTypeIds.add(resourceType.resourceTypeId)
                        resourceTypeNames.add(resourceType.name)
                    }
                    // Requests 50 bookings per page in the booker context bookAs.
                    bookingsRepository.getBookingList(
                        startTimestamp,
                        endTimestamp,
                        50,
                        page,
                        bookAs
                    )
                }
                .withDefaultThreading()
                .subscribe({ items ->
                    if ((fetchingDateYMD != null) && ymd.isEqual(fetchingDateYMD!!)) {
                        // Pages append in arrival order; they are sorted later in
                        // buildBookingItems.
                        fetchingBookingItems.addAll(items.data())
                        // Keep paging until all bookings of the month are fetched
                        if (items.total() > fetchingBookingItems.size && items.data().size > 0) {
                            // For example, with total 120 the pages hold 50, 50 and 20 items, and
                            // paging stops after page 3. An empty page also stops paging, so an
                            // overstated total cannot loop forever.
                            loadData(ymd, page + 1)
                        } else {
                            // Uses the stored selection so that a filter chosen before a reload
                            // still applies.
                            buildBookingItems(selectedResourceTypeIds, selectedResourceTypeNames)
                            view?.showRefreshing(false, false)
                        }
                    }
                }, { e ->
                    if ((fetchingDateYMD != null) && ymd.isEqual(fetchingDateYMD!!)) {
                        // Errors from a superseded month are not shown.
                        view?.showError(e)
                        view?.showRefreshing(false, false)
                    }
                })
        )
    }

    override fun filterBookings(
        selectedTypeIds: MutableList<String>,
        selectedTypeNames: MutableList<String>
    ) {
        // Copies the lists so the stored selection is independent of the caller's lists.
        selectedResourceTypeIds.clear()
        selectedResourceTypeIds.addAll(selectedTypeIds)
        selectedResourceTypeNames.clear()
        selectedResourceTypeNames.addAll(selectedTypeNames)
        buildBookingItems(selectedTypeIds, selectedTypeNames)
    }

    private fun buildBookingItems(
        selectedIds: List<String>,
        selectedTypeNames: List<String>
    ) {
        val timezone = AppUtil.getDeviceTimezone()

        val list = arrayListOf<MyBookingsAdapter.Item>()

        var scrollPosition = -1

        // With no bookings the list stays empty and scrollPosition stays -1, but the view is still
        // notified. No "today" header is added in this case.
        if (fetchingBookingItems.size > 0) {

            val today = DateYMD(timezone, Date())
            var section = DateYMD(0, 0, 0)

            // Ascending start time keeps each day's bookings contiguous, so one header per day is
            // enough.
            var sorted =
                fetchingBookingItems.sortedWith(compareBy { item -> item.start_timestamp() })

            if (selectedIds.isNotEmpty()) {
                // Items whose resource type id chain resolves to null never match and are dropped
                // while a filter is active.
                sorted = sorted.filter { item ->
                    selectedIds.contains(item.resource()?.fragments()?.resourceFragment()?.type()
                            ?.fragments()?.resourceTypeFragment()?.resource_type_id())
                }
            }

            val calendar = AppUtil.getCalendarInstance(timezone)

            var foundTodaySection = false
            for (item in sorted) {
                // start_timestamp is in seconds; Date expects milliseconds.
                calendar.time = Date(item.start_timestamp().toLong() * 1000L)

                val comparison =
                    DateYMD(calendar, calendar.time)

                // section starts at (0, 0, 0), so the first item always opens a header.
                if (!comparison.isEqual(section)) {
                    if (comparison.isEqual(today)) {
                        foundTodaySection = true
                        val label =
                            String.format(
                                context.getString(R.string.activityMyBookings_TodaySectionDate),
                                AppUtil.dateStringMMMDD(
                                    context,
                                    (Date().time / 1000L).toInt(),
                                    timezone
                                )
                            )
                        list.add(MyBookingsAdapter.SectionItem(label, true))
                        // scrollPosition points at the today header so the view can scroll to it.
                        scrollPosition = list.size - 1
                    } else {
                        // Insert an empty "today" section before the first later booking of this month
                        if ((comparison.year == today.year) && (comparison.month == today.month) && (comparison.day > today.day) && !foundTodaySection) {
                            foundTodaySection = true
                            val label =
                                String.format(
                                    context.getString(R.string.activityMyBookings_TodaySectionDateNoBookings),
                                    AppUtil.dateStringMMMDD(
                                        context,
                                        (Date().time / 1000L).toInt(),
                                        timezone
                                    )
                                )
                            list.add(MyBookingsAdapter.SectionItem(label, true))
                            scrollPosition = list.size - 1
                        }
                        val label =
                            AppUtil.dateStringDDDMMMDD(
                                context,
                                item.start_timestamp(),
                                timezone
                            )
                        list.add(MyBookingsAdapter.SectionItem(label, false))
                    }
                    section = comparison
                }

                list.add(MyBookingsAdapter.BookingItem(item))
            }

            // In the current month with no filter, if every booking lies before today, the empty
            // "today" header is appended at the end.
            if ((fetchingDateYMD!!.year == today.year) && (fetchingDateYMD!!.month == today.month) && (!foundTodaySection) && selectedIds.isEmpty()
            ) {
                val label = String.format(
                    context.getString(R.string.activityMyBookings_TodaySectionDateNoBookings),
                    AppUtil.dateStringMMMDD(
                        context,
                        (Date().time / 1000L).toInt(),
                        timezone
                    )
                )
                list.add(MyBookingsAdapter.SectionItem(label, true))
                scrollPosition = list.size - 1
            }
        }

        // Published for later reads by other code; the fallback is only used if no month was ever
        // set.
        selectedYMD = fetchingDateYMD ?: DateYMD(0, 0, 0)
        displayList = list

        view?.dataLoaded(list, scrollPosition, selectedTypeNames)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // A view of another type causes a ClassCastException here.
        view = callback as MyBookingsLifecycle.View
    }

    override fun onViewDetached() {
        // Stops pending callbacks after the view is gone; the fetched items and selection are
        // kept.
        disposable.clear()

        view = null
    }
}
