/*
 * Serves venue data by combining a remote store, Apollo GraphQL queries, and in-memory and disk
 * caches. This includes the venue record, its locations, resources, booking filters, canvases,
 * homepage groups and the mobile app check. Cached reads chain memory, disk and server with
 * Flowable.concat(...).take(1), so the first source that emits wins and later sources are never
 * subscribed; passing invalidateCache=true goes straight to the server. Server results are written
 * back to both caches, and location lists also pass through saveVenueLocations, which rejects an
 * empty list. The venue id and network flag live in VenueManager, and selected-location reads
 * first take an id from the disk cache's selectedLocationId flow.
 */
package prilatia.net.optixapp.venue

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

import java.io.File

import retrofit2.Retrofit

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.MobileAppCheckQuery
import prilatia.net.optixapp.ResourceFiltersQuery
import prilatia.net.optixapp.ResourceQuery
import prilatia.net.optixapp.ResourcesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.MobileAppCheckInfo
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragment.ResourceFragment
import prilatia.net.optixapp.homepage.data.HomepageLocalStorage
import prilatia.net.optixapp.homepage.data.HomepageMemoryCache
import prilatia.net.optixapp.homepage.data.HomepageRemoteStorage
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.data.HomepageGQL
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.persistence.DiskCache
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.type.MobileAppPlatform
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.downloadVenueLogoImage
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.feedback.Issue
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.venue.venueLocation.VenueLocationChangedEvent
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork

import timber.log.Timber

/**
 * Only apollo and canvasMemoryCache stay reachable as properties; retrofit, memoryCache and
 * diskCache are used only to build the private stores declared below.
 */
class VenueRepository(
    private val app: PrilatiaApplication,
    private val venueManager: VenueManager,
    private val authManager: AuthManager,
    retrofit: Retrofit,
    val apollo: ApolloClient,
    memoryCache: MemoryCache,
    diskCache: DiskCache,
    val canvasMemoryCache: CanvasMemoryCache
) {

    /**
     * Has no backing field: every read and write goes through VenueManager, so the value is shared
     * with anything else holding the same manager.
     */
    var venueId: Int
        set(value) {
            venueManager.setVenueId(value)
        }
        get() = venueManager.getVenueId()

    @JvmName("venueIdOf") fun getVenueId(): Int = venueId

    @JvmName("setVenueIdTo") fun setVenueId(venueId: Int) { this.venueId = venueId }

    val isOptixContainer: Boolean
        get() = venueManager.isOptixContainer

    @JvmName("isOptixContainerApp") fun isOptixContainer(): Boolean = isOptixContainer

    /**
     * Like venueId, this flag is stored only in VenueManager; getIsNetwork is the method here that
     * updates it from the server.
     */
    var isNetwork: Boolean
        set(value) {
            venueManager.isNetwork = (value)
        }
        get() = venueManager.isNetwork

    @JvmName("isNetworkVenue") fun isNetwork(): Boolean = isNetwork

    /**
     * Used only by the homepage memory cache below.
     */
    private val timeSource = TimeSource()

    /**
     * Remote source for the venue, locations, venue lists, amenities and issue reports; the
     * GraphQL queries in this class go through apollo directly instead.
     */
    private val venueApi: VenueRemoteDataStore = VenueAPI(app, retrofit, venueManager, authManager)
    private val homepageGQL: HomepageRemoteStorage = HomepageGQL(apollo, canvasMemoryCache, app, authManager, retrofit)

    /**
     * Homepage groups are cached in memory keyed by location id; see the save and get methods for
     * the selected location.
     */
    private val homepageCache: HomepageLocalStorage = HomepageMemoryCache(memoryCache, timeSource)
    /**
     * Disk and memory stores share one interface; reads try memory first, then disk, and a disk
     * hit is copied into memory.
     */
    private val venueDiskCache: VenueLocalDataStore = VenueDiskCache(app, diskCache)
    private val venueInMemoryCache: VenueLocalDataStore = VenueInMemoryCache(app)
    /**
     * Written by getCanvasInfo: false after GraphQL errors or for hidden members, otherwise true
     * only if a returned canvas has type MOBILE_TAB_BAR_ITEM. getCanvasList never changes it.
     */
    var hasTabCanvas = false

    /**
     * Backed by the disk cache. Most callers use only its first element (firstElement or
     * firstOrError), so later emissions are ignored there.
     */
    val selectedLocationId: Flowable<Int>
        get() = venueDiskCache.selectedLocationId

    @JvmName("selectedLocationIdOf") fun getSelectedLocationId(): Flowable<Int> = selectedLocationId

    fun isVenueSelected(): Boolean {
        return venueManager.isVenueSelected()
    }

    /**
     * Runs three steps in order: load the venue and its logo, refresh canvases only for a
     * logged-in member with a positive id, then load locations. Only the location list reaches the
     * caller, and each upstream emission triggers a fresh location load.
     */
    fun getFullVenueInfo(invalidateCache: Boolean): Flowable<List<VenueLocation>> {
        return getVenue(invalidateCache).downloadVenueLogoImage(app, venueManager).flatMap {
            if (authManager.isLoggedIn() && authManager.memberId() > 0) {
                getCanvasInfo(venueManager.getVenueId())
            } else {
                // The value is ignored by the next step
                Flowable.just(false)
            }
        }.flatMap {
            // Uses the same invalidateCache flag as the venue step, so a forced refresh reloads
            // both the venue and its locations from the server.
            getLocations(invalidateCache)
        }
    }

    /**
     * Refreshes the canvas memory cache and hasTabCanvas for the given venue. It emits true
     * whenever a response arrives, even one with GraphQL errors. Only transport or mapping
     * failures fail the stream: ApiRequestException passes through and any other throwable is
     * wrapped by GraphqlException.genericErrorMessage.
     */
    private fun getCanvasInfo(venueId: Int): Flowable<Boolean> {
        val generateScanCodeQuery =
            CanvasInfoQuery.builder()
                .organization_id(venueId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(generateScanCodeQuery))
            .map { response ->
                val errors = response.errors
                // GraphQL errors do not fail this stream; they clear the cached canvases so that
                // no canvases from an earlier venue remain.
                if (errors != null && errors.size > 0) {
                    canvasMemoryCache.putCanvases(emptyList())
                    hasTabCanvas = false
                } else if (APIAuthService.getMemberStatus(PrilatiaApplication.getAppContext())
                    == Member.MemberStatus.HIDDEN_MEMBER
                ) {
                    // Hidden members get no canvases even when the query succeeds.
                    canvasMemoryCache.putCanvases(emptyList())
                    hasTabCanvas = false
                } else {
                    val list: List<CanvasInfoQuery.AppCanvase> = response.data?.appCanvases() ?: emptyList()
                    canvasMemoryCache.putCanvases(list)
                    // Reset before the scan so that a true from an earlier call does not survive.
                    // Example: types [LINK, MOBILE_TAB_BAR_ITEM] leave it true, and an empty list
                    // leaves it false.
                    hasTabCanvas = false
                    for (canvase in list) {
                        if (canvase.type() == "MOBILE_TAB_BAR_ITEM") {
                            hasTabCanvas = true
                        }
                    }
                }

                // Callers only wait for this step to finish; the value itself carries no result.
                true
            }).onErrorResumeNext { e: Throwable ->
                if (e is ApiRequestException) {
                    Single.error(e)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(e))
                }
            }
            .toFlowable()
    }

    /**
     * With invalidateCache=false, the venue comes from the first source that emits: memory, then
     * disk, then server. With true, only the server is asked, and its result replaces both cached
     * copies.
     */
    fun getVenue(invalidateCache: Boolean): Flowable<Venue> {
        val inMemVenue: Flowable<Venue> =
            venueInMemoryCache.venue
        // A disk hit is promoted into memory, so the next call is answered without touching disk.
        val diskVenue: Flowable<Venue> = venueDiskCache.venue
            .doOnNext { t: Venue ->
                venueInMemoryCache.saveVenue(t)
            }
        // The venue id is read here when getVenue is called, not at subscription, so a later
        // venueId change needs a new call.
        var serverVenue: Flowable<Venue> = venueApi.getVenue(venueManager.getVenueId()).toFlowable()
            .doOnNext { t: Venue ->
                venueDiskCache.saveVenue(t)
                venueInMemoryCache.saveVenue(t)
            }

        if (!invalidateCache) {
            // Example: memory completes with no venue, so disk is subscribed; if disk emits,
            // take(1) cancels and the server request never starts.
            serverVenue = Flowable.concat(inMemVenue, diskVenue, serverVenue).take(1)
        }

        return serverVenue.withDefaultThreading()
    }

    /**
     * Fetches the fixed venue id 15316 without changing venueId, but saves the result into the
     * same caches that getVenue reads, so it becomes the cached venue.
     */
    fun getOriginalVenue(): Flowable<Venue> {
        val venue: Flowable<Venue> = venueApi.getVenue(15316).toFlowable()
            .doOnNext { t: Venue ->
                venueDiskCache.saveVenue(t)
                venueInMemoryCache.saveVenue(t)
            }
        return venue.withDefaultThreading()
    }

    /**
     * The server answer is stored in isNetwork inside map, so the side effect happens only when a
     * subscriber receives the value.
     */
    fun getIsNetwork(): Flowable<Boolean> {
        return venueApi.getIsNetwork()
            .toFlowable()
            .map { result: Boolean ->
                isNetwork = result
                // Not a network: switch back to the app's own venue
                if (!isNetwork && !isOptixContainer)
                    // Same fixed id as getOriginalVenue; it is applied only when the venue is
                    // neither a network nor running in the container app.
                    venueId = 15316
                result
            }
    }

    /**
     * Logged-out users, or a member id of 0 or less, get an empty Optional at once with no query
     * sent. Otherwise the resource fragment is wrapped in Optional.of.
     */
    fun getResourceFromServer(resId: Int): Flowable<Optional<ResourceFragment>> {

        return if (authManager.isLoggedIn() && authManager.memberId() > 0) {
            val resourceQuery = ResourceQuery.builder()
            resourceQuery.resource_id(resId.toString())

            Single.fromObservable(Rx2Apollo.from(apollo.query(resourceQuery.build()))
                .map { response ->
                    val errors = response.errors
                    if (errors != null && errors.size > 0) {
                        // Only the first GraphQL error message is kept; the throw becomes a
                        // wrapped generic error in onErrorResumeNext.
                        throw IllegalStateException(errors[0].message.toString())
                    }

                    val resource: ResourceQuery.Resource = response.data?.resource()
                        ?: throw IllegalStateException("Unable to fetch resource information")

                    resource.fragments().resourceFragment()
                }).onErrorResumeNext { e: Throwable ->
                    if (e is ApiRequestException) {
                        Single.error(e)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(e))
                    }
                }
                .toFlowable()
                .map { Optional.of(it) }
        } else {
            Flowable.just(Optional.empty())
        }
    }

    // Grab resource data from backend
    // bookable, location, resource, and resourceGroup IDs
    fun getResources(
        isBookable: Boolean? = null,
        locationId: String,
        resourceTypeId: String? = null,
        resourceGroupId: String? = null
    ): Flowable<List<ResourcesQuery.Data1>> {
        // Queries resources of the current venue at one location. Optional filters are added only
        // when given, and GraphQL errors or a missing data field fail the stream.
        val resourceQuery = ResourcesQuery.builder()
        resourceQuery.organization_id(venueId.toString())

        // One request asks for at most 1000 resources, and this method sends no further page
        // requests.
        resourceQuery.limit(1000)

        val locations: ArrayList<String> = ArrayList()
        locations.add(locationId)
        // The query takes a list of locations, but this method always sends exactly one.
        resourceQuery.location_id((locations))

        // Always set, so resources bookable only by admins are excluded whatever the other filters
        // are.
        resourceQuery.is_bookable_by_admins_only(false)

        // Null leaves the bookable filter out, so both bookable and non-bookable resources match.
        if (isBookable != null) {
            resourceQuery.is_bookable(isBookable)
        }

        // Null and the empty string are treated alike: neither adds a type filter.
        if (resourceTypeId != null && resourceTypeId.isNotEmpty()) {
            val types: ArrayList<String> = ArrayList()
            types.add(resourceTypeId)
            resourceQuery.resource_type_ids(types)
        }

        if (resourceGroupId != null && resourceGroupId.isNotEmpty()) {
            val groups: ArrayList<String> = ArrayList()
            groups.add(resourceGroupId)
            resourceQuery.resource_type_group_ids(groups)
        }

        return Single.fromObservable(Rx2Apollo.from(apollo.query(resourceQuery.build()))
            .map { response ->
                val errors = response.errors
                if (errors != null && errors.size > 0) {
                    throw IllegalStateException(errors[0].message ?: "Resource list error")
                }

                // A missing data field is an error, but an empty list is a valid result and is
                // passed on as is.
                val resources: List<ResourcesQuery.Data1> = response.data?.resources()?.data()
                    ?: throw IllegalStateException("Resource list error")

                resources
            }).onErrorResumeNext { e: Throwable ->
                if (e is ApiRequestException) {
                    Single.error(e)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(e))
                }
            }
            .toFlowable()
    }

    /**
     * The option title is looked up when this method is called, so selectedOption must be a valid
     * index into issue.options or an exception is thrown before any request.
     */
    fun reportIssue(
        issue: Issue, locationId: Int, workspaceId: Int, note: String?, imageFile: File? = null
    ): Flowable<Boolean> {
        return venueApi.reportIssue(
            issue.title,
            issue.options[issue.selectedOption].title,
            locationId,
            workspaceId,
            note,
            imageFile
        ).withDefaultThreading()
    }

    /**
     * Same request as the overload above, for callers that already hold the two titles as strings.
     */
    fun reportIssue(
        issueTitle: String,
        optionTitle: String,
        locationId: Int, workspaceId: Int, note: String?, imageFile: File? = null
    ): Flowable<Boolean> {
        return venueApi.reportIssue(
            issueTitle, optionTitle,
            locationId,
            workspaceId,
            note,
            imageFile
        ).withDefaultThreading()
    }

    /**
     * Same memory, disk, server order as getVenue. A memory hit returns without re-saving, while
     * disk and server hits go through saveVenueLocations. A server list also updates the stored
     * Wi-Fi SSID list first.
     */
    fun getLocations(invalidateCache: Boolean): Flowable<List<VenueLocation>> {
        val inMemVenueLocations = venueInMemoryCache.venueLocations
        val diskLocations =
            venueDiskCache.venueLocations.doOnNext { ls -> saveVenueLocations(ls) }
        var serverLocations = venueApi.venueLocations.doOnNext { ls ->
            PersistenceUtil.setWifiSSIDList(app, ArrayList(ls))
            saveVenueLocations(ls)
        }

        if (!invalidateCache) {
            serverLocations = Flowable.concat(
                inMemVenueLocations,
                diskLocations,
                serverLocations
            ).take(1)
        }

        return serverLocations.withDefaultThreading()
    }

    /**
     * Never contacts the server: if both caches complete without a list, the result completes
     * empty.
     */
    fun getLocationsFromCacheOnly(): Flowable<List<VenueLocation>> {
        val inMemVenueLocations = venueInMemoryCache.venueLocations
        val diskLocations =
            venueDiskCache.venueLocations.doOnNext { ls -> saveVenueLocations(ls) }
        val cacheLocations = Flowable.concat(
            inMemVenueLocations,
            diskLocations
        ).take(1)

        return cacheLocations.withDefaultThreading()
    }

    /**
     * Runs inside doOnNext, so the throw for an empty list turns into an error on the calling
     * stream, and that list is not saved.
     */
    private fun saveVenueLocations(ls: List<VenueLocation>) {
        if (ls.isEmpty()) {
            throw ApiRequestException(
                401,
                "This app is no longer available for this organization.",
                "Please contact your organization admin for more information."
            )
        }
        // Both caches are written before the default location and timezones are set from the same
        // list.
        venueDiskCache.saveVenueLocations(ls)
        venueInMemoryCache.saveVenueLocations(ls)
        PersistenceUtil.setDefaultVenueLocationIdIfNotSelectedByUser(app, ls)
        VenueSettings.with(app).writeLocationTimezones(ls)
    }

    /**
     * Goes through the cached location chain, so it can be answered offline. It completes empty
     * when no location has the given id.
     */
    fun getVenueLocation(locationId: Int): Maybe<VenueLocation> {
        return getLocations(false)
            .flatMapIterable { it }
            .filter { it.locationId == locationId }
            .firstElement()
    }

    /**
     * Bypasses both caches and does not save what it receives.
     */
    fun getVenueLocationFromServer(locationId: Int): Flowable<VenueLocation> {
        return venueApi.getVenueLocation(locationId).withDefaultThreading()
    }

    /**
     * Uses only the first stored id; if that id is not among the locations, the Maybe completes
     * empty.
     */
    fun getSelectedVenueLocation(): Maybe<VenueLocation> {
        return selectedLocationId.firstElement().flatMap {
            getVenueLocation(it)
        }
    }

    /**
     * Unlike getSelectedVenueLocation, this tries each emitted id until one matches. If the id
     * flow completes with no match, firstOrError signals NoSuchElementException, which is logged
     * before being passed on.
     */
    fun selectedVenueLocation(): Single<VenueLocation> {
        return selectedLocationId
            .flatMap { getVenueLocation(it).toFlowable() }
            .firstOrError()
            .doOnError { Timber.e(it, "Critical error. No location selected!") }
    }

    /**
     * The id is persisted before the event goes out, so it is already stored when the event is
     * sent.
     */
    fun selectVenueLocation(locationId: Int) {
        PersistenceUtil.selectVenueLocationId(app, locationId)
        RxBus.instance().send(VenueLocationChangedEvent(locationId))
    }

    fun getUserVenueList(email: String): Flowable<List<VenueListItem>> {
        return venueApi.getUserVenueList(email).withDefaultThreading()
    }

    /**
     * Takes longitude first; the argument order matches the remote call.
     */
    fun getVenueList(longitude: Double, latitude: Double): Flowable<List<VenueListItem>> {
        return venueApi.getVenueList(longitude, latitude).toFlowable().withDefaultThreading()
    }

    /**
     * venueId is read when this method is called.
     */
    fun getVenueNetwork(): Single<VenueNetwork> {
        return venueApi.getVenueNetwork(venueId).withDefaultThreading()
    }

    /**
     * Fetches homepage groups from GraphQL for the first stored location and the venue id read
     * when the flatMap runs; nothing is cached here.
     */
    fun getHomepageForSelectedVenueLocation(): Flowable<List<Group>> {
        return selectedLocationId
            .firstOrError()
            .toFlowable()
            .flatMap {
                homepageGQL.getGroups(it, this.venueId).toFlowable()
            }
    }

    /**
     * Stores the groups under the current first selected location id and emits the same list
     * unchanged.
     */
    fun saveCachedHomepageForSelectedVenueLocation(
        groups: List<Group>
    ): Flowable<List<Group>> {
        return selectedLocationId
            .firstOrError()
            .toFlowable()
            .map { selectedLocationId: Int ->
                homepageCache.putGroups(selectedLocationId, groups)
                groups
            }
    }

    /**
     * Reads groups for the first selected location; what happens when none are cached depends on
     * the homepage cache.
     */
    fun getCachedHomepageForSelectedVenueLocation(): Flowable<List<Group>> {
        return selectedLocationId
            .firstOrError()
            .toFlowable()
            .flatMap { homepageCache.getGroups(it).toFlowable() }
    }

    fun getWorkspaceAmenities(): Single<List<Amenity>> {
        return venueApi.getWorkspaceAmenities().withDefaultThreading()
    }

    /**
     * A null resourceTypeId becomes the key "" for the disk cache, while no type filter is sent to
     * the server. With invalidateCache=false, cached filters win and the server is queried only
     * when the cache completes empty.
     */
    fun getWorkspaceFilters(
        resourceTypeId: String?, invalidateCache: Boolean
    ): Flowable<FilterSettings> {
        return selectedLocationId.firstOrError().toFlowable().flatMap {
            // A cache hit is saved again under the same key as it is read.
            val cachedFilters = venueDiskCache.getResourceFilters(resourceTypeId ?: "")
                .doOnNext { venueDiskCache.saveResourceFilters(it, resourceTypeId ?: "") }

            val resourceFilterQuery = ResourceFiltersQuery.builder()

            // The location id is read again with blockingFirst, which blocks the thread running
            // this flatMap until the disk cache flow emits.
            resourceFilterQuery.location_id(selectedLocationId.blockingFirst().toString())

            resourceFilterQuery.organization_id(venueId.toString())
            if (resourceTypeId != null) {
                val types: ArrayList<String> = ArrayList()
                types.add(resourceTypeId)
                resourceFilterQuery.resource_type_id(types)
            }

            var serverFilters = Single.fromObservable(Rx2Apollo.from(apollo.query(resourceFilterQuery.build()))
                .map { response ->
                    val errors = response.errors
                    if (errors != null && errors.size > 0) {
                        throw IllegalStateException(errors[0].message ?: "Resource list error")
                    }

                    val filters = response.data?.resourceFilters()
                        ?: throw IllegalStateException("Resource list error")

                    val capacity = ArrayList<Int>()
                    // One quantity per resource type group, in the order the server returns them.
                    val quantity = filters.resource_type_groups().map { it.quantity() }
                    capacity.addAll(filters.capacity())
                    val priceHour = filters.price_hour()
                    val amenities = filters.amenities()
                        .map {
                            // The amenity id arrives as a string and is parsed with
                            // AppUtil.parseStringToInt; a missing image becomes "".
                            Amenity(
                                AppUtil.parseStringToInt(it.amenity_id()),
                                it.name(),
                                it.description(),
                                it.image() ?: ""
                            )
                        }
                    val timeSlots = filters.time_slots()
                        .map { it.fragments().timeWithinWeekDaysFragment() }
                    val timeWithinWeekDays = filters.time_within_week_days()
                        .map { it.fragments().timeWithinWeekDaysFragment() }

                    // The built settings are saved to disk before being emitted, so the next call
                    // without invalidation can be answered from the cache.
                    FilterSettings(
                        capacity,
                        quantity,
                        priceHour,
                        amenities,
                        timeSlots,
                        timeWithinWeekDays
                    ).also {
                        venueDiskCache.saveResourceFilters(it, resourceTypeId ?: "")
                    }
                }).onErrorResumeNext { e: Throwable ->
                    if (e is ApiRequestException) {
                        Single.error(e)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(e))
                    }
                }
                .toFlowable()

            if (!invalidateCache) {
                serverFilters = Flowable.concat(
                    cachedFilters,
                    serverFilters
                ).take(1)
            }

            serverFilters.withDefaultThreading()
        }
    }

    /**
     * Unlike getCanvasInfo, GraphQL errors fail this Single through GraphqlException.parseError,
     * and hasTabCanvas is not updated. A successful response replaces the canvas memory cache.
     */
    fun getCanvasList(): Single<List<CanvasInfoQuery.AppCanvase>> {
        val generateScanCodeQuery =
            CanvasInfoQuery.builder()
                .organization_id(venueId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(generateScanCodeQuery))
            .map { response ->
                val errors = response.errors
                if (errors != null && errors.size > 0) {
                    throw GraphqlException.parseError(app, errors[0])
                }

                var list: List<CanvasInfoQuery.AppCanvase> = response.data?.appCanvases() ?: emptyList()

                if (APIAuthService.getMemberStatus(PrilatiaApplication.getAppContext())
                    == Member.MemberStatus.HIDDEN_MEMBER
                ) {
                    // Hidden members get an empty list, and that empty list is also what gets
                    // cached.
                    list = emptyList()
                }

                canvasMemoryCache.putCanvases(list)

                list
            }).onErrorResumeNext { e: Throwable ->
                if (e is ApiRequestException) {
                    Single.error(e)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(e))
                }
            }
    }

    /**
     * Builds the app check query from the optional ids and device details, then maps the server
     * answer to MobileAppCheckInfo. GraphQL errors go through parseError, and a missing payload
     * becomes a generic error.
     */
    fun mobileAppCheck(
        userId: Int?, authToken: String?, memberId: Int?, locationId: Int?, organizationId: Int?
    ): Flowable<MobileAppCheckInfo> {
        val deviceInformation = DeviceInformation(app)

        val check = MobileAppCheckQuery.builder()

        // Null or non-positive ids are left out of the query. Example: userId 0 sends no user_id,
        // while memberId 42 sends "42".
        userId?.takeIf { it > 0 }?.let {
            check.user_id(it.toString())
        }

        // The token is sent only when AppUtil.isNull rejects it as null.
        authToken?.takeIf { !AppUtil.isNull(it) }?.let {
            check.auth_token(it)
        }

        memberId?.takeIf { it > 0 }?.let {
            check.member_id(it.toString())
        }

        locationId?.takeIf { it > 0 }?.let {
            check.location_id(it.toString())
        }

        organizationId?.takeIf { it > 0 }?.let {
            check.organization_id(it.toString())
        }

        // Device fields are sent on every call, whatever ids were provided.
        check.device_id(deviceInformation.deviceId)
        check.app_platform(MobileAppPlatform.ANDROID)
        check.app_version(deviceInformation.trimmedAppVersion())
        check.app_package_name(deviceInformation.packageName)
        check.os_version(deviceInformation.osVersion)

        return Single.fromObservable(Rx2Apollo.from(apollo.query(check.build()))
            .map { response ->
                val errors = response.errors
                if (errors != null && errors.size > 0) {
                    throw GraphqlException.parseError(app, errors[0])
                }

                val info = response.data?.mobileAppCheck()
                    ?: throw GraphqlException.genericErrorMessage()

                // Copies each field of the server answer into MobileAppCheckInfo, in the order of
                // the constructor parameters.
                MobileAppCheckInfo(
                    info.message(),
                    info.message_screen(),
                    info.message_title(),
                    info.message_canvas_url(),
                    info.message_dismissible(),
                    info.message_link_to(),
                    info.message_link_text(),
                    info.message_do_not_repeat_until(),
                    info.should_authenticate(),
                    info.should_select_organization(),
                    info.should_select_location()
                )
            })
            .onErrorResumeNext { e: Throwable ->
                if (e is ApiRequestException) {
                    Single.error(e)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(e))
                }
            }
            .toFlowable()
    }

}
