/*
 * Backs an onboarding page that saves the member's profile and custom property answers. It reads
 * onboarding assets and page data from a Bundle when it is built. It writes values through
 * UserRepository and copies the refreshed values back into the shared OnBoardingAssets in place.
 * Then it tells the attached view to stop its spinner and move on. The view must be attached
 * before results arrive: a detached view is null, so later callbacks touch nothing, and detaching
 * also hands the shared CompositeDisposable to RxUtils.clear.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

class UserDetailsOnboardingViewModel(private val intent: Bundle?,
                                     private val app: PrilatiaApplication,
                                     private val userRepository: UserRepository,
                                     private val venueRepository: VenueRepository
) : UserDetailsOnboardingLifeCycle.ViewModel {

    private var view: UserDetailsOnboardingLifeCycle.View? = null
    private val disposable = CompositeDisposable()
    private var highlightRequiredField = false


    private val onBoardingAssets: OnBoardingAssets
    private lateinit var pageData: OnBoardingPageData

    init {
        // Missing either parcelable, or a null Bundle, makes construction throw
        // IllegalArgumentException, so the lateinit pageData is always set once an instance
        // exists.
        onBoardingAssets = intent?.getParcelable(OnboardingContainerActivity.ON_BOARDING_ASSETS)
            ?: throw IllegalArgumentException("No onboarding asset found")
        pageData = intent?.getParcelable(OnboardingContainerActivity.ON_BOARDING_CURRENT_PAGE_DATA)
            ?: throw IllegalArgumentException("No onboarding page data found")

    }


    override fun onViewAttached(callback: Lifecycle.View) {
        // The unchecked cast throws ClassCastException if a different kind of view is attached.
        this.view = callback as UserDetailsOnboardingLifeCycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        view = null
    }

    override fun getCustomPropertyGroups(): ArrayList<PropertyGroup> {
        // Public groups come before private ones; the list is new on each call, but it holds the
        // same group objects that the save methods later update.
        val result: ArrayList<PropertyGroup> = ArrayList();
        result.addAll(onBoardingAssets.publicCustomPropertyGroups);
        result.addAll(onBoardingAssets.privateCustomPropertyGroups);
        return result;
    }

    override fun getUserDetails(): UserDetail? {
        return onBoardingAssets.userDetail
    }

    override fun getOnBoardingPageData(): OnBoardingPageData {
        return pageData
    }


    override fun getOnBoardingAssets(): OnBoardingAssets {
        return onBoardingAssets
    }


    override fun saveProfileProperty(property: PropertyItem, type: ProfileOptions.Companion.ProfileItemType) {
        ProfileOptions.storeValueToUserDetail(getUserDetails(), property, type)
        // The profile value is first written into the cached UserDetail, then the whole detail is
        // sent; the !! throws if the assets carry no user detail.
        updateExtendedUserProfile(getUserDetails()!!)
    }

    override fun saveCustomProperties(
        property: Property,
        value: String,
        firstItem: Boolean,
        lastItem: Boolean,
    ) {
        // A single answer is wrapped in a one-element list so both overloads share one save path.
        saveCustomProperties(property, arrayListOf(value), firstItem, lastItem)
    }

    override fun saveCustomProperties(
        property: Property,
        valuesList: ArrayList<String>,
        firstItem: Boolean,
        lastItem: Boolean
    ) {
        // Callers saving several properties in a row mark the first and last call, so the spinner
        // is shown once at the start and hidden once at the end.
        if (firstItem) {
            view?.showRefreshing(true,false);
        }

        // The chain sets the property, then fetches the groups with the flag true and merges them
        // into the public groups, then fetches with the flag false for the private groups.
        disposable.addAll(withDefaultThreading(userRepository.setCustomProperty(
            property.propertyId,
            onBoardingAssets.memberId,
            property.getOptionIds(valuesList),
            valuesList)
            .flatMap {
                userRepository.getCustomPropertyGroups(
                    venueRepository.venueId,
                    "venues_members",
                    onBoardingAssets.memberId,
                    true,
                    null
                )
            }.flatMap {
                // Every existing property is matched by propertyId against every returned
                // property, and its values are replaced; groups with null property lists are
                // skipped, and properties missing from the response keep their old values.
                onBoardingAssets.publicCustomPropertyGroups.forEach { existingPublicCustomPropertyGroup ->
                    existingPublicCustomPropertyGroup.properties?.forEach { existingProperty ->
                        it.forEach { updatedPropertyGroup ->
                            updatedPropertyGroup.properties?.forEach { updatedProperty ->
                                if (updatedProperty.propertyId == existingProperty.propertyId) {
                                    existingProperty.values = updatedProperty.values
                                }
                            }
                        }
                    }
                }

                userRepository.getCustomPropertyGroups(
                    venueRepository.venueId,
                    "venues_members",
                    onBoardingAssets.memberId,
                    false,
                    null
                )
            }
        )
            .subscribe({
                //update the custom properties values
                onBoardingAssets.privateCustomPropertyGroups.forEach { existingPrivateCustomPropertyGroup ->
                    existingPrivateCustomPropertyGroup.properties?.forEach { existingProperty ->
                        it.forEach { updatedPropertyGroup ->
                            updatedPropertyGroup.properties?.forEach { updatedProperty ->
                                if (updatedProperty.propertyId == existingProperty.propertyId) {
                                    // Same propertyId merge as above, applied to the private
                                    // groups with the second response.
                                    existingProperty.values = updatedProperty.values
                                }
                            }
                        }
                    }
                }
                // Only the call marked lastItem ends the spinner and advances, so intermediate
                // saves finish silently.
                if (lastItem) {
                    view?.showRefreshing(false, false)
                    view?.nextFragment();
                }
            }, this@UserDetailsOnboardingViewModel::handleErrors))
    }


    override fun updateExtendedUserProfile(userDetail: UserDetail) {
        view?.showRefreshing(true,false);
        disposable.addAll(
            withDefaultThreading(
                userRepository.updateExtendedUserProfile(userDetail)
                    .flatMap {
                        // A missing user makes getOrThrow throw inside the chain, which routes to
                        // handleErrors; the fetched detail itself is not used, and the detail
                        // passed in is what gets cached.
                        userRepository.getUser()
                    }.flatMap { userOptional ->
                        userRepository.getUserDetail(userOptional.getOrThrow().userId)
                    }).subscribe({
                onBoardingAssets.userDetail = userDetail;
                //update home location on member
                var homeId = userDetail.homeLocationId.toIntOrNull()
                if (homeId != null && homeId > 0) {
                    val homeLocationId = userDetail.homeLocationId;
                    // This nested request is added to the same disposable, so detaching the view
                    // also stops it.
                    disposable.addAll(
                        withDefaultThreading(
                            userRepository.updateUserAccount(
                                onBoardingAssets.memberId,
                                homeLocationId.toInt()
                            )
                        )
                            .subscribe({ update ->
                                view?.nextFragment();
                                view?.showRefreshing(false, false)
                            }, this@UserDetailsOnboardingViewModel::handleErrors)
                    )
                } else {
                    view?.nextFragment()
                    view?.showRefreshing(false, false)
                }
            }, this@UserDetailsOnboardingViewModel::handleErrors)
        )
    }

    /**
     * ApiRequestException shows the server's code, message and detail; any other error shows a
     * fixed message with code -999, and the spinner is hidden in both cases.
     */
    private fun handleErrors(error: Throwable) {
        if (error is ApiRequestException) {
            view?.showError(
                error.code,
                error.errorMessage,
                error.detail
            )
        } else
            view?.showError(
                -999,
                "Error on setting user details",
                "Error occurred while saving user details"
            )
        view?.showRefreshing(false, false)
    }

    override fun subscribeOnDataChanges() {
        // Bus events are observed on the main thread, and only ImageUploadedEvent ends the spinner
        // and advances; the subscription joins the shared disposable, so it ends on detach.
        disposable.add(RxBus.instance().observe().observeOn(AndroidSchedulers.mainThread())
            .subscribe { changeEvent ->
                kotlin.run {
                    if (changeEvent is Events.ImageUploadedEvent) {
                        view?.showRefreshing(false,false)
                        view?.nextFragment()
                    }
                }
            })
    }

    /**
     * Pairs a property with a list of selected string values.
     */
    class ModifiedCustomProperty(var property: Property, var values: ArrayList<String>) {

    }
}
